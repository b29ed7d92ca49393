/*
 * Supplies a GPS fix for a located message, waiting no longer than the message timeout in
 * Configuration.
 */
package com.ralravo.trackgps.trackgps_services;

import android.location.Location;

import com.ralravo.trackgps.trackgps_comun.BatteryHelper;
import com.ralravo.trackgps.trackgps_comun.CellInfoHelper;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.SimpleGPSHelper;

/**
 * Guarda la posicion GPS de un mensaje localizado, con los datos de celda y bateria.
 */
public class GPSMessageProcessorService extends LocatedMessageProcessorService {

	public GPSMessageProcessorService() {
		super("com.ralravo.trackgps.trackgps_services.GPSMessageProcessorService");
	}

	@Override
	protected Location localizar() {
		Location oLocation = new SimpleGPSHelper(this).getSingleFix(
				Configuration.TIMEOUT_MENSAJE_LOCALIZADO_MS, true,
				Configuration.MAX_PERIODO_VALIDEZ_MENSAJE_LOCALIZADO_MS);
		// Cell and battery data are added only to a real fix; a null return makes the base class
		// log and store nothing.
		if (oLocation != null) {
			CellInfoHelper.fillLocation(this, oLocation);
			BatteryHelper.fillLocation(this, oLocation);
		}
		return oLocation;
	}
}
