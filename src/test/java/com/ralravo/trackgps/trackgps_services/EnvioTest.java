/*
 * Tests the position-upload cycle under Robolectric against a local ServidorEmpresa stub. Fixes
 * are stored through LocationDAO, a LocationSender alarm tick is simulated, and the
 * LocationSenderService it starts runs until its wake lock is released. Each test then checks the
 * positions the stub recorded and the Configuration the app stored. preparar runs before each
 * test: it resets singletons, starts the stub and points urlTxt at it, before any DAO is fetched.
 * tic and enviar are chained: tic returns the service intent that enviar runs, or null when the
 * tick starts nothing.
 */
package com.ralravo.trackgps.trackgps_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralravo.trackgps.Pruebas;
import com.ralravo.trackgps.stubs.ServidorEmpresa;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;
import com.ralravo.trackgps.trackgps_consumidor.ConfigurationConsumidor;
import com.ralravo.trackgps.trackgps_consumidor.ConfigurationConsumidorDAO;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class EnvioTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServidorEmpresa servidor;
	private Application app;
	private ConfigurationDAO configuracion;
	private LocationDAO posiciones;

	@Before
	public void preparar() throws Exception {
		// Runs before the getInstance calls below, so the DAOs fetched here are obtained after the
		// reset.
		Pruebas.reiniciarSingletons();
		app = RuntimeEnvironment.getApplication();
		servidor = new ServidorEmpresa(0, new File("stubs/servidor.properties"), tmp.getRoot());
		configuracion = ConfigurationDAO.getInstance(app);
		Configuration c = configuracion.getConfiguration();
		// The service reads its URLs from this file, so pointing it at the stub sends every later
		// request to the local server.
		c.urlTxt = servidor.getURL() + "/url.txt";
		configuracion.setConfiguration(c);
		posiciones = LocationDAO.getInstance(app);
	}

	@After
	public void parar() {
		servidor.parar();
	}

	private void guardarPosicion(long lTiempo, double dLatitud, String sId) {
		Location l = new Location("gps");
		l.setTime(lTiempo);
		l.setLatitude(dLatitud);
		l.setLongitude(-3.5);
		Bundle b = new Bundle();
		b.putInt("satellites", 5);
		b.putString("id", sId);
		l.setExtras(b);
		// insertLocation must return a positive value; a zero or negative result fails the test
		// here rather than later in the send.
		assertTrue(posiciones.insertLocation(l) > 0);
	}

	/** Un tic de la alarma de LocationSender; el servicio que arranca, o null. */
	private Intent tic() throws Exception {
		// Explicit intent to the receiver class, as the alarm would deliver it; idling the main
		// looper then runs onReceive synchronously.
		app.sendBroadcast(new Intent(app, LocationSender.class));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/** Corre LocationSenderService y espera a que su SenderThread suelte el WakeLock. */
	private void enviar(Intent servicio) throws Exception {
		assertEquals(LocationSenderService.class.getName(), servicio.getComponent().getClassName());
		Robolectric.buildService(LocationSenderService.class, servicio).create().startCommand(0, 1);
		// Sending happens on another thread, so the test polls for up to 20 s until the last wake
		// lock is released, which marks the end of the send.
		assertTrue(Pruebas.esperar(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 20000));
		// Drains broadcasts the worker thread posted to the main looper, such as the
		// configuration-changed notice counted in the first test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void primerTicEnviaPosicionesYAplicaLaConfiguracion() throws Exception {
		guardarPosicion(1700000000000L, 40.25, "P1");
		guardarPosicion(1700000060000L, 41.5, "P2");
		AtomicInteger avisos = new AtomicInteger();
		// Counts local configuration-changed broadcasts; the test expects exactly one after a
		// successful send.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				avisos.incrementAndGet();
			}
		}, new IntentFilter("org.ralravo.es.trackgps.Configuration.changed"));

		enviar(tic());
		assertEquals(2, servidor.posiciones.size());
		Map<String, String> p = servidor.posiciones.get(1);
		// Worked example: time 1700000000000 ms is 2023-11-14T22:13:20 UTC, latitude 40.25 becomes
		// 40.250000 and longitude -3.5 becomes -3.500000.
		assertEquals("40.250000 -3.500000 2023-11-14T22:13:20 P1", p.get("x") + " " + p.get("y") + " " + p.get("f") + " " + p.get("id"));
		// The stub recorded P2 at index 0 and P1 at index 1, so the test expects the later fix
		// first.
		assertEquals("P2", servidor.posiciones.get(0).get("id"));
		// getTopNLocations returns null, not an empty array, once every stored position has been
		// sent and removed.
		assertNull(posiciones.getTopNLocations(20));
		Configuration c = configuracion.getConfiguration();
		assertEquals(servidor.getURL() + "/central", c.urlCentral);
		assertEquals(servidor.getURL() + "/Recepcion.asmx/lbsmo_coverage_ex", c.urlEnvio);
		assertEquals("EMPRESA-DEMO", c.userId);
		assertEquals(Configuration.TIPO_INICIOCAPTURA_AUTOMATICO, c.tipoInicioCaptura);
		assertEquals(60, c.periodoEnvioPosiciones);
		assertEquals("600000002", c.SOS_telefonoLlamada);
		assertEquals(1, avisos.get());

		// Besides notifying listeners, the send starts ResidentService with the config-changed
		// command set to 1; running it is what reschedules the alarm.
		Intent residente = shadowOf(app).getNextStartedService();
		assertEquals(1, residente.getIntExtra(ResidentService.INTENT_EXTRA_COMMAND_CONFIGCHANGED, 0));
		Robolectric.buildService(ResidentService.class, residente).create().startCommand(0, 1);
		// Stays -1 if no scheduled alarm targets LocationSender, which fails the check below.
		long lIntervalo = -1;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (LocationSender.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				lIntervalo = a.interval;
		// periodoEnvioPosiciones is 60 s, so the repeating alarm interval is 60 * 1000 = 60000 ms.
		assertEquals(60000, lIntervalo);
	}

	@Test
	public void errorDelServidorConservaPosicionesYConfiguracion() throws Exception {
		guardarPosicion(1700000000000L, 40.25, "P1");
		// An HTTP 500 from the stub must leave the stored fix and the default configuration
		// (manual start, 120 s period) untouched.
		servidor.ajustes.setProperty("estado", "500");
		enviar(tic());
		assertEquals(1, posiciones.getTopNLocations(20).length);
		Configuration c = configuracion.getConfiguration();
		assertEquals(Configuration.TIPO_INICIOCAPTURA_MANUAL, c.tipoInicioCaptura);
		assertEquals(120, c.periodoEnvioPosiciones);

		servidor.ajustes.setProperty("estado", "200");
		// With status 200 but a fault code, the stub records the position, yet the app still keeps
		// its local copy, so a fault counts as a failed send.
		servidor.ajustes.setProperty("faultcode", "1");
		enviar(tic());
		assertEquals(1, servidor.posiciones.size());
		assertEquals(1, posiciones.getTopNLocations(20).length);
	}

	@Test
	public void servicioSinContadorGuardadoAplicaLaConfiguracion() throws Exception {
		// Starting the service directly, with no cycle counter stored, still fetches and applies
		// the configuration and leaves a ConfigurationConsumidor saved.
		enviar(new Intent(app, LocationSenderService.class));
		assertEquals(60, configuracion.getConfiguration().periodoEnvioPosiciones);
		assertNotNull(ConfigurationConsumidorDAO.getInstance(app).getConfiguration());
	}

	@Test
	public void sinNadaQueEnviarNiPedirNoArrancaElServicio() throws Exception {
		ConfigurationConsumidorDAO ciclos = ConfigurationConsumidorDAO.getInstance(app);
		ConfigurationConsumidor cc = new ConfigurationConsumidor();
		cc.ciclos = 4;
		cc.ultCicloConfig = 4;
		ciclos.setConfiguration(cc);
		// At cycle 5 there are no positions and no URL or configuration request is due, so the
		// tick starts no service but still advances the counter from 4 to 5.
		assertNull(tic());
		assertEquals(5, ciclos.getConfiguration().ciclos);

		// el ciclo 30 pide las URLs; 10 ciclos tras la ultima configuracion, la configuracion
		cc.ciclos = 29;
		cc.ultCicloConfig = 29;
		ciclos.setConfiguration(cc);
		// The next tick is cycle 30, when the URLs are requested, so a service is started even
		// with no positions.
		assertNotNull(tic());
		cc.ciclos = 13;
		cc.ultCicloConfig = 4;
		ciclos.setConfiguration(cc);
		// The next tick is cycle 14, which is 10 cycles after the last configuration at cycle 4,
		// so the configuration is requested.
		assertNotNull(tic());
	}
}
