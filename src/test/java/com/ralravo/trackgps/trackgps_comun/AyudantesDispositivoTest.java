/*
 * Exercises the device helper classes under Robolectric by configuring shadowed Android services
 * and asserting what the helpers return or write into a Location. Each test starts from reset
 * singletons, with the application granted fine location and phone state permissions. Helpers that
 * block while waiting for a system callback run inside CompletableFuture.supplyAsync. The test
 * polls with Pruebas.esperar until the helper has registered, then feeds it a location, signal
 * strength or sensor event. Some tests also check that listeners and helper threads are released
 * afterwards, so nothing carries over into later tests.
 */
package com.ralravo.trackgps.trackgps_comun;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.ralravo.trackgps.Pruebas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AyudantesDispositivoTest {

	private Application app;
	private TelephonyManager tm;
	private ShadowTelephonyManager stm;

	/**
	 * Permissions are granted before any helper runs. stm shadows the same TelephonyManager that
	 * the application returns for TELEPHONY_SERVICE, so the SIM, operator and cell values set in
	 * the tests are the ones read through that service.
	 */
	@Before
	public void preparar() throws Exception {
		Pruebas.reiniciarSingletons();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		stm = shadowOf(tm);
	}

	/**
	 * Publishes a connected mobile NetworkInfo of the given subtype. The coverage asserted below
	 * follows it: at the same RSSI, EDGE gives 2 and UMTS gives 3.
	 */
	private void red(int subtipo) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, subtipo, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ni);
	}

	/**
	 * Compares MCC, MNC, cell id, LAC and coverage against v as one array, so a failure shows
	 * every field at once.
	 */
	private static void todos(int v, CellInfoHelper.CellInfoHolder c) {
		assertArrayEquals(new int[] {v, v, v, v, v},
				new int[] {c.getMcc(), c.getMnc(), c.getCellId(), c.getLac(), c.getCoverage()});
	}

	/**
	 * With no SIM, and again with airplane mode on while the SIM is ready, every cell field comes
	 * back as -1, and fillLocation carries -1 into the stored RSSI and LAC.
	 */
	@Test
	public void cellInfoSinSIMOEnModoAvionYEtiquetasSIM() {
		stm.setSimState(SIM_STATE_ABSENT);
		todos(-1, CellInfoHelper.getCellInfo(app));
		assertEquals("SIM_STATE_ABSENT", CellInfoHelper.getSIMStateAsString(app));
		stm.setSimState(SIM_STATE_READY);
		assertEquals("SIM_STATE_READY", CellInfoHelper.getSIMStateAsString(app));
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		todos(-1, CellInfoHelper.getCellInfo(app));
		Location l = new Location("gps");
		CellInfoHelper.fillLocation(app, l);
		assertEquals(-1, CellInfoHelper.getRSSI(l));
		assertEquals(-1, CellInfoHelper.getLAC(l));

		// The remaining SIM states are paired by index with their expected labels, each prefixed
		// with SIM_STATE_.
		int[] estados = {SIM_STATE_UNKNOWN, SIM_STATE_PIN_REQUIRED, SIM_STATE_PUK_REQUIRED, SIM_STATE_NETWORK_LOCKED};
		String[] nombres = {"UNKNOWN", "PIN_REQUIRED", "PUK_REQUIRED", "NETWORK_LOCKED"};
		for (int i = 0; i < estados.length; i++) {
			stm.setSimState(estados[i]);
			assertEquals("SIM_STATE_" + nombres[i], CellInfoHelper.getSIMStateAsString(app));
		}
	}

	/**
	 * Operator "21407" splits into MCC 214 and MNC 07, read as 7. The GSM cell supplies LAC 678
	 * and cell id 12345.
	 */
	@Test
	public void cellInfoDeCeldaGSMYCobertura() {
		stm.setSimState(SIM_STATE_READY);
		stm.setNetworkOperator("21407");
		GsmCellLocation celda = new GsmCellLocation();
		celda.setLacAndCid(678, 12345);
		stm.setCellLocation(celda);
		stm.setDataState(DATA_CONNECTED);
		CellInfoHelper.setRSSI(-70);
		red(NETWORK_TYPE_EDGE);
		CellInfoHelper.CellInfoHolder c = CellInfoHelper.getCellInfo(app);
		assertEquals(214, c.getMcc());
		assertEquals(7, c.getMnc());
		assertEquals(678, c.getLac());
		assertEquals(12345, c.getCellId());
		assertEquals(2, c.getCoverage());

		// Only the network subtype changes between the two reads, so coverage moves from 2 to 3
		// while RSSI stays at -70.
		red(NETWORK_TYPE_UMTS);
		Location l = new Location("gps");
		CellInfoHelper.fillLocation(app, l);
		assertEquals(214, CellInfoHelper.getMCC(l));
		assertEquals(7, CellInfoHelper.getMNC(l));
		assertEquals(678, CellInfoHelper.getLAC(l));
		assertEquals(12345, CellInfoHelper.getCellID(l));
		assertEquals(-70, CellInfoHelper.getRSSI(l));
		assertEquals(3, CellInfoHelper.getCoverage(l));

		// The network is still UMTS, yet an RSSI of -140 drops coverage to 0.
		CellInfoHelper.setRSSI(-140);
		assertEquals(0, CellInfoHelper.getCellInfo(app).getCoverage());

		// A CDMA cell location carries no GSM cell id, and the helper reports -3 for it.
		stm.setCellLocation(new CdmaCellLocation());
		assertEquals(-3, CellInfoHelper.getCellInfo(app).getCellId());
	}

	/**
	 * The serial falls back from the device id to ANDROID_ID in upper case ("abc1" becomes
	 * "ABC1"), then to "N/A". The phone number falls back from the SIM serial to the subscriber
	 * id, then to "Num desconocido".
	 */
	@Test
	public void deviceInfoSerieYTelefonoConAlternativas() {
		stm.setDeviceId("356938035643809");
		assertEquals("356938035643809", DeviceInfoHelper.getDeviceSerial(app));
		stm.setDeviceId(null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc1");
		assertEquals("ABC1", DeviceInfoHelper.getDeviceSerial(app));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("N/A", DeviceInfoHelper.getDeviceSerial(app));

		stm.setSimSerialNumber("8934");
		stm.setSubscriberId("21407");
		assertEquals("8934", DeviceInfoHelper.getPhoneNumber(app));
		stm.setSimSerialNumber(null);
		assertEquals("21407", DeviceInfoHelper.getPhoneNumber(app));
		stm.setSubscriberId(null);
		assertEquals("Num desconocido", DeviceInfoHelper.getPhoneNumber(app));
	}

	/**
	 * Before any battery broadcast the level is -1. The sticky broadcast with level 45 on scale 90
	 * is read as 45 * 100 / 90 = 50 percent.
	 */
	@Test
	public void bateriaDesdeElAvisoDelSistema() {
		assertEquals(-1, BatteryHelper.getCurrentBattery(app));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 90));
		Location l = new Location("gps");
		BatteryHelper.fillLocation(app, l);
		assertEquals(50, BatteryHelper.getBattery(l));
	}

	private static Location fijo(long t) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(27.9);
		l.setLongitude(-15.4);
		l.setTime(t);
		return l;
	}

	/**
	 * A disabled provider gives null, and so does an enabled one with no fix within 50 ms. With a
	 * last known fix one second old, a third argument of 60000 returns that fix at once. At 500 it
	 * does not, and the call waits for a live update.
	 */
	@Test
	public void gpsUnaPosicion() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		SimpleGPSHelper gps = new SimpleGPSHelper(app);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertNull(gps.getSingleFix(1000, false, 0));

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertNull(gps.getSingleFix(50, false, 0));

		long ahora = System.currentTimeMillis();
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fijo(ahora - 1000));
		assertEquals(ahora - 1000, gps.getSingleFix(1, true, 60000).getTime());

		// getSingleFix blocks, so it runs on another thread. A location is simulated only once an
		// update request is pending, because one sent earlier would reach no listener.
		CompletableFuture<Location> f = CompletableFuture.supplyAsync(() -> gps.getSingleFix(10000, true, 500));
		assertTrue(Pruebas.esperar(() -> {
			if (!shadowOf(lm).getLocationUpdatePendingIntents().isEmpty())
				shadowOf(lm).simulateLocation(fijo(ahora + 5));
			return f.isDone();
		}, 5000));
		assertEquals(ahora + 5, f.get().getTime());
		// Once the fix is delivered, the helper must have removed its update request.
		assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
	}

	/** Robolectric no lleva los proveedores de prueba: se pasan a los suyos. */
	@Implements(LocationManager.class)
	public static class SombraProveedorPrueba extends ShadowLocationManager {
		@Implementation
		protected void setTestProviderEnabled(String p, boolean b) {
			setProviderEnabled(p, b);
		}

		@Implementation
		protected void setTestProviderLocation(String p, Location l) {
			simulateLocation(p, l);
		}
	}

	/**
	 * Runs with SombraProveedorPrueba, which routes test-provider calls to the shadow's provider
	 * state. Every position received must lie within 0.25 degrees of latitude 27.75 and longitude
	 * -18.
	 */
	@Test
	@Config(shadows = SombraProveedorPrueba.class)
	public void mockLocationManagerDaPosicionesCercaDeLaBase() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		List<Location> recibidas = Collections.synchronizedList(new ArrayList<>());
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, recibidas::add, Looper.getMainLooper());
		// Takes a snapshot of live threads, so the cleanup below stops only threads started after
		// this point.
		Set<Thread> antes = Thread.getAllStackTraces().keySet();
		MockLocationManager.enable(app);
		try {
			// Requiring more than one position shows that enable keeps emitting rather than
			// sending a single fix.
			assertTrue(Pruebas.esperar(() -> recibidas.size() > 1, 5000));
			for (Location l : recibidas.toArray(new Location[0])) {
				assertEquals(27.75, l.getLatitude(), 0.25);
				assertEquals(-18, l.getLongitude(), 0.25);
			}
		} finally {
			// enable() starts a thread that never ends; on Robolectric's clock its sleep does not
			// wait, so it would spin through the later tests.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!antes.contains(t) && t.getName().startsWith("Thread-"))
					t.stop();
		}
	}

	/** Tras cada lectura, o sin ella, el listener deja de escuchar y su hilo termina. */
	private boolean senalLibre(Set<Thread> antes) {
		// ForkJoinPool workers are ignored because supplyAsync leaves them alive. Any other new
		// live thread, or telephony flags other than LISTEN_NONE, means the listener has not
		// finished.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!antes.contains(t) && t.isAlive() && !t.getName().startsWith("ForkJoinPool"))
				return false;
		return stm.getEventFlags() == PhoneStateListener.LISTEN_NONE;
	}

	/**
	 * With a 100 ms wait and no signal report, the listener returns -255. In the second case a GSM
	 * RSSI of -73 dBm yields 20, which equals (-73 + 113) / 2.
	 */
	@Test
	public void senalGSMOPorDefecto() throws Exception {
		Set<Thread> antes = Thread.getAllStackTraces().keySet();
		assertEquals(-255, new SignalStrengthPhoneStateListener(tm, 100).getCurrentRSSI());
		assertTrue(Pruebas.esperar(() -> senalLibre(antes), 5000));

		CompletableFuture<Integer> f = CompletableFuture.supplyAsync(
				() -> new SignalStrengthPhoneStateListener(tm, 5000).getCurrentRSSI());
		// The signal strength is pushed only after the listener is registered for
		// LISTEN_SIGNAL_STRENGTHS, because an earlier one would not reach it.
		assertTrue(Pruebas.esperar(() -> stm.getEventFlags() == PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, 5000));
		stm.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build());
		assertEquals(20, (int) f.get(6, TimeUnit.SECONDS));
		assertTrue(Pruebas.esperar(() -> senalLibre(antes), 5000));
	}

	/**
	 * getMagneticField blocks until a sensor event arrives, so it runs asynchronously. The future
	 * must still be pending once a listener is registered, must complete after one event, and must
	 * leave no listener behind.
	 */
	@Test
	public void campoMagneticoVuelveConLaLectura() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(s);
		CompletableFuture<Float> f = CompletableFuture.supplyAsync(() -> SensorHelper.getMagneticField(app));
		assertTrue(Pruebas.esperar(() -> !shadowOf(sm).getListeners().isEmpty(), 5000));
		assertFalse(f.isDone());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {42f, 0, 0}).build());
		assertEquals(0.0f, f.get(5, TimeUnit.SECONDS), 0);
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	/**
	 * isServiceRunning matches the given class name against the running services' components.
	 * amIASystemApp turns true once FLAG_UPDATED_SYSTEM_APP is set on the package's application
	 * info.
	 */
	@Test
	public void servicioEnMarchaYAppDeSistema() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, "a.b.Servicio");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
		assertTrue(ServiceHelper.isServiceRunning(app, "a.b.Servicio"));
		assertFalse(ServiceHelper.isServiceRunning(app, "a.b.Otro"));

		assertFalse(ServiceHelper.amIASystemApp(app));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		assertTrue(ServiceHelper.amIASystemApp(app));
	}

	/**
	 * The broadcast from notifyReceiver reaches the receiver only after the main looper is idled.
	 * isMyIntent accepts that intent but not one with another action. After unregisterReceiver, a
	 * further notification leaves the count at 1.
	 */
	@Test
	public void avisoDeActualizarLaInterfaz() {
		List<Intent> recibidos = new ArrayList<>();
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				recibidos.add(i);
			}
		};
		assertTrue(UpdateUIHelper.registerReceiver(app, r));
		assertTrue(UpdateUIHelper.notifyReceiver(app));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, recibidos.size());
		assertTrue(UpdateUIHelper.isMyIntent(recibidos.get(0)));
		assertFalse(UpdateUIHelper.isMyIntent(new Intent("otro")));

		assertTrue(UpdateUIHelper.unregisterReceiver(app, r));
		UpdateUIHelper.notifyReceiver(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, recibidos.size());
	}
}
