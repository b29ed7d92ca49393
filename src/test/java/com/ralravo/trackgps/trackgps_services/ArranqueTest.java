/*
 * Tests the start-up chain of the capture services. A boot broadcast to ResidentReceiver starts
 * ResidentService, which starts ForegroundService and schedules the sender and poller alarms from
 * the stored Configuration. Outside the automatic capture window, no poller alarm is kept, only
 * the window's start and end alarms. A changed send period reschedules only the sender.
 * Configurations and alarm lookups come from CapturaTest.automatica and CapturaTest.alarma.
 */
package com.ralravo.trackgps.trackgps_services;

import static com.ralravo.trackgps.trackgps_services.CapturaTest.HORA;
import static com.ralravo.trackgps.trackgps_services.CapturaTest.alarma;
import static com.ralravo.trackgps.trackgps_services.CapturaTest.automatica;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.ralravo.trackgps.trackgps_comun.AlarmHelper;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	Application app;

	@Before
	public void preparar() throws Exception {
		com.ralravo.trackgps.Pruebas.reiniciarSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * getNextStartedService only yields the recorded intent, so the test builds the service itself
	 * and runs create and one start command.
	 */
	void arrancar(Intent intent) {
		Robolectric.buildService(ResidentService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * The window runs from an hour ago to an hour ahead, so capture is active. The 300 s send
	 * period becomes a 300000 ms sender interval, and the poller uses automatica's 30 s reading
	 * period, 30000 ms.
	 */
	@Test
	public void bootArrancaResidentServiceYNotificacion() throws Exception {
		Configuration c = automatica(-HORA, HORA);
		c.periodoEnvioPosiciones = 300;
		ConfigurationDAO.getInstance(app).setConfiguration(c);
		new ResidentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent residente = shadowOf(app).getNextStartedService();
		assertEquals(ResidentService.class.getName(), residente.getComponent().getClassName());

		arrancar(residente);
		Intent fg = shadowOf(app).getNextStartedService();
		assertEquals(ForegroundService.class.getName(), fg.getComponent().getClassName());
		// Building ForegroundService from the intent that ResidentService started is what makes
		// the foreground notification available on its shadow.
		ForegroundService foreground = Robolectric.buildService(ForegroundService.class, fg).create().startCommand(0, 1).get();
		Notification n = shadowOf(foreground).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals(app.getString(R.string.texto_notif_fg), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icono_notif_fg_peq, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		assertEquals(300000, alarma(LocationSender.class).getIntervalMs());
		assertEquals(30000, alarma(LocationPoller.class).getIntervalMs());
	}

	@Test
	public void fueraDeVentanaSinPollerYConAlarmasDeVentana() throws Exception {
		// A poller alarm already exists, and the window opens in one hour and closes in two.
		// Starting ResidentService therefore removes the poller alarm, schedules the window start
		// within the next hour, and schedules its end between one and two hours ahead.
		AlarmHelper.lanzarServicioProductor(app, LocationPoller.class, 30000, 3, 100);
		ConfigurationDAO.getInstance(app).setConfiguration(automatica(HORA, 2 * HORA));
		long ahora = System.currentTimeMillis();
		arrancar(new Intent(app, ResidentService.class));
		assertNull(alarma(LocationPoller.class));
		long inicio = alarma(LocationPollerStart.class).getTriggerAtMs();
		long fin = alarma(LocationPollerEnd.class).getTriggerAtMs();
		assertTrue(inicio > ahora && inicio <= ahora + HORA);
		assertTrue(fin > ahora + HORA && fin <= ahora + 2 * HORA);
	}

	@Test
	public void cambioDelPeriodoDeEnvioReprogramaSoloElEnvio() throws Exception {
		// The poller runs at 45000 ms. Raising the send period to 600 s makes
		// LocationSenderService start a service, and running that service sets the sender to
		// 600000 ms while the poller keeps 45000.
		AlarmHelper.lanzarServicioProductor(app, LocationPoller.class, 45000, 3, 100);
		Configuration nueva = new Configuration();
		nueva.periodoEnvioPosiciones = 600;
		Robolectric.buildService(LocationSenderService.class).create().get()
				.notificarCambioConfiguracion(new Configuration(), nueva);
		arrancar(shadowOf(app).getNextStartedService());
		assertEquals(600000, alarma(LocationSender.class).getIntervalMs());
		assertEquals(45000, alarma(LocationPoller.class).getIntervalMs());
	}
}
