package com.ralravo.trackgps.trackgps_comun;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.SystemClock;

/**
 * Alarmas de la captura. Cada receptor tiene un solo PendingIntent (su clase, codigo 0), de modo
 * que programar de nuevo sustituye a la alarma anterior y cancelar la quita.
 */
public class AlarmHelper {

	private static PendingIntent getPendingIntent(Context context, Intent intent, int flags) {
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	/**
	 * Alarma repetida que despierta al poller cada periodo (ms), la primera vez ahora. El periodo
	 * es tambien el tiempo maximo para obtener la posicion.
	 */
	public static void lanzarServicioProductor(Context context, Class<?> cls, int periodo,
			int minimoSatelites, int minimoPrecision) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(CommonExtras.EXTRA_PROVIDER, LocationManager.GPS_PROVIDER);
		intent.putExtra(CommonExtras.EXTRA_SATELLITES, minimoSatelites);
		intent.putExtra(CommonExtras.EXTRA_ACCURACY, minimoPrecision);
		intent.putExtra(CommonExtras.EXTRA_TIMEOUT, periodo);
		PendingIntent pi = getPendingIntent(context, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), periodo, pi);
	}

	public static void cancelaServicio(Context context, Class<?> cls) {
		PendingIntent pi = getPendingIntent(context, new Intent(context, cls), PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			pi.cancel();
		}
	}

	public static boolean existeServicio(Context context, Class<?> cls) {
		return getPendingIntent(context, new Intent(context, cls), PendingIntent.FLAG_NO_CREATE) != null;
	}

	/**
	 * Alarma unica al receptor en la hora dada, con la configuracion como bytes de un Parcel en
	 * EXTRA_CONFIGURATION.
	 */
	public static void programarServicioProductor(Context context, Class<?> clsReceptor,
			Class<?> clsPoller, long fecha, Configuration oConfiguration) {
		Parcel oParcel = Parcel.obtain();
		oConfiguration.writeToParcel(oParcel, 0);
		Intent intent = new Intent(context, clsReceptor);
		intent.putExtra(CommonExtras.EXTRA_CONFIGURATION, oParcel.marshall());
		oParcel.recycle();
		PendingIntent pi = getPendingIntent(context, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, fecha, pi);
	}
}
