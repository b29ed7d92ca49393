/*
 * Keeps capture and sending scheduled from the stored Configuration. A plain start schedules both,
 * including the restart with a null intent that START_STICKY allows. A start carrying the
 * config-changed command brings the old and new configurations as marshalled Parcel bytes and
 * reschedules only the side whose fields changed, as ConfigurationDAO decides. Sending runs from a
 * repeating LocationSender alarm; capture runs from the LocationPoller alarm, which in automatic
 * mode one-shot LocationPollerStart and LocationPollerEnd alarms open and close.
 */
package com.ralravo.trackgps.trackgps_services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import com.ralravo.trackgps.trackgps_comun.AlarmHelper;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;

/**
 * Servicio residente: arranca ForegroundService, programa el envio periodico (LocationSender) y
 * la captura segun la configuracion, y los reprograma cuando esta cambia.
 */
public class ResidentService extends Service {

	/**
	 * The value 1 under this key marks a config-changed start; the two PARAM keys then hold the
	 * configurations as Parcel bytes.
	 */
	public static final String INTENT_EXTRA_COMMAND_CONFIGCHANGED = "org.ralravo.es.trackgps.COMMAND_CONFIGCHANGED";
	public static final String INTENT_EXTRA_PARAM_OLDCONFIG = "org.ralravo.es.trackgps.PARAM_OLDCONFIG";
	public static final String INTENT_EXTRA_PARAM_NEWCONFIG = "org.ralravo.es.trackgps.PARAM_NEWCONFIG";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("TGPS", "* ResidentService onStartCommand");
		startService(new Intent(this, ForegroundService.class));
		ConfigurationDAO oConfigurationDAO = ConfigurationDAO.getInstance(this);

		if (intent != null && intent.getIntExtra(INTENT_EXTRA_COMMAND_CONFIGCHANGED, 0) == 1) {
			Configuration oOldConfiguration = leerConfiguracion(intent.getByteArrayExtra(INTENT_EXTRA_PARAM_OLDCONFIG));
			Configuration oNewConfiguration = leerConfiguracion(intent.getByteArrayExtra(INTENT_EXTRA_PARAM_NEWCONFIG));
			if (oConfigurationDAO.hayCambiosEnConsumidor(oOldConfiguration, oNewConfiguration))
				programarConsumidor(oNewConfiguration);
			if (oConfigurationDAO.hayCambiosEnProductor(oOldConfiguration, oNewConfiguration))
				programarProductor(oConfigurationDAO, oNewConfiguration);
		} else {
			Configuration oConfiguration = oConfigurationDAO.getConfiguration();
			programarConsumidor(oConfiguration);
			programarProductor(oConfigurationDAO, oConfiguration);
		}
		return Service.START_STICKY;
	}

	private static Configuration leerConfiguracion(byte[] arrByte) {
		if (arrByte == null)
			return null;
		Parcel oParcel = Parcel.obtain();
		oParcel.unmarshall(arrByte, 0, arrByte.length);
		// unmarshall leaves the read position at the end of the data, so it is rewound before
		// createFromParcel reads.
		oParcel.setDataPosition(0);
		Configuration oConfiguration = Configuration.CREATOR.createFromParcel(oParcel);
		oParcel.recycle();
		return oConfiguration;
	}

	/**
	 * Alarma repetida a LocationSender cada periodoEnvioPosiciones segundos.
	 */
	private void programarConsumidor(Configuration oConfiguration) {
		// Seconds become milliseconds in long arithmetic, so 120 gives 120000. The first delivery
		// comes one period from now, not at once.
		long lPeriodo = oConfiguration.periodoEnvioPosiciones * 1000L;
		// The same target and request code 0 each time, so a new schedule replaces the earlier
		// LocationSender alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, LocationSender.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + lPeriodo, lPeriodo, pi);
		Log.d("TGPS", "LocationSender programado cada " + oConfiguration.periodoEnvioPosiciones + " s");
	}

	/**
	 * Automatico: el poller corre si ahora esta dentro de la ventana, y se programan su inicio y
	 * su fin. Manual: se quitan las alarmas de la ventana y el poller sigue como estaba.
	 */
	private void programarProductor(ConfigurationDAO oConfigurationDAO, Configuration oConfiguration) {
		if (oConfiguration.tipoInicioCaptura == Configuration.TIPO_INICIOCAPTURA_AUTOMATICO) {
			// Inside today's window the poller starts now; outside it any poller alarm is removed.
			// The Start and End alarms are set in both cases.
			if (oConfigurationDAO.estaHoyActivo(oConfiguration) && oConfigurationDAO.estaAhoraActivo(oConfiguration))
				lanzarProductor(oConfiguration);
			else
				AlarmHelper.cancelaServicio(this, LocationPoller.class);
			AlarmHelper.programarServicioProductor(this, LocationPollerStart.class, LocationPoller.class,
					oConfigurationDAO.obtenerSiguienteFechaInicioUTCActividad(oConfiguration), oConfiguration);
			AlarmHelper.programarServicioProductor(this, LocationPollerEnd.class, LocationPoller.class,
					oConfigurationDAO.obtenerSiguienteFechaFinUTCActividad(oConfiguration), oConfiguration);
		} else {
			AlarmHelper.cancelaServicio(this, LocationPollerStart.class);
			AlarmHelper.cancelaServicio(this, LocationPollerEnd.class);
			// Relaunched only if a poller alarm already exists, so a stopped manual capture stays
			// stopped, and a running one has its period and minimums refreshed.
			if (AlarmHelper.existeServicio(this, LocationPoller.class))
				lanzarProductor(oConfiguration);
		}
	}

	private void lanzarProductor(Configuration oConfiguration) {
		// The period in seconds becomes milliseconds with int arithmetic, so 30 gives 30000, and
		// AlarmHelper also passes it on as the fix timeout.
		AlarmHelper.lanzarServicioProductor(this, LocationPoller.class,
				oConfiguration.periodoLecturaPosiciones * 1000,
				oConfiguration.minimoSatelites,
				oConfiguration.minimoPrecision);
	}
}
