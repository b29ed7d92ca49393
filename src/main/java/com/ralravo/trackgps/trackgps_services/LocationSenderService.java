/*
 * Runs one send-and-sync pass per start, on a WakefulThread given a partial wake lock. The pass
 * first refreshes the central and hub URLs, when due or when no send URL is stored. It then
 * uploads up to 20 stored locations, asks for configuration in the same call when due, deletes the
 * sent locations on an OK reply, and stores any configuration the server returns. A changed
 * configuration is announced by a local broadcast, and changes affecting producer or consumer are
 * also sent to ResidentService as old and new marshalled Configurations. When nothing changed and
 * capture is automatic, it checks that the poller is alive and recent, and otherwise forces it to
 * be rescheduled.
 */
package com.ralravo.trackgps.trackgps_services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralravo.trackgps.trackgps_comun.AlarmHelper;
import com.ralravo.trackgps.trackgps_comun.CommonExtras;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;
import com.ralravo.trackgps.trackgps_comun.WakefulThread;
import com.ralravo.trackgps.trackgps_consumidor.ConfigurationConsumidor;
import com.ralravo.trackgps.trackgps_consumidor.ConfigurationConsumidorDAO;
import com.ralravo.trackgps.trackgps_consumidor.HTTPStub;
import com.ralravo.trackgps.trackgps_consumidor.RespuestaSendLocations;

import java.util.Calendar;

public class LocationSenderService extends Service {

	  /**
	   * Keeps the caller's extras and only sets the target class; starting an already running
	   * service just delivers another onStartCommand.
	   */
	  public static void requestLocation(Context ctxt, Intent i) {
	    i.setClass(ctxt, LocationSenderService.class);
	    ctxt.startService(i);
	  }

	@Override
	public IBinder onBind(Intent i) {
		return(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("TGPS","onStartCommand");
		// The lock is acquired on the calling thread before the worker starts, so the CPU stays
		// awake from the hand-off on; the tag is this class's name.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
										 PowerManager.PARTIAL_WAKE_LOCK,
										 getClass().toString());	
	
		wakeLock.acquire();

		// Each start gets its own thread, so overlapping starts run separate passes; startId lets
		// each pass stop only its own start.
		SenderThread oSenderThread = new SenderThread(wakeLock, startId);
		oSenderThread.start();

		// If the process is killed before the pass stops the service, the intent is delivered again,
		// which starts another full pass.
		return Service.START_REDELIVER_INTENT;
	}
	
  /**
   * Goes through LocalBroadcastManager, so only receivers registered in this process get
   * ACTION_CONFIG_CHANGED.
   */
  private static void broadcastConfigChanged(Context c){
    Intent intent = new Intent(CommonExtras.Configuration.ACTION_CONFIG_CHANGED);
    LocalBroadcastManager.getInstance (c).sendBroadcast(intent);
 }
   
	/**
	 * Packs both configurations as marshalled Parcel byte arrays under ResidentService's old and
	 * new config extras, with the CONFIGCHANGED command flag set to 1, and starts ResidentService.
	 */
	protected void notificarCambioConfiguracion(Configuration oConfiguration, Configuration oNewConfiguration){
		Intent service = new Intent(getApplicationContext(),ResidentService.class);
		service.putExtra(ResidentService.INTENT_EXTRA_COMMAND_CONFIGCHANGED,1);
        Parcel oOldConfigParcel = Parcel.obtain();
        oConfiguration.writeToParcel(oOldConfigParcel, 0);
        oOldConfigParcel.setDataPosition(0);
		service.putExtra(ResidentService.INTENT_EXTRA_PARAM_OLDCONFIG,oOldConfigParcel.marshall());
		// Recycled once marshall() has returned its byte copy, since the extra holds that array
		// and not the parcel.
		oOldConfigParcel.recycle();
        Parcel oNewConfigParcel = Parcel.obtain();
        oNewConfiguration.writeToParcel(oNewConfigParcel, 0);
        oNewConfigParcel.setDataPosition(0);          
		service.putExtra(ResidentService.INTENT_EXTRA_PARAM_NEWCONFIG, oNewConfigParcel.marshall());
		oNewConfigParcel.recycle();
		getApplicationContext().startService(service);		
	}
	
	private class SenderThread extends WakefulThread {
		private final int startId;

		private SenderThread(PowerManager.WakeLock wakeLock, int startId) {
			super(wakeLock, "TrackGPS-Consumidor");
			this.startId = startId;
		}
		
		/**
		 * A missing reply counts as a failure, so callers need no separate null check.
		 */
		private boolean respuestaConfiguracionOK(RespuestaSendLocations oRespuestaSendLocations){				
			if (oRespuestaSendLocations == null)
				return false;
			return oRespuestaSendLocations.isOK();
		}
		
		public void run(){
			Log.e("TGPS","*RUNNABLE*");
			boolean bSolicitarURLs;
			boolean bSolicitarConfig;
			boolean bHayCambiosEnProductor;	
			boolean bHayCambiosEnConsumidor;
			boolean bHayCambiosEnConfiguracion = false;	
			
			String sURLCentral;
			ConfigurationConsumidorDAO oConfigurationConsumidorDAO;
			ConfigurationConsumidor oConfigurationConsumidor;
			ConfigurationDAO oConfigurationDAO;
			Configuration oConfiguration, oNewConfiguration;
			
			oConfigurationConsumidorDAO = ConfigurationConsumidorDAO.getInstance(getApplicationContext());
			oConfigurationConsumidor = oConfigurationConsumidorDAO.getConfiguration();
			oConfigurationDAO = ConfigurationDAO.getInstance(getApplicationContext());
			oConfiguration = oConfigurationDAO.getConfiguration();
			
			// The non-short-circuit | evaluates both sides, which reads oConfiguration even when
			// the consumer side is already true. For example, no request due but an urlEnvio made
			// only of spaces trims to empty, so URLs are requested.
			bSolicitarURLs = ((oConfigurationConsumidor == null || oConfigurationConsumidor.debeSolicitarURLs()) 
								| (oConfiguration.urlEnvio == null || oConfiguration.urlEnvio.trim().length() == 0));
			if (bSolicitarURLs ){				
				try {
					
					// Each URL has its own try, so a failure on the central URL does not block the
					// hub URL request.
					sURLCentral = HTTPStub.getCentralURL(getApplicationContext());
					if (sURLCentral != null ){ 
						// A non-null value is always stored, but only a differing one marks the
						// configuration as changed.
						if (! TextUtils.equals(sURLCentral, oConfiguration.urlCentral)) {
							bHayCambiosEnConfiguracion = true;
						}
						oConfiguration.urlCentral = sURLCentral;
						oConfigurationDAO.setConfiguration(oConfiguration);							
					}					
				} catch (Exception e){
					Log.d("TGPS","TrackGPS-Consumidor EXCEPCION");
				}							
				try {
					// getGPSHubURL fills sbEmpresa, whose text becomes userId.
					StringBuilder sbEmpresa = new StringBuilder();
					String sURLEnvio = HTTPStub.getGPSHubURL(getApplicationContext(), sbEmpresa);
					if (sURLEnvio != null && ! TextUtils.equals(sURLEnvio, oConfiguration.urlEnvio)) {
						bHayCambiosEnConfiguracion = true;
					}
					if (sURLEnvio != null && ! TextUtils.equals(sbEmpresa.toString(), oConfiguration.userId)) {
						bHayCambiosEnConfiguracion = true;
					}
					if (sURLEnvio != null ) {
						oConfiguration.urlEnvio = sURLEnvio;
						oConfiguration.userId = sbEmpresa.toString();
						oConfigurationDAO.setConfiguration(oConfiguration);
					}					
				} catch (Exception e){
					Log.d("TGPS","TrackGPS-Consumidor EXCEPCION");
				}								
			} 
			
			// Without a stored consumer configuration there is no record of an earlier request, so
			// configuration is requested.
			bSolicitarConfig = (oConfigurationConsumidor == null || oConfigurationConsumidor.debeSolicitarConfiguracion());			
			try {						
				
				LocationDAO oLocationDAO;
				Location[] arrLocations;
				
				oLocationDAO = LocationDAO.getInstance(getApplicationContext());
				// At most 20 locations per pass; the rest wait for later passes.
				arrLocations = oLocationDAO.getTopNLocations(20);
				if (arrLocations == null){
					Log.e("TGPS","TrackGPS-Consumidor arrLocations NULL");
				}
				else {
					Log.d("TGPS","TrackGPS-Consumidor Locations = " + arrLocations.length);
				}
				// A pass with no locations still connects when configuration is due.
				if ((arrLocations!=null && arrLocations.length != 0) || bSolicitarConfig) {
					RespuestaSendLocations oRespuestaSendLocations = null;
					
					oRespuestaSendLocations = HTTPStub.sendLocations(getApplicationContext(), arrLocations, bSolicitarConfig);

					if (respuestaConfiguracionOK(oRespuestaSendLocations)) {
						Log.d("TGPS", "Respuesta OK - Borrando posiciones");
						oLocationDAO = LocationDAO.getInstance(getApplicationContext());
						// Deletes exactly the array that was sent, so locations stored during the
						// upload remain for the next pass.
						oLocationDAO.deleteLocations(arrLocations);
					}
					if (bSolicitarConfig && oRespuestaSendLocations != null) {
						// Records the cycle of the last answered configuration request, whether
						// the answer was OK or not. With none stored yet, the count starts here.
						if (oConfigurationConsumidor == null)
							oConfigurationConsumidor = new ConfigurationConsumidor();
						// ciclos is the value read at the start of this pass, already incremented
						// by LocationSender; for example, ciclos 12 stores ultCicloConfig 12.
						oConfigurationConsumidor.ultCicloConfig = oConfigurationConsumidor.ciclos;
						oConfigurationConsumidorDAO.setConfiguration(oConfigurationConsumidor);				
						Log.d("TGPS", "ultCicloConfig <- "
								+ oConfigurationConsumidor
										.ultCicloConfig);
						if (respuestaConfiguracionOK(oRespuestaSendLocations)) {
							Log.d("TGPS","PROCESANDO NUEVA CONFIGURACION");
							oNewConfiguration = oRespuestaSendLocations.toConfiguration();
							bHayCambiosEnConsumidor = false;
							bHayCambiosEnProductor = false;
							if (oNewConfiguration != null) {
								// Copying these four fields from the current configuration first
								// means equals reports only differences in the fields the reply
								// supplies.
								oNewConfiguration.urlCentral = oConfiguration.urlCentral;
								oNewConfiguration.urlEnvio = oConfiguration.urlEnvio;
								oNewConfiguration.urlTxt = oConfiguration.urlTxt;
								oNewConfiguration.userId = oConfiguration.userId;
								if (! oNewConfiguration.equals(oConfiguration)) {
									bHayCambiosEnConfiguracion = true;
								}
								try {
									// These run before setConfiguration, while the DAO still holds
									// the previous configuration.
									bHayCambiosEnConsumidor = oConfigurationDAO.hayCambiosEnConsumidor(oNewConfiguration);
									bHayCambiosEnProductor = oConfigurationDAO.hayCambiosEnProductor(oNewConfiguration);

									Log.d("TGPS","hayCambiosEnConsumidor = " + bHayCambiosEnConsumidor);
									Log.d("TGPS","hayCambiosEnProductor = " + bHayCambiosEnProductor);
									Log.d("TGPS","ALMACENANDO NUEVA CONFIGURACION");
									oConfigurationDAO.logConfiguration(oNewConfiguration);
									oConfigurationDAO.setConfiguration(oNewConfiguration);
								} catch (Exception ex){
									Log.e("TGPS","Excepcion almacenando nueva config: " + ex.getMessage());
								}
							}
							
							// With a null new configuration both flags stay false, and
							// ResidentService is not told.
							if (bHayCambiosEnConsumidor || bHayCambiosEnProductor){

								try {
									notificarCambioConfiguracion(oConfiguration, oNewConfiguration);									
								} catch (Exception ex){
									Log.e("TGPS","onReceive startActivity: " + ex.getMessage());
								}
							}							
						}
					}
				}
				else {
					Log.d("TGPS", "No hay posiciones que enviar. No se realizara la conexion.");	
				}
				// A detected change takes precedence, and the poller health check below is skipped
				// in this pass.
				if (bHayCambiosEnConfiguracion) {
					Log.d("TGPS","Detectados cambios en configuracion");	
					LocationSenderService.broadcastConfigChanged(getApplicationContext());
				}
				else {
					if (oConfiguration.tipoInicioCaptura == Configuration.TIPO_INICIOCAPTURA_AUTOMATICO){
						boolean bHayQueRelanzarPoller = false;
						boolean bAhoraActivo = oConfigurationDAO.estaAhoraActivo(oConfiguration);
						boolean capturando = AlarmHelper.existeServicio(LocationSenderService.this.getApplicationContext(),LocationPoller.class);
						Log.d("TGPS", "Comprobando el estado del poller...");
						if (bAhoraActivo) {
							bHayQueRelanzarPoller |= ! capturando;
	            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LocationSenderService.this.getApplicationContext());
	            // A missing lastPoller reads as 0, making ellapsed the full epoch time, which
	            // always forces a relaunch.
	            Long lastPoller = preferences.getLong("lastPoller", 0);
              Calendar calendar = Calendar.getInstance();
              long currentTime = calendar.getTimeInMillis();
              long ellapsed = currentTime - lastPoller;
              // Relaunch when the last poll is older than two reading periods; for example, a 60 s
              // period gives a 120000 ms threshold.
              bHayQueRelanzarPoller |= ellapsed > (oConfiguration.periodoLecturaPosiciones * 1000 * 2);
	          }
						if (bHayQueRelanzarPoller) {
							Log.d("TGPS","Forzando la reprogramación del poller");
							// A throwaway configuration with a reading period of -2 is sent as the
							// old one, so old and new always differ in that field.
							Configuration oForcedConfiguration = new Configuration();
							oForcedConfiguration.periodoLecturaPosiciones = -2;
							notificarCambioConfiguracion(oForcedConfiguration,oConfiguration);
						} else {
					    Log.d("TGPS","Poller OK");
						}
					}
				}
			} catch (Exception e){
				Log.d("TGPS","TrackGPS-Consumidor EXCEPCION");
			} finally{
				// In finally, so onPostExecute() and the stop of this start run on every path,
				// exceptions included.
				this.onPostExecute();
				// stopSelf(startId) stops the service only if no later start has arrived since
				// this one.
				stopSelf(startId);
			}
		}
	}
}
