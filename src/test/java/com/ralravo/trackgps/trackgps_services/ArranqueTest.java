package com.ralravo.trackgps.trackgps_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	@Test
	public void bootArrancaResidentServiceYNotificacion() throws Exception {
		com.ralravo.trackgps.Pruebas.reiniciarSingletons();
		Application app = RuntimeEnvironment.getApplication();
		new ResidentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent residente = shadowOf(app).getNextStartedService();
		assertEquals(ResidentService.class.getName(), residente.getComponent().getClassName());

		ResidentService servicio = Robolectric.buildService(ResidentService.class, residente).create().startCommand(0, 1).get();
		Intent fg = shadowOf(app).getNextStartedService();
		assertEquals(ForegroundService.class.getName(), fg.getComponent().getClassName());
		ForegroundService foreground = Robolectric.buildService(ForegroundService.class, fg).create().startCommand(0, 1).get();
		Notification n = shadowOf(foreground).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals(app.getString(R.string.texto_notif_fg), n.extras.getString(Notification.EXTRA_TITLE));
	}
}
