package com.ralravo.trackgps.trackgps_comun;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

/**
 * Lee el nivel de bateria y lo guarda como extra int de una Location, como CellInfoHelper guarda
 * los datos de celda.
 */
public class BatteryHelper {
	public static final String EXTRA_BATTERY = "org.ralravo.es.trackgps.EXTRA_BATTERY";

	/**
	 * Porcentaje de bateria del ultimo ACTION_BATTERY_CHANGED, o -1 si no se conoce.
	 */
	public static int getCurrentBattery(Context context) {
		Intent oIntent = context.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (oIntent == null)
			return -1;
		int level = oIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = oIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0)
			return -1;
		return level * 100 / scale;
	}

	public static void fillLocation(Context context, Location location) {
		fillLocation(location, getCurrentBattery(context));
	}

	public static void fillLocation(Location location, int battery) {
		Bundle bundle = location.getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt(EXTRA_BATTERY, battery);
		location.setExtras(bundle);
	}

	/**
	 * -1 cuando la Location no tiene extras.
	 */
	public static int getBattery(Location location) {
		Bundle bundle = location.getExtras();
		if (bundle == null)
			return -1;
		return bundle.getInt(EXTRA_BATTERY);
	}
}
