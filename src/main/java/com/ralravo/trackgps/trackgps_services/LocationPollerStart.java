/*
 * Handles the alarm that opens an automatic capture window, mirroring LocationPollerEnd. It
 * decodes the Configuration passed as marshalled Parcel bytes. When both today and the current
 * time fall inside the active schedule, it starts the LocationPoller producer with the configured
 * period, satellite minimum and precision minimum, then notifies the UI. In every automatic case
 * it then schedules itself for the next start time.
 */
package com.ralravo.trackgps.trackgps_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.Log;

import com.ralravo.trackgps.trackgps_comun.AlarmHelper;
import com.ralravo.trackgps.trackgps_comun.CommonExtras;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;
import com.ralravo.trackgps.trackgps_comun.UpdateUIHelper;

import java.util.Date;

public class LocationPollerStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TGPS", "LocationPollerStart onReceive");
		Log.i("TGPS", "EXTRA_CLASS...");				
		Log.i("TGPS", "EXTRA_CONFIGURATION...");
		// Same decoding as in LocationPollerEnd: the extra holds a marshalled Configuration, and
		// rewinding to 0 lets CREATOR read it from the start.
		byte[] arrByte = 
				intent.getByteArrayExtra(CommonExtras.EXTRA_CONFIGURATION);
		Parcel oParcel = Parcel.obtain();
		oParcel.unmarshall(arrByte, 0, arrByte.length);
		oParcel.setDataPosition(0);
		Configuration oConfiguration = Configuration.CREATOR.createFromParcel(oParcel);
		oParcel.recycle();
	
		Log.i("TGPS", "LocationPollerStart lanzando productor...");
		ConfigurationDAO oConfigurationDAO = ConfigurationDAO.getInstance(context);
			
		if (oConfiguration.tipoInicioCaptura == Configuration.TIPO_INICIOCAPTURA_AUTOMATICO){
			boolean bAhoraActivo = oConfigurationDAO.estaAhoraActivo(oConfiguration);			
			boolean bHoyActivo = oConfigurationDAO.estaHoyActivo(oConfiguration);
			// Both checks must pass; an alarm that fires on a day outside the schedule only
			// reschedules.
			if (bHoyActivo && bAhoraActivo) {
				// The reading period is multiplied by 1000, turning seconds into milliseconds; for
				// example, 30 becomes 30000.
				AlarmHelper.lanzarServicioProductor(
						context, 
						LocationPoller.class,
						oConfiguration.periodoLecturaPosiciones * 1000,
						oConfiguration.minimoSatelites,
						oConfiguration.minimoPrecision);
				Log.i("TGPS", "LocationPollerStart productor iniciado");

				UpdateUIHelper.notifyReceiver(context);
			}
				
			// Rescheduled even when the producer was not started, so a later day's start alarm
			// stays armed.
			long fSgteInicio = oConfigurationDAO.obtenerSiguienteFechaInicioUTCActividad(oConfiguration);	
			AlarmHelper.programarServicioProductor(context, LocationPollerStart.class, LocationPoller.class, fSgteInicio, oConfiguration);			
			Log.i("TGPS", "Nuevo LocationPollerStart programado: " + new Date(fSgteInicio).toString());
		}								
	}
}
