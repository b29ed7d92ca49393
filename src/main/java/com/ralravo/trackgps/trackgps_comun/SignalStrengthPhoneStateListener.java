package com.ralravo.trackgps.trackgps_comun;

import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SignalStrengthPhoneStateListener {

	protected Object _syncToken = new Object();
	protected TelephonyManager _tm = null;

	protected int _rssi = -255;
	protected long _wait;

	public SignalStrengthPhoneStateListener(TelephonyManager oTelephonyManager, long lWait) {
		_syncToken = new Object();
		_tm = oTelephonyManager;
		_wait = lWait;
	}

	/**
	 * Returns -255 when no reading arrives within _wait ms or the signal is not GSM. Otherwise it
	 * returns the GSM value, 0–31 or 99 for unknown. _rssi keeps the value of an earlier call.
	 */
	public int getCurrentRSSI() {
		// Listener runs on its own looper thread, which delivers its callbacks and ends after the
		// wait below
		final HandlerThread oThread = new HandlerThread("TrackGPS-RSSI");
		final PhoneStateListener[] arrListener = new PhoneStateListener[1];
		Runnable oRunnable = new Runnable() {

			@Override
			public void run() {
				// A PhoneStateListener takes the Looper of the thread that constructs it, so it is
				// constructed here, on the looper thread.
				final PhoneStateListener phoneStateListener = new PhoneStateListener() {

					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						Log.d("TGPS", "* 3");
						// Stops listening after the first reading.
						_tm.listen(this, PhoneStateListener.LISTEN_NONE);
						if (signalStrength.isGsm())
							_rssi = signalStrength.getGsmSignalStrength();
						synchronized (_syncToken) {
							try {
								Log.d("TGPS", "* 4");
								_syncToken.notify();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
				arrListener[0] = phoneStateListener;
				_tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		};
		               
		oThread.start();
		Handler oHandler = new Handler(oThread.getLooper());
		oHandler.post(oRunnable);
		// Wait for the first reading, at most _wait ms
		synchronized (_syncToken) {
			Log.d("TGPS", "* 1");
			try {
				Log.d("TGPS", "* 2");
				// A _wait of 0 waits with no time limit.
				_syncToken.wait(_wait);
				Log.d("TGPS", "* 5");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Without a reading the listener is still registered: it stops listening, and the thread
		// ends once that is done.
		oHandler.post(new Runnable() {
			@Override
			public void run() {
				if (arrListener[0] != null)
					_tm.listen(arrListener[0], PhoneStateListener.LISTEN_NONE);
			}
		});
		oThread.quitSafely();
		return _rssi;
	}

}
