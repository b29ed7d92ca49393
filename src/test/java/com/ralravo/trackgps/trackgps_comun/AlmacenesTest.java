/*
 * Robolectric tests for the local stores and the configuration logic. They cover LocationDAO and
 * PDIDAO round trips, point-in-polygon checks on a PDI, Parcel round trips, default and stored
 * Configuration, the change detection that ResidentService relies on, and the daily capture
 * window. Each test starts from fresh DAO singletons, and a test that moves the default time zone
 * has it put back afterwards.
 */
package com.ralravo.trackgps.trackgps_comun;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Parcel;

import com.ralravo.trackgps.Pruebas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlmacenesTest {

	private Application app;
	private final TimeZone zona = TimeZone.getDefault();

	@Before
	public void preparar() throws Exception {
		// Without this, a DAO created in an earlier test would keep that test's application
		// context.
		Pruebas.reiniciarSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void restaurar() {
		// ahoraALas changes the JVM-wide default zone; putting back the zone saved at construction
		// keeps later tests unaffected.
		TimeZone.setDefault(zona);
	}

	/**
	 * Only the time, the latitude (27.5 + t), the comments and the id depend on t, so rows can be
	 * told apart after reading back.
	 */
	private static Location posicion(long t) {
		Location l = new Location("gps");
		l.setTime(t);
		l.setLatitude(27.5 + t);
		l.setLongitude(-18.25);
		l.setAltitude(70.25);
		l.setSpeed(3.5f);
		l.setBearing(90f);
		l.setAccuracy(12f);
		Bundle b = new Bundle();
		b.putInt("satellites", 7);
		b.putString("comments", "c" + t);
		b.putString("extra", "e");
		b.putString("id", "m" + t);
		l.setExtras(b);
		CellInfoHelper.fillLocation(l, 214, 7, 12345, 678, -70, 3);
		BatteryHelper.fillLocation(l, 80);
		return l;
	}

	@Test
	public void locationDAOGuardaDevuelveYBorra() {
		LocationDAO dao = LocationDAO.getInstance(app);
		assertNull(dao.getTopNLocations(5));
		for (long t = 1; t <= 3; t++)
			assertTrue(dao.insertLocation(posicion(t)) > 0);
		// The test expects a position whose time is already stored to be refused with -1.
		assertEquals(-1, dao.insertLocation(posicion(2)));

		// Rows are expected newest first: of times 1 to 3 the top two are 3 then 2, and time 3
		// comes back with latitude 27.5 + 3 = 30.5.
		Location[] top = dao.getTopNLocations(2);
		assertEquals(2, top.length);
		assertEquals(2, top[1].getTime());
		Location l = top[0];
		assertEquals(3, l.getTime());
		assertEquals(30.5, l.getLatitude(), 0);
		assertEquals(-18.25, l.getLongitude(), 0);
		assertEquals(70.25, l.getAltitude(), 0);
		assertEquals(3.5f, l.getSpeed(), 0);
		assertEquals(90f, l.getBearing(), 0);
		assertEquals(12f, l.getAccuracy(), 0);
		assertEquals(7, LocationDAO.getLocationSatellites(l));
		assertEquals("c3", LocationDAO.getLocationComments(l));
		assertEquals("e", LocationDAO.getLocationExtra(l));
		assertEquals("m3", LocationDAO.getLocationId(l));
		assertEquals(214, CellInfoHelper.getMCC(l));
		assertEquals(7, CellInfoHelper.getMNC(l));
		assertEquals(12345, CellInfoHelper.getCellID(l));
		assertEquals(678, CellInfoHelper.getLAC(l));
		assertEquals(-70, CellInfoHelper.getRSSI(l));
		assertEquals(3, CellInfoHelper.getCoverage(l));
		assertEquals(80, BatteryHelper.getBattery(l));

		assertEquals(1, dao.deleteLocations(new Location[] {l}));
		top = dao.getTopNLocations(5);
		assertEquals(2, top.length);
		assertEquals(2, top[0].getTime());
		assertEquals(1, top[1].getTime());
		dao.deleteLocations(top);
		assertNull(dao.getTopNLocations(5));
	}

	@Test
	public void posicionMarcaConservaCoordenadasYBateria() {
		// BatteryHelper.getCurrentBattery reads this sticky broadcast: level 30 over scale 60
		// gives 30 * 100 / 60 = 50 percent.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
		LocationDAO dao = LocationDAO.getInstance(app);
		assertTrue(dao.insertLocation(LocationDAO.createCellLocation(app, 500)) > 0);
		Location l = dao.getTopNLocations(1)[0];
		assertEquals(94.5, l.getLatitude(), 0);
		assertEquals(94.5, l.getLongitude(), 0);
		assertEquals(50, BatteryHelper.getBattery(l));
		assertEquals("", LocationDAO.getLocationComments(l));
	}

	private static PDI pdi(long id) {
		PDI p = new PDI();
		p.setId(id);
		p.setName("P" + id);
		p.setGeometry("0,0 0," + id);
		p.setTimestamp(100 + id);
		return p;
	}

	@Test
	public void pdiDAOGuardaBorraYUltimos() {
		PDIDAO dao = PDIDAO.getInstance(app);
		for (long id = 1; id <= 3; id++)
			assertEquals(id, dao.insertPDI(pdi(id)));
		// With a limit of 2 the highest ids come first, 3 then 2.
		PDI[] arr = dao.getAllPDI(2);
		assertEquals(2, arr.length);
		assertEquals(3, arr[0].getId());
		assertEquals("P3", arr[0].getName());
		assertEquals("0,0 0,3", arr[0].getGeometry());
		assertEquals(103, arr[0].getTimestamp());
		assertEquals(2, arr[1].getId());

		assertEquals(1, dao.deletePDIs(new PDI[] {arr[1]}));
		arr = dao.getAllPDI();
		assertEquals(2, arr.length);
		assertEquals(1, arr[1].getId());
		assertEquals(2, dao.deleteAllPDIs());
		assertNull(dao.getAllPDI());

		// Each setLastPDIs call replaces the previous list, and the ids come back in the reverse
		// of the order given.
		assertTrue(dao.setLastPDIs(new long[] {5, 7}));
		assertArrayEquals(new long[] {7, 5}, dao.getLastPDIs());
		assertTrue(dao.setLastPDIs(new long[] {9}));
		assertArrayEquals(new long[] {9}, dao.getLastPDIs());
		assertEquals(1, dao.clearLastPDIs());
		assertNull(dao.getLastPDIs());
	}

	private static boolean dentro(PDI p, double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return p.isPointInside(l);
	}

	@Test
	public void pdiPuntoDentroFueraYEsquinaConcava() {
		// Forma de L: la muesca [5,10]x[0,5] queda fuera
		PDI p = new PDI();
		// The concave corner is the point of this shape: (8, 2) lies inside the outer bounds but
		// in the notch, so a bounding-box check alone would accept it.
		p.setGeometry("0,0 0,10 10,10 10,5 5,5 5,0");
		assertTrue(dentro(p, 2, 2));
		assertFalse(dentro(p, 20, 20));
		assertFalse(dentro(p, 8, 2));
	}

	private static Configuration distinta() {
		Configuration c = new Configuration();
		c.urlTxt = "t";
		c.urlCentral = "c";
		c.urlEnvio = "e";
		c.userId = "u";
		c.modoCaptura = 1;
		c.periodoLecturaPosiciones = 11;
		c.periodoEnvioPosiciones = 22;
		c.umbralGradosRumbo = 1.5f;
		c.umbralVelocidadRumbo = 2.5f;
		c.minimoSatelites = 5;
		c.minimoPrecision = 50;
		c.tipoInicioCaptura = 1;
		c.horaAutoInicio = "0130";
		c.horaAutoFin = "2345";
		c.lunesHabilitado = false;
		c.martesHabilitado = false;
		c.miercolesHabilitado = false;
		c.juevesHabilitado = false;
		c.viernesHabilitado = false;
		c.sabadoHabilitado = true;
		c.domingoHabilitado = true;
		// The leading blank and the trailing ';' test how getDestinatariosSMSSOS splits this list;
		// a test below expects exactly 111 and 222.
		c.SOS_telefonosSMS = " 111, 222;";
		c.SOS_telefonoLlamada = "333";
		c.SOS_textoSMS = "x";
		c.SOS_mails = "a@b.c";
		c.SOS_asuntoMail = "s";
		c.SOS_cuerpoMail = "b";
		return c;
	}

	@Test
	public void parcelDevuelvePDIYConfiguracion() {
		Parcel parcel = Parcel.obtain();
		PDI p = pdi(4);
		p.writeToParcel(parcel, 0);
		Configuration c = distinta();
		c.writeToParcel(parcel, 0);
		// Both objects share one Parcel, so reading them back in write order works only if each
		// reader consumes exactly what its writer wrote.
		parcel.setDataPosition(0);
		PDI q = PDI.CREATOR.createFromParcel(parcel);
		assertEquals(4, q.getId());
		assertEquals("P4", q.getName());
		assertEquals("0,0 0,4", q.getGeometry());
		assertEquals(104, q.getTimestamp());
		assertEquals(c, Configuration.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}

	@Test
	public void configurationDAOPorDefectoYGuardada() {
		ConfigurationDAO dao = ConfigurationDAO.getInstance(app);
		Configuration c = dao.getConfiguration();
		// With nothing stored the DAO is expected to return the defaults, which include a 120 s
		// send period and a 0800 start.
		assertEquals(new Configuration(), c);
		assertEquals(120, c.periodoEnvioPosiciones);
		assertEquals("0800", c.horaAutoInicio);
		assertEquals(0, c.getDestinatariosSMSSOS().length);

		c = distinta();
		assertNotEquals(new Configuration(), c);
		dao.setConfiguration(c);
		assertEquals(c, dao.getConfiguration());
		assertArrayEquals(new String[] {"111", "222"}, dao.getConfiguration().getDestinatariosSMSSOS());
	}

	@Test
	public void hayCambiosSegunLosCamposDeCadaParte() {
		ConfigurationDAO dao = ConfigurationDAO.getInstance(app);
		Configuration a = new Configuration(), b = new Configuration();
		// A null old configuration counts as changed; for capture, a null new one does not.
		assertTrue(dao.hayCambiosEnProductor(null, b));
		assertFalse(dao.hayCambiosEnProductor(a, null));
		assertTrue(dao.hayCambiosEnConsumidor(null, b));
		assertFalse(dao.hayCambiosEnProductor(a, b));

		b.horaAutoInicio = "0900";
		b.sabadoHabilitado = true;
		b.periodoEnvioPosiciones = 5;
		// Window fields and the send period don't count as capture changes while the start type is
		// not automatic, but the send period does count for sending.
		assertFalse(dao.hayCambiosEnProductor(a, b));
		assertTrue(dao.hayCambiosEnConsumidor(a, b));

		a.tipoInicioCaptura = b.tipoInicioCaptura = Configuration.TIPO_INICIOCAPTURA_AUTOMATICO;
		// Once both are automatic, a changed start hour or a changed Saturday flag each counts as
		// a capture change.
		assertTrue(dao.hayCambiosEnProductor(a, b));
		b.horaAutoInicio = a.horaAutoInicio;
		assertTrue(dao.hayCambiosEnProductor(a, b));
		b.sabadoHabilitado = false;
		assertFalse(dao.hayCambiosEnProductor(a, b));

		// The reading period and the capture mode count only for capture, and a changed start type
		// counts for capture too.
		b.periodoLecturaPosiciones = 1;
		b.periodoEnvioPosiciones = a.periodoEnvioPosiciones;
		assertTrue(dao.hayCambiosEnProductor(a, b));
		assertFalse(dao.hayCambiosEnConsumidor(a, b));
		b.periodoLecturaPosiciones = a.periodoLecturaPosiciones;
		b.modoCaptura = 1;
		assertTrue(dao.hayCambiosEnProductor(a, b));
		b.modoCaptura = a.modoCaptura;
		b.tipoInicioCaptura = Configuration.TIPO_INICIOCAPTURA_MANUAL;
		assertTrue(dao.hayCambiosEnProductor(a, b));
	}

	/** Pone la zona horaria por defecto de modo que ahora sean las h:00 locales. */
	private static long ahoraALas(int h) {
		long t = System.currentTimeMillis(), d = 86400000L;
		// This offset makes local time h:00 now, folded into [-12 h, 12 h). At 10:00 UTC with h =
		// 23 the raw difference of 13 h becomes -11 h.
		long off = ((h * 3600000L - t % d) % d + d + d / 2) % d - d / 2;
		TimeZone.setDefault(new SimpleTimeZone((int) off, "P"));
		return t;
	}

	private static Configuration ventana(String ini, String fin) {
		Configuration c = new Configuration();
		c.horaAutoInicio = ini;
		c.horaAutoFin = fin;
		return c;
	}

	@Test
	public void ventanaDeActividadYSiguienteInicio() {
		ConfigurationDAO dao = ConfigurationDAO.getInstance(app);
		long t = ahoraALas(23);
		// A window whose end is before its start is expected to wrap past midnight, so 2200 to
		// 0600 holds at 23:00 and again at 03:00 below; an equal start and end is not active at
		// 23:00.
		assertTrue(dao.estaAhoraActivo(ventana("2200", "0600")));
		assertFalse(dao.estaAhoraActivo(ventana("0800", "0800")));
		// The next start is expected in local time: seen from 23:00, 2200 is 23 h away and 2330
		// half an hour away, and an unparsable hour gives 0. The delta allows one minute.
		assertEquals(t + 23 * 3600000L, dao.obtenerSiguienteFechaInicioUTCActividad(ventana("2200", "")), 60000);
		assertEquals(t + 1800000L, dao.obtenerSiguienteFechaInicioUTCActividad(ventana("2330", "")), 60000);
		assertEquals(0, dao.obtenerSiguienteFechaInicioUTCActividad(ventana("x", "")));

		ahoraALas(3);
		assertTrue(dao.estaAhoraActivo(ventana("2200", "0600")));
		// At 03:00 a window that ends at 0200 has already closed.
		assertFalse(dao.estaAhoraActivo(ventana("2200", "0200")));
	}
}
