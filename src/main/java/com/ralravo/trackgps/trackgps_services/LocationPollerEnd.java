/*
 * Handles the alarm that ends an automatic capture window. It first rebuilds the Configuration
 * carried in the intent as marshalled Parcel bytes. If today or the current time is no longer
 * inside the active schedule, it cancels the LocationPoller service and notifies the UI. It then
 * always schedules itself for the next end time, so the chain of end alarms continues. When
 * tipoInicioCaptura is not automatic, it does nothing after decoding.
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

public class LocationPollerEnd extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TGPS", "LocationPollerEnd onReceive");
		
		// The extra is expected to hold the bytes of a marshalled Configuration parcel; rewinding
		// to position 0 lets CREATOR read from the first field.
		byte[] arrByte = 
				intent.getByteArrayExtra(CommonExtras.EXTRA_CONFIGURATION);
		Parcel oParcel = Parcel.obtain();
		oParcel.unmarshall(arrByte, 0, arrByte.length);
		oParcel.setDataPosition(0);
		Configuration oConfiguration = Configuration.CREATOR.createFromParcel(oParcel);
		oParcel.recycle();
	
		Log.i("TGPS", "LocationPollerEnd cancelando productor...");
		ConfigurationDAO oConfigurationDAO = ConfigurationDAO.getInstance(context);
			
		if (oConfiguration.tipoInicioCaptura == Configuration.TIPO_INICIOCAPTURA_AUTOMATICO){
			boolean bAhoraActivo = oConfigurationDAO.estaAhoraActivo(oConfiguration);			
			boolean bHoyActivo = oConfigurationDAO.estaHoyActivo(oConfiguration);

			// Cancels when either check fails, for example on an active day but after the window's
			// end time.
			if (! bHoyActivo || ! bAhoraActivo) {
				AlarmHelper.cancelaServicio(context, LocationPoller.class);
				Log.i("TGPS", "LocationPollerEnd productor cancelado");

				UpdateUIHelper.notifyReceiver(context);
			}

			// Runs whether or not anything was cancelled, so each end alarm arms the next one.
			long fSgteFin = oConfigurationDAO.obtenerSiguienteFechaFinUTCActividad(oConfiguration);	
			AlarmHelper.programarServicioProductor(context, LocationPollerEnd.class, LocationPoller.class, fSgteFin, oConfiguration);
			Log.i("TGPS", "Nuevo LocationPollerEnd programado: " + new Date(fSgteFin).toString());	
		}								
	}
}
