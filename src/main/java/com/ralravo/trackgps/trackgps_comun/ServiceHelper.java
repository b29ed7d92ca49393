/*
 * Two static checks on the running app: whether a service with a given class name is running, and
 * whether this app is installed as, or updated over, a system app.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ServiceHelper {

	public static boolean isServiceRunning(Context context, String sServiceClassName) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches the full class name exactly against every service the platform reports.
		for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE))
			if (runningServiceInfo.service.getClassName().equals(sServiceClassName))
				return true;
		return false;
	}

	/**
	 * Application has FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP
	 */
	public static boolean amIASystemApp(Context context) {
		// Any exception, such as a missing package, gives false.
		try {
			final PackageManager oPackageManager = context.getPackageManager();
			final ApplicationInfo oApplicationInfo = oPackageManager.getApplicationInfo(context.getPackageName(), 0);
			if ((oApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				return true;
			if ((oApplicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				return true;
		} catch (Exception e) {
		}
		return false;
	}
}
