/*
 * Tests the location poller and its capture window. LocationPoller receives the intent of its own
 * alarm, waits for a GPS fix, stores accepted fixes with cell and battery data through
 * LocationDAO, and sends a UI notification. LocationPollerStart and LocationPollerEnd launch or
 * cancel the poller and reschedule themselves according to the automatic window. The setup fixes
 * the device state that stored data is checked against: GPS enabled, SIM ready on operator 21407,
 * cell 1234/5678 and battery 45 of 100.
 */
package com.ralravo.trackgps.trackgps_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ralravo.trackgps.Pruebas;
import com.ralravo.trackgps.trackgps_comun.AlarmHelper;
import com.ralravo.trackgps.trackgps_comun.BatteryHelper;
import com.ralravo.trackgps.trackgps_comun.CellInfoHelper;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;
import com.ralravo.trackgps.trackgps_comun.UpdateUIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class CapturaTest {

	/**
	 * One hour in milliseconds.
	 */
	static final long HORA = 3600000L;
	Application app;
	AlarmManager am;
	ShadowLocationManager gps;

	@Before
	public void preparar() throws Exception {
		Pruebas.reiniciarSingletons();
		app = RuntimeEnvironment.getApplication();
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setNetworkOperator("21407");
		GsmCellLocation celda = new GsmCellLocation();
		celda.setLacAndCid(1234, 5678);
		shadowOf(tm).setCellLocation(celda);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** Dispara el poller como lo haria su alarma y, con fix, le da una posicion. */
	void capturar(Integer satelites, float precision) throws Exception {
		// Schedules the repeating poller alarm at 60 s and reads back its PendingIntent, so the
		// receiver gets exactly the intent the alarm would deliver.
		AlarmHelper.lanzarServicioProductor(app, LocationPoller.class, 60000, 3, 100);
		ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
		assertEquals(60000, a.getIntervalMs());
		new LocationPoller().onReceive(app, shadowOf(a.operation).getSavedIntent());
		if (satelites != null) {
			// The fix is simulated only after the poller has requested GPS updates, since one sent
			// earlier would reach no listener.
			assertTrue(Pruebas.esperar(() -> !gps.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(40.4);
			fix.setLongitude(-3.7);
			fix.setAccuracy(precision);
			fix.setTime(System.currentTimeMillis());
			Bundle b = new Bundle();
			b.putInt("satellites", satelites);
			fix.setExtras(b);
			gps.simulateLocation(fix);
		}
		// The release of the poller's wake lock marks the end of its run. With satelites null, no
		// fix is sent before waiting for it.
		assertTrue(Pruebas.esperar(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000));
	}

	/**
	 * A fix with 5 satellites and accuracy 20 is stored once, with the setup's cell and battery
	 * data. It also causes one UI notification and sets the lastPoller preference to a time not
	 * before t0.
	 */
	@Test
	public void alarmaDelPollerGuardaPosicionConCeldaYBateria() throws Exception {
		long t0 = System.currentTimeMillis();
		int[] avisos = {0};
		UpdateUIHelper.registerReceiver(app, new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				avisos[0]++;
			}
		});
		capturar(5, 20);
		assertTrue(Pruebas.esperar(() -> avisos[0] == 1, 5000));
		Location[] guardadas = LocationDAO.getInstance(app).getTopNLocations(20);
		assertEquals(1, guardadas.length);
		Location l = guardadas[0];
		assertEquals(40.4, l.getLatitude(), 1e-6);
		assertEquals(-3.7, l.getLongitude(), 1e-6);
		assertEquals(5, LocationDAO.getLocationSatellites(l));
		assertEquals(214, CellInfoHelper.getMCC(l));
		assertEquals(7, CellInfoHelper.getMNC(l));
		assertEquals(1234, CellInfoHelper.getLAC(l));
		assertEquals(5678, CellInfoHelper.getCellID(l));
		assertEquals(45, BatteryHelper.getBattery(l));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("lastPoller", 0) >= t0);
	}

	/**
	 * Nothing is stored for a fix with 2 satellites, one with accuracy 150, or a run with GPS
	 * disabled, so getTopNLocations returns null.
	 */
	@Test
	public void posicionSinSatelitesSinPrecisionOSinGPSNoSeGuarda() throws Exception {
		capturar(2, 20);
		capturar(5, 150);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		capturar(null, 0);
		assertNull(LocationDAO.getInstance(app).getTopNLocations(20));
	}

	/**
	 * Builds an automatic configuration with Saturday and Sunday enabled, a 30 s reading period
	 * and a window from now plus desde to now plus hasta. "HHmm" keeps only hour and minute in the
	 * default time zone, so a window crossing midnight gets an end earlier than its start.
	 */
	static Configuration automatica(long desde, long hasta) {
		Configuration c = new Configuration();
		c.tipoInicioCaptura = Configuration.TIPO_INICIOCAPTURA_AUTOMATICO;
		c.sabadoHabilitado = c.domingoHabilitado = true;
		c.periodoLecturaPosiciones = 30;
		long ahora = System.currentTimeMillis();
		SimpleDateFormat f = new SimpleDateFormat("HHmm");
		c.horaAutoInicio = f.format(ahora + desde);
		c.horaAutoFin = f.format(ahora + hasta);
		return c;
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent targets cls, or null when none does.
	 */
	static ScheduledAlarm alarma(Class<?> cls) {
		Context app = RuntimeEnvironment.getApplication();
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(cls.getName()))
				return a;
		return null;
	}

	/** Programa la alarma de la ventana y la entrega al receptor como lo haria Android. */
	void disparar(Class<?> cls, BroadcastReceiver receptor, Configuration c) {
		// Schedules the window alarm for cls as of now, then cancels it. The only alarm left for
		// cls is then whatever the receiver schedules after the saved intent is delivered to it
		// directly.
		AlarmHelper.programarServicioProductor(app, cls, LocationPoller.class, System.currentTimeMillis(), c);
		ScheduledAlarm a = alarma(cls);
		am.cancel(a.operation);
		receptor.onReceive(app, shadowOf(a.operation).getSavedIntent());
	}

	/**
	 * The window started an hour ago, so the start receiver launches the poller at 30000 ms. It
	 * moves its own alarm to the next day's start, about 23 hours away, hence the 20 to 24 hour
	 * range.
	 */
	@Test
	public void inicioDentroDeVentanaLanzaPollerYProgramaManana() throws Exception {
		Configuration c = automatica(-HORA, HORA);
		long ahora = System.currentTimeMillis();
		disparar(LocationPollerStart.class, new LocationPollerStart(), c);
		assertEquals(30000, alarma(LocationPoller.class).getIntervalMs());
		long inicio = alarma(LocationPollerStart.class).getTriggerAtMs();
		assertTrue(inicio > ahora + 20 * HORA && inicio <= ahora + 24 * HORA);
	}

	/**
	 * The window opens in one hour, so the end receiver cancels the running poller and reschedules
	 * its own alarm for the window's end, one to two hours ahead.
	 */
	@Test
	public void finFueraDeVentanaCancelaPollerYProgramaSiguienteFin() throws Exception {
		AlarmHelper.lanzarServicioProductor(app, LocationPoller.class, 30000, 3, 100);
		Configuration c = automatica(HORA, 2 * HORA);
		long ahora = System.currentTimeMillis();
		disparar(LocationPollerEnd.class, new LocationPollerEnd(), c);
		assertNull(alarma(LocationPoller.class));
		assertFalse(AlarmHelper.existeServicio(app, LocationPoller.class));
		long fin = alarma(LocationPollerEnd.class).getTriggerAtMs();
		assertTrue(fin > ahora + HORA && fin <= ahora + 2 * HORA);
	}

	/**
	 * In manual mode neither receiver schedules anything, so the only alarm left is the poller's,
	 * unchanged at 30000 ms.
	 */
	@Test
	public void modoManualNoProgramaNada() throws Exception {
		AlarmHelper.lanzarServicioProductor(app, LocationPoller.class, 30000, 3, 100);
		Configuration c = automatica(HORA, 2 * HORA);
		c.tipoInicioCaptura = Configuration.TIPO_INICIOCAPTURA_MANUAL;
		disparar(LocationPollerStart.class, new LocationPollerStart(), c);
		disparar(LocationPollerEnd.class, new LocationPollerEnd(), c);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertEquals(30000, alarma(LocationPoller.class).getIntervalMs());
	}

	/**
	 * The broadcast reaches LocationPollerHuawei once the main looper is idled, and the receiver
	 * logs its call under the TGPS tag.
	 */
	@Test
	public void huaweiRegistraLoQueRecibe() {
		app.sendBroadcast(new Intent(app, LocationPollerHuawei.class));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("TGPS").stream()
				.anyMatch(l -> l.msg.contains("LocationPollerHuawei onReceive")));
	}
}
