/*
 * Runs each time the repeating capture alarm fires. It takes a partial wake lock, then on a
 * separate thread takes one GPS fix and drops it unless it meets the minimum satellites and
 * accuracy carried in the alarm's extras. A kept fix gets cell and battery data, is stored, and
 * the UI is told. The thread's finally block releases the lock on every path.
 */
package com.ralravo.trackgps.trackgps_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralravo.trackgps.trackgps_comun.BatteryHelper;
import com.ralravo.trackgps.trackgps_comun.CellInfoHelper;
import com.ralravo.trackgps.trackgps_comun.CommonExtras;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;
import com.ralravo.trackgps.trackgps_comun.SimpleGPSHelper;
import com.ralravo.trackgps.trackgps_comun.UpdateUIHelper;
import com.ralravo.trackgps.trackgps_comun.WakefulThread;

/**
 * Lanzado por la alarma de AlarmHelper.lanzarServicioProductor: toma una posicion GPS en otro
 * hilo y la guarda si tiene los satelites y la precision minimos.
 */
public class LocationPoller extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TGPS", "* LocationPoller onReceive");
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().toString());
		// Acquired here, before onReceive returns, because the device may sleep once the receiver
		// finishes; from this point the thread owns the lock.
		wakeLock.acquire();
		new PollerThread(wakeLock, context.getApplicationContext(), intent).start();
	}

	private static class PollerThread extends WakefulThread {
		private final Context context;
		private final Intent intent;

		private PollerThread(PowerManager.WakeLock wakeLock, Context context, Intent intent) {
			super(wakeLock, "TrackGPS-Productor");
			this.context = context;
			this.intent = intent;
		}

		public void run() {
			try {
				// LocationSenderService reads this time to tell a stale poller.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putLong("lastPoller", System.currentTimeMillis()).commit();
				// Missing extras accept any fix, with zero satellites and unlimited accuracy; the
				// timeout falls back to 60000 ms.
				int iMinimoSatelites = intent.getIntExtra(CommonExtras.EXTRA_SATELLITES, 0);
				int iMinimoPrecision = intent.getIntExtra(CommonExtras.EXTRA_ACCURACY, Integer.MAX_VALUE);
				long lTimeout = intent.getIntExtra(CommonExtras.EXTRA_TIMEOUT, 60000);

				Location oLocation = new SimpleGPSHelper(context).getSingleFix(lTimeout, false, 0);
				if (oLocation == null) {
					Log.d("TGPS", "LocationPoller sin posicion");
					return;
				}
				int iSatelites = LocationDAO.getLocationSatellites(oLocation);
				// Accuracy is in metres, so lower is better: with 4 satellites and 50 required, a
				// fix with 5 satellites and accuracy 60 is discarded.
				if (iSatelites < iMinimoSatelites || oLocation.getAccuracy() > iMinimoPrecision) {
					Log.d("TGPS", "LocationPoller posicion descartada: satelites = " + iSatelites
							+ " precision = " + oLocation.getAccuracy());
					return;
				}
				CellInfoHelper.fillLocation(context, oLocation);
				BatteryHelper.fillLocation(context, oLocation);
				LocationDAO.getInstance(context).insertLocation(oLocation);
				UpdateUIHelper.notifyReceiver(context);
			} catch (Exception e) {
				Log.e("TGPS", "LocationPoller excepcion " + e.getMessage());
			} finally {
				// Runs after the early returns and after any exception as well, so this thread
				// does not leave the wake lock held.
				onPostExecute();
			}
		}
	}
}
