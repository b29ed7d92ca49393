// STAND-IN HOST, not part of the app: runs TrackGPS in Robolectric for the README start command.
package com.ralravo.trackgps.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;
import com.ralravo.trackgps.trackgps_services.ResidentReceiver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

/**
 * STAND-IN HOST, not part of the app: runs TrackGPS in Robolectric, which stands in for the
 * phone. It starts the stand-in server (ServidorEmpresa) on this machine, points the app's urlTxt
 * at it, sends BOOT_COMPLETED to ResidentReceiver and then, for a span of simulated time, fires
 * each alarm as it falls due, runs the services that the app starts and answers its GPS requests
 * with the fixes of stubs/pista.csv, printing the app's log.
 * Run: mvn -q test -Dtest=Lanzador [-Dminutos=10] [-Dpista=stubs/pista.csv] [-Dajustes=stubs/servidor.properties]
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> servicios = new HashMap<>();
	private final List<String[]> pista = new ArrayList<>();
	private int iFix = 0;
	private final long lInicioReal = System.currentTimeMillis();
	private final long lInicio = SystemClock.elapsedRealtime();

	@Test
	public void lanzar() throws Exception {
		ShadowLog.stream = System.out;
		for (String linea : Files.readAllLines(new File(System.getProperty("pista", "stubs/pista.csv")).toPath()))
			if (!linea.startsWith("#") && !linea.isBlank())
				pista.add(linea.split(","));
		ServidorEmpresa servidor = new ServidorEmpresa(0, new File(System.getProperty("ajustes", "stubs/servidor.properties")),
				new File("target/subidas"));

		// The phone: SIM ready on a GSM cell, battery, GPS on, permissions granted.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setNetworkOperator("21407");
		GsmCellLocation celda = new GsmCellLocation();
		celda.setLacAndCid(2801, 10452);
		shadowOf(tm).setCellLocation(celda);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		ConfigurationDAO oConfigurationDAO = ConfigurationDAO.getInstance(app);
		Configuration oConfiguration = oConfigurationDAO.getConfiguration();
		oConfiguration.urlTxt = servidor.getURL() + "/url.txt";
		oConfigurationDAO.setConfiguration(oConfiguration);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, ResidentReceiver.class));
		atender(slm);

		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long lFin = Long.getLong("minutos", 10) * 60000L;
		while (true) {
			ShadowAlarmManager.ScheduledAlarm siguiente = null;
			long lSiguiente = Long.MAX_VALUE;
			for (ShadowAlarmManager.ScheduledAlarm alarma : sam.getScheduledAlarms()) {
				boolean bRTC = alarma.type == AlarmManager.RTC || alarma.type == AlarmManager.RTC_WAKEUP;
				long lCuando = alarma.triggerAtTime - (bRTC ? lInicioReal : lInicio);
				if (lCuando < lSiguiente) {
					lSiguiente = lCuando;
					siguiente = alarma;
				}
			}
			if (siguiente == null || lSiguiente > lFin)
				break;
			long lAhora = SystemClock.elapsedRealtime() - lInicio;
			if (lSiguiente > lAhora)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lSiguiente - lAhora));
			System.out.println("[lanzador] t=" + (SystemClock.elapsedRealtime() - lInicio) / 1000 + " s: alarma a "
					+ shadowOf(siguiente.operation).getSavedIntent().getComponent().getShortClassName());
			// As Android does, the alarm is put again (or taken off) and the receiver gets a copy.
			AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			if (siguiente.interval > 0)
				am.setRepeating(siguiente.type, siguiente.triggerAtTime + siguiente.interval, siguiente.interval, siguiente.operation);
			else
				am.cancel(siguiente.operation);
			app.sendBroadcast(new Intent(shadowOf(siguiente.operation).getSavedIntent()));
			atender(slm);
		}
		System.out.println("[lanzador] fin: el servidor recibio " + servidor.posiciones.size() + " posiciones; quedan "
				+ count(LocationDAO.getInstance(app).getTopNLocations(1000)) + " por enviar; tipoInicioCaptura = "
				+ oConfigurationDAO.getConfiguration().tipoInicioCaptura + ", periodoEnvioPosiciones = "
				+ oConfigurationDAO.getConfiguration().periodoEnvioPosiciones);
		servidor.parar();
	}

	private static int count(Location[] arr) {
		return arr == null ? 0 : arr.length;
	}

	/**
	 * The host's part after each event: deliver broadcasts, run the services the app starts,
	 * answer GPS requests, and wait for the app's worker threads.
	 */
	private void atender(ShadowLocationManager slm) throws Exception {
		long lFin = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < lFin) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent servicio = shadowOf(app).getNextStartedService();
			if (servicio != null) {
				String sClase = servicio.getComponent().getClassName();
				ServiceController<? extends Service> sc = servicios.get(sClase);
				if (sc == null) {
					@SuppressWarnings("unchecked")
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(sClase);
					sc = Robolectric.buildService(cls, servicio).create();
					servicios.put(sClase, sc);
				}
				sc.withIntent(servicio).startCommand(0, 1);
				continue;
			}
			if (!slm.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty()) {
				String[] fix = pista.get(iFix++ % pista.size());
				Location loc = new Location(LocationManager.GPS_PROVIDER);
				loc.setLatitude(Double.parseDouble(fix[0]));
				loc.setLongitude(Double.parseDouble(fix[1]));
				loc.setAccuracy(Float.parseFloat(fix[2]));
				loc.setTime(lInicioReal + SystemClock.elapsedRealtime() - lInicio);
				Bundle extras = new Bundle();
				extras.putInt("satellites", Integer.parseInt(fix[3].trim()));
				loc.setExtras(extras);
				System.out.println("[lanzador] GPS: " + String.join(",", fix));
				slm.simulateLocation(loc);
				shadowOf(Looper.getMainLooper()).idle();
				while (!slm.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty()
						&& System.currentTimeMillis() < lFin)
					Thread.sleep(5);
				continue;
			}
			boolean bOcupado = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				bOcupado |= t.getName().startsWith("TrackGPS-");
			if (!bOcupado)
				return;
			Thread.sleep(10);
		}
	}
}
