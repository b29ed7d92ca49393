/*
 * A periodic receiver that decides whether a send pass is worth starting. It counts the cycle in
 * the stored consumer configuration. It then starts LocationSenderService with the same intent
 * unless there is nothing to do: no URL request due, no configuration request due and no stored
 * location. LocationSenderService later reads this saved cycle count into ultCicloConfig.
 */
package com.ralravo.trackgps.trackgps_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.ralravo.trackgps.trackgps_comun.LocationDAO;
import com.ralravo.trackgps.trackgps_consumidor.ConfigurationConsumidor;
import com.ralravo.trackgps.trackgps_consumidor.ConfigurationConsumidorDAO;

import java.util.Date;

public class LocationSender extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TGPS","* LocationSender onReceive = " + new Date().toString());

    ConfigurationConsumidorDAO oConfigurationConsumidorDAO = ConfigurationConsumidorDAO.getInstance(context);
    ConfigurationConsumidor oConfigurationConsumidor = oConfigurationConsumidorDAO.getConfiguration();
    // With nothing stored, a default configuration is created here and saved below, so the count
    // starts from the constructor's defaults.
    if (oConfigurationConsumidor == null){
      oConfigurationConsumidor = new ConfigurationConsumidor();
    }

    Log.d("TGPS", "CICLOS = " + oConfigurationConsumidor.ciclos);
    Log.d("TGPS", "ULTCICLOCONFIG =" + oConfigurationConsumidor.ultCicloConfig);

    // Incremented and saved before any check, so every broadcast counts as a cycle even when
    // nothing is sent.
    oConfigurationConsumidor.ciclos++;
    oConfigurationConsumidorDAO.setConfiguration(oConfigurationConsumidor);

    // Both start at true, so if the checks throw, the service is started rather than skipped.
    boolean bSolicitarURLs = true;
    boolean bSolicitarConfig = true;
    Location[] arrLocations = null;

    try {
      bSolicitarURLs = oConfigurationConsumidor.debeSolicitarURLs();
      bSolicitarConfig = oConfigurationConsumidor.debeSolicitarConfiguracion();

      LocationDAO oLocationDAO = LocationDAO.getInstance(context);
      // One location is enough, since the only question is whether any exists.
      arrLocations = oLocationDAO.getTopNLocations(1);
    } catch (Exception e){}

    if (! bSolicitarURLs && ! bSolicitarConfig &&
        (arrLocations == null || arrLocations.length <= 0)){
      Log.d("TGPS","No se debe enviar ni solicitar");
    }
    else{
      // The received intent is reused; requestLocation only retargets it at the service.
      LocationSenderService.requestLocation(context, intent);
    }

  }
	


}
