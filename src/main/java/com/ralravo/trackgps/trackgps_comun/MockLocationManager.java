/*
 * Feeds the GPS provider with simulated fixes. enable replaces the provider with a test provider
 * and pushes one position near a fixed base point. It then starts a background thread that pushes
 * a new position and status every second. getLocation starts from getBaseLocation and adds random
 * offsets and the current time. The app must be allowed to supply mock locations, or the
 * LocationManager test-provider calls throw a SecurityException.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.SystemClock;

import java.util.Random;

/*
 * Class used to simulate GPS locations for testing purposes.
 */

public class MockLocationManager {
	public static void enable(final Context origin) {
		final LocationManager lm = (LocationManager) origin
				.getSystemService(Context.LOCATION_SERVICE);

		lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false,
				false, true, true, true, Criteria.POWER_LOW,
				Criteria.ACCURACY_FINE);

		lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

		lm.setTestProviderStatus(LocationManager.GPS_PROVIDER,
				LocationProvider.AVAILABLE, null, System.currentTimeMillis());

		lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, getLocation());

		// Runs for the life of the process, refreshing the location and the AVAILABLE status once
		// per second.
		new Thread() {
			@Override
			public void run() {
				while (true) {
					lm.setTestProviderLocation(LocationManager.GPS_PROVIDER,
							MockLocationManager.getLocation());
					lm.setTestProviderStatus(LocationManager.GPS_PROVIDER,
							LocationProvider.AVAILABLE, null,
							System.currentTimeMillis());
					SystemClock.sleep(1000);
				}
			}
		}.start();
	}

	protected static Location getLocation() {
		final Location newLocation = getBaseLocation();

		Random rand = new Random();
		float latitudeOffset = rand.nextFloat();
		// nextFloat is in [0,1); values above 0.5 are negated, so each offset lies in [0, 0.5] or
		// (-1, -0.5) before scaling. After the 0.25 scale, a draw of 0.3 gives +0.075 degrees and
		// a draw of 0.8 gives -0.2 degrees.
		if (latitudeOffset > 0.5f) {
			latitudeOffset = -latitudeOffset;
		}
		float longitudeOffset = rand.nextFloat();
		if (longitudeOffset > 0.5f) {
			longitudeOffset = -longitudeOffset;
		}
		// Random jitter of at most 0.25 degrees around the base position
		latitudeOffset *= 0.25f;
		longitudeOffset *= 0.25f;
		newLocation.setLatitude(newLocation.getLatitude() + latitudeOffset);
		newLocation.setLongitude(newLocation.getLongitude() + longitudeOffset);
		newLocation.setTime(System.currentTimeMillis());
		// setElapsedRealtimeNanos exists from API 17, where test-provider locations lacking it are
		// rejected as incomplete.
		if (Build.VERSION.SDK_INT > 16) {
			newLocation.setElapsedRealtimeNanos(SystemClock
					.elapsedRealtimeNanos());
		}

		return newLocation;
	}

	protected static Location getBaseLocation() {
		final Location newLocation = new Location(LocationManager.GPS_PROVIDER);
		newLocation.setLatitude(27.75);
		newLocation.setLongitude(-18);
		newLocation.setAccuracy(1);
		newLocation.setBearing(1);

		newLocation.setAltitude(300);
		newLocation.setSpeed(1);

		return newLocation;
	}
}
