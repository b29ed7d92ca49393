package com.ralravo.trackgps.trackgps_services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.ralravo.trackgps.trackgps_comun.CommonExtras;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;

/**
 * Base de los servicios que guardan una posicion con el id y el comentario de un mensaje, para
 * que el siguiente envio la lleve al servidor.
 */
public abstract class LocatedMessageProcessorService extends IntentService {

	public LocatedMessageProcessorService(String name) {
		super(name);
	}

	/**
	 * La posicion a guardar, o null si no hay.
	 */
	protected abstract Location localizar();

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getIntExtra(CommonExtras.LocatedMessageProcessorService.EXTRA_REQUEST, 0)
				!= CommonExtras.LocatedMessageProcessorService.EXTRA_REQUEST_LOCATE_MESSAGE)
			return;
		String sId = intent.getStringExtra(CommonExtras.LocatedMessageProcessorService.EXTRA_MESSAGE_ID);
		String sComentario = intent.getStringExtra(CommonExtras.LocatedMessageProcessorService.EXTRA_MESSAGE_COMMENT);
		Location oLocation = localizar();
		if (oLocation == null) {
			Log.d("TGPS", getClass().getSimpleName() + " sin posicion para " + sId);
			return;
		}
		LocationDAO.putLocationId(oLocation, sId);
		LocationDAO.putLocationComments(oLocation, sComentario != null ? sComentario : "");
		LocationDAO.getInstance(this).insertLocation(oLocation);
	}
}
