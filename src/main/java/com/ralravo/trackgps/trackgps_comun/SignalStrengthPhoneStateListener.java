package com.ralravo.trackgps.trackgps_comun;

import android.os.Looper;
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
		// Listener runs on its own looper thread
		Runnable oRunnable = new Runnable() {

			@Override
			public void run() {
				// A PhoneStateListener needs a Looper on its thread, so prepare must come before
				// it is constructed.
				Looper.prepare();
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
				_tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				synchronized (_syncToken) {
					try {
						Log.d("TGPS", "* 4A");
						_syncToken.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d("TGPS", "* 4B");
				}
				Looper.loop();
			}
		};
		               
		new Thread(oRunnable).start();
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
		return _rssi;
	}

}
