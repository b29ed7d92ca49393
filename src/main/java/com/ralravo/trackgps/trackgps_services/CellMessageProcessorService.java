/*
 * Supplies a cell-based position, built by LocationDAO and stamped with the current time, which
 * the base class tags with the message and stores.
 */
package com.ralravo.trackgps.trackgps_services;

import android.location.Location;

import com.ralravo.trackgps.trackgps_comun.LocationDAO;

/**
 * Guarda la posicion por celda de un mensaje localizado.
 */
public class CellMessageProcessorService extends LocatedMessageProcessorService {

	public CellMessageProcessorService() {
		super("com.ralravo.trackgps.trackgps_services.CellMessageProcessorService");
	}

	@Override
	protected Location localizar() {
		return LocationDAO.createCellLocation(this, System.currentTimeMillis());
	}
}
