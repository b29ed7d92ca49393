/*
 * Tests the SOS flow under Robolectric. A SIM, a GSM cell and a local ServidorEmpresa stub stand
 * in for the phone and the mail endpoint. lanzarSOS runs SOSService to completion, and Estados
 * records every progress broadcast as a line of text. SmsEnviados records each SMS sent, and the
 * stub records each mail. posiciones then runs the cell and GPS location services the SOS started,
 * in that order, and reads back the stored fixes. Each test compares the progress sequence, the
 * SMS list, the mails, any call activity and the stored positions against the configured SOS
 * settings.
 */
package com.ralravo.trackgps.trackgps_services;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ralravo.trackgps.Pruebas;
import com.ralravo.trackgps.stubs.ServidorEmpresa;
import com.ralravo.trackgps.trackgps_comun.BatteryHelper;
import com.ralravo.trackgps.trackgps_comun.CellInfoHelper;
import com.ralravo.trackgps.trackgps_comun.CommonExtras;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SosTest.SmsEnviados.class)
public class SosTest {

	/** ShadowSmsManager solo guarda el ultimo SMS; aqui cada uno, con sus partes separadas por '|'. */
	@Implements(SmsManager.class)
	public static class SmsEnviados extends ShadowSmsManager {
		/**
		 * Static so the shadow instance and the test share one list; preparar clears it before
		 * each test.
		 */
		static final List<String> sms = new ArrayList<String>();

		@Implementation
		protected void sendMultipartTextMessage(String a, String sc, ArrayList<String> partes,
				ArrayList<PendingIntent> p, ArrayList<PendingIntent> e) {
			// Stored as destination, a colon, then the parts joined by '|', e.g.
			// "111:part1|part2"; single-part messages have no '|'.
			sms.add(a + ":" + String.join("|", partes));
		}

		/** Robolectric no trae el servicio de SMS: una suscripcion, para que divideMessage trocee. */
		@Implementation
		protected int getSubscriptionId() {
			return 1;
		}
	}

	/**
	 * Registered on the local SOS response action; each callback appends one line, so tests can
	 * compare the whole event sequence in order.
	 */
	static class Estados extends SOSAbstractReceiver {
		final List<String> l = new ArrayList<String>();

		Estados(Context c) {
			super(c);
		}

		public void onSOSStarted(String m) {
			l.add("inicio " + m);
		}

		public void onSOSProgress(int p, String m) {
			l.add(p + " " + m);
		}

		public void onSOSFinished(String m) {
			l.add("fin " + m);
		}

		public void onSOSError(String m) {
			l.add("error " + m);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private ServidorEmpresa servidor;
	private Estados estados;
	private ShadowTelephonyManager tm;

	@Before
	public void preparar() throws Exception {
		Pruebas.reiniciarSingletons();
		SmsEnviados.sms.clear();
		// SmsManager.getDefault() is made once a sandbox, with the shadow then in force: give it this one.
		ReflectionHelpers.setField(SmsManager.getDefault(), "__robo_data__", new SmsEnviados());
		app = RuntimeEnvironment.getApplication();
		servidor = new ServidorEmpresa(0, null, tmp.getRoot());
		estados = new Estados(app);
		LocalBroadcastManager.getInstance(app).registerReceiver(estados,
				new IntentFilter(CommonExtras.SOSService.EXTRA_RESPONSE_ACTION));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		// Operator "21407" yields MCC 214 and MNC 7, which with LAC 28 and CID 1234 give the cell
		// text "214-7-28-1234" expected in SMS and mail.
		tm.setNetworkOperator("21407");
		GsmCellLocation celda = new GsmCellLocation();
		celda.setLacAndCid(28, 1234);
		tm.setCellLocation(celda);
	}

	@After
	public void parar() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(estados);
		servidor.parar();
	}

	private void configurar(String sms, String mails, String llamada, String cuerpo) {
		ConfigurationDAO dao = ConfigurationDAO.getInstance(app);
		Configuration c = dao.getConfiguration();
		c.SOS_telefonosSMS = sms;
		c.SOS_textoSMS = "SOS %ID% en %CELL%";
		c.SOS_mails = mails;
		c.SOS_telefonoLlamada = llamada;
		c.SOS_cuerpoMail = cuerpo;
		c.urlEnvio = servidor.getURL() + "/Recepcion.asmx/lbsmo_coverage_ex";
		dao.setConfiguration(c);
	}

	/** Como Android: arranca SOSService, espera a que se pare solo y lo destruye. */
	private void lanzarSOS() throws Exception {
		ServiceController<SOSService> sos = Robolectric.buildService(SOSService.class,
				new Intent(app, SOSService.class).putExtra("req", 1)).create().startCommand(0, 1);
		assertTrue(Pruebas.esperar(() -> shadowOf(sos.get()).isStoppedBySelf(), 30000));
		shadowOf(Looper.getMainLooper()).idle();
		sos.destroy();
	}

	/**
	 * Expects at least five values, one per step in the order cell, GPS, SMS, mail, call; fewer
	 * throw ArrayIndexOutOfBoundsException. esperados(5, 10, 15, 25, 50) yields the start line, "5
	 * " plus the cell text and so on to "50 " plus the call text, then the finish line.
	 */
	private List<String> esperados(int... progresos) {
		int[] textos = {R.string.sos_pos_celda, R.string.sos_pos_gps, R.string.sos_env_sms,
				R.string.sos_env_mail, R.string.sos_llamada};
		List<String> l = new ArrayList<String>();
		l.add("inicio " + app.getString(R.string.sos_iniciado));
		for (int i = 0; i < textos.length; i++)
			l.add(progresos[i] + " " + app.getString(textos[i]));
		l.add("fin " + app.getString(R.string.sos_terminado));
		return l;
	}

	/** Arranca los servicios de posicion que pidio el SOS y espera a que terminen. */
	private Location[] posiciones(String comentario) throws Exception {
		List<ServiceController<?>> servicios = new ArrayList<ServiceController<?>>();
		// SOS starts the cell service before the GPS one; each started intent is checked against
		// this order and gets the comment as the m_com extra.
		for (Class<? extends LocatedMessageProcessorService> c : Arrays.asList(
				CellMessageProcessorService.class, GPSMessageProcessorService.class)) {
			Intent i = shadowOf(app).getNextStartedService();
			assertEquals(c.getName(), i.getComponent().getClassName());
			servicios.add(Robolectric.buildService(c, i.putExtra("m_com", comentario)).create().startCommand(0, 1));
		}
		for (ServiceController<?> s : servicios)
			assertTrue(Pruebas.esperar(() -> shadowOf(s.get()).isStoppedBySelf(), 10000));
		// Both services must have stopped before reading, so both fixes are stored; returns at
		// most five locations.
		return LocationDAO.getInstance(app).getTopNLocations(5);
	}

	@Test
	public void sosEnviaSmsCorreoLlamadaYPosiciones() throws Exception {
		// "111, 222;" is split into two numbers, 111 and 222, as the SMS list below shows; the
		// empty mail body selects the default body checked at the end.
		configurar("111, 222;", "jefe@empresa.example", "600", "");
		lanzarSOS();

		assertEquals(esperados(5, 10, 15, 25, 50), estados.l);
		// A successful SOS leaves no notification behind.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
		Intent llamada = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:600", llamada.getDataString());

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS fix and battery level are set only now, after SOS finished, because they are
		// read when the location services run in posiciones.
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
		Location fix = new Location(GPS_PROVIDER);
		fix.setLatitude(40.4);
		fix.setTime(System.currentTimeMillis() - 1000);
		shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Location[] l = posiciones("nota");
		assertEquals(2, l.length);
		// l[0] is the cell fix and l[1] the GPS fix; both carry the same "SOS-" id, and only the
		// GPS fix has the given comment and the 40/100 battery level.
		String id = LocationDAO.getLocationId(l[0]);
		assertTrue(id, id.startsWith("SOS-"));
		assertEquals(94.5, l[0].getLatitude(), 0);
		assertEquals(1234, CellInfoHelper.getCellID(l[0]));
		assertEquals(id, LocationDAO.getLocationId(l[1]));
		assertEquals("nota", LocationDAO.getLocationComments(l[1]));
		assertEquals(40.4, l[1].getLatitude(), 1e-9);
		assertEquals(28, CellInfoHelper.getLAC(l[1]));
		assertEquals(40, BatteryHelper.getBattery(l[1]));

		// The %ID% placeholder takes the id without its "SOS-" prefix, hence substring(4).
		String texto = "SOS " + id.substring(4) + " en 214-7-28-1234";
		assertEquals(Arrays.asList("111:" + texto, "222:" + texto), SmsEnviados.sms);
		assertEquals(1, servidor.correos.size());
		Map<String, String> correo = servidor.correos.get(0);
		assertEquals("jefe@empresa.example", correo.get("sTo"));
		assertEquals("TrackGPS SOS from TRACKIT", correo.get("sSubject"));
		// With an empty configured body, the mail uses this fixed "SOS ID: ...; CELL: ..." form.
		assertEquals("SOS ID: " + id.substring(4) + "; CELL: 214-7-28-1234", correo.get("sBody"));
	}

	@Test
	public void sosConTextoLargoEnviaElSmsEnPartes() throws Exception {
		configurar("111", "", "", "");
		Configuration c = ConfigurationDAO.getInstance(app).getConfiguration();
		c.SOS_textoSMS = "a".repeat(170);
		ConfigurationDAO.getInstance(app).setConfiguration(c);
		lanzarSOS();
		// A 170-character text is split into 153 characters plus 17, the segment size for
		// concatenated GSM-7 messages, and sent as one multipart SMS.
		assertEquals(Arrays.asList("111:" + c.SOS_textoSMS.substring(0, 153) + "|" + c.SOS_textoSMS.substring(153)), SmsEnviados.sms);
	}

	@Test
	public void sosSinConfiguracionSoloDaError() throws Exception {
		configurar("", "", "", "");
		lanzarSOS();
		// With no phone, mail or call configured, SOS only reports disabled by broadcast and
		// toast, starting no location service and sending nothing.
		assertEquals(Arrays.asList("error " + app.getString(R.string.sos_deshabilitado)), estados.l);
		assertEquals(app.getString(R.string.sos_deshabilitado), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(SmsEnviados.sms.isEmpty() && servidor.correos.isEmpty());
	}

	@Test
	public void sosSinSimEnviaSoloCorreoYPosicionPorCelda() throws Exception {
		tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		configurar("111", "a@empresa.example; b@empresa.example", "600", "Celda %CELL%");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(GPS_PROVIDER, false);
		lanzarSOS();

		// Without a SIM the SMS step adds no progress (15 stays 15), no call is started, and mail
		// still goes out.
		assertEquals(esperados(5, 10, 15, 15, 40), estados.l);
		assertTrue(SmsEnviados.sms.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		// "a@...; b@..." yields one mail per address, so two mails arrive, the second to b.
		assertEquals(2, servidor.correos.size());
		assertEquals("b@empresa.example", servidor.correos.get(1).get("sTo"));
		// Without a SIM every cell field is -1, so "Celda %CELL%" becomes "Celda -1--1--1--1".
		assertEquals("Celda -1--1--1--1", servidor.correos.get(1).get("sBody"));

		Location[] l = posiciones("");
		// GPS was disabled, so only the cell fix is stored, and its MCC is -1.
		assertEquals(1, l.length);
		assertEquals(94.5, l[0].getLatitude(), 0);
		assertEquals(-1, CellInfoHelper.getMCC(l[0]));
	}
}
