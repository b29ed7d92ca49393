/*
 * Gets one GPS fix synchronously, blocking the calling thread while it waits. It may return a
 * recent last-known fix. Otherwise it requests GPS updates through a PendingIntent broadcast to a
 * receiver registered just for that request, waits up to the timeout for the first fix, and
 * removes both afterwards.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class SimpleGPSHelper {
	private final Context context;
	private final LocationManager locationManager;

	/**
	 * Constructor.
	 */
	public SimpleGPSHelper(Context c) {
		context = c.getApplicationContext();
		locationManager = (LocationManager) c
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Entry point.
	 * 
	 * @param timeout
	 *            Timeout interval.
	 * @param allowLast
	 *            Allow a good last known fix.
	 * @param maxLastFixAge
	 *            Last known fix is good only if it's time is within this
	 *            interval.
	 * @return Location. May return null if no fix achieved after the timeout
	 *         interval.
	 */
	public Location getSingleFix(long timeout, boolean allowLast,
			long maxLastFixAge) {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (allowLast) {
				Location last = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// Example: with maxLastFixAge 60000, a fix taken 30 s ago is returned; one taken
				// 90 s ago leads to a new request.
				if (last != null
						&& System.currentTimeMillis() - last.getTime() <= maxLastFixAge) {
					return last;
				}
				return startThread(timeout);
			} else {
				return startThread(timeout);
			}
		}
		Log.e(getClass().getName(), "GPS disabled by user");
		return null;
	}

	private Location startThread(long timeout) {
		final LocationHolder holder = new LocationHolder();
		// The timestamp makes the action unique, so the receiver only sees broadcasts from this
		// request's PendingIntent.
		final String action = getClass().getName() + "_"
				+ System.currentTimeMillis();

		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Location loc = (Location) intent.getExtras().get(
						LocationManager.KEY_LOCATION_CHANGED);
				if (loc != null) {
					synchronized (holder) {
						// Only the first fix is kept; setting done after the wait also stops a
						// late broadcast from replacing the result.
						if (!holder.done) {
							holder.done = true;
							holder.location = loc;
						}
						holder.notifyAll();
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		context.registerReceiver(receiver, filter);

		Intent intent = new Intent(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1000, 0, pendingIntent);

		synchronized (holder) {
			try {
				// Returns on the first fix or after timeout ms; a timeout of 0 waits without
				// limit, as Object.wait(0) does.
				holder.wait(timeout);
				holder.done = true;
			} catch (InterruptedException ex) {
				// ignore
			}
		}

		locationManager.removeUpdates(pendingIntent);
		context.unregisterReceiver(receiver);

		// Null when no fix arrived in time or the wait was interrupted.
		return holder.location;
	}

	private class LocationHolder {
		private volatile boolean done;
		private volatile Location location;
	}
}
