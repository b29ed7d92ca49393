/*
 * Tests XMLStub in both directions. In one, a server response is parsed into
 * RespuestaSendLocations and turned into a Configuration. In the other, the XML that sends
 * locations is built and read back with a DOM parser. Response attributes map onto Configuration
 * fields, and attributes that are absent or not numeric leave the defaults in place.
 */
package com.ralravo.trackgps.trackgps_consumidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.os.Bundle;

import com.ralravo.trackgps.Pruebas;
import com.ralravo.trackgps.trackgps_comun.BatteryHelper;
import com.ralravo.trackgps.trackgps_comun.Configuration;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XMLStubTest {

	private Application app;

	@Before
	public void preparar() throws Exception {
		Pruebas.reiniciarSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void respuestaConDtSosYPdisDaSuConfiguracion() {
		// The response carries res, dt, sos and two pdi elements, and a faultcode of 0 makes it
		// OK.
		RespuestaSendLocations r = XMLStub.parsearXMLRespuesta(app, new StringReader("<a><res faultcode=\"0\">OK</res>"
				+ "<dt auto=\"1\" dh=\"0110011\" hi=\"0730\" hf=\"1830\" pa=\"15\" pe=\"9x\" ms=\"4\" mp=\"50\" mc=\"1\" gr=\"12.5\" vr=\"3\">config</dt>"
				+ "<sos tlfsms=\"600111222;600333444\" tlfllam=\"600555666\" emails=\"a@b.es\">avisos</sos>"
				+ "<pdi id=\"1\" nombre=\"Sede\" geo=\"40,-3\"/><pdi id=\"2\" nombre=\"Nave\" geo=\"41,-4\"/></a>"));
		assertTrue(r.isOK());
		assertEquals("OK", r.res.value);
		assertEquals("config avisos", r.dt.value + " " + r.sos.value);
		assertEquals(2, r.pdis.size());
		assertEquals("2 Nave 41,-4", r.pdis.get(1).id + " " + r.pdis.get(1).nombre + " " + r.pdis.get(1).geo);

		Configuration c = r.toConfiguration();
		// auto="1" selects automatic start. dh lists Monday to Sunday, so "0110011" enables
		// Tuesday, Wednesday, Saturday and Sunday.
		assertEquals(Configuration.TIPO_INICIOCAPTURA_AUTOMATICO, c.tipoInicioCaptura);
		assertArrayEquals(new boolean[] {false, true, true, false, false, true, true}, new boolean[] {c.lunesHabilitado,
				c.martesHabilitado, c.miercolesHabilitado, c.juevesHabilitado, c.viernesHabilitado, c.sabadoHabilitado, c.domingoHabilitado});
		assertEquals("0730 1830", c.horaAutoInicio + " " + c.horaAutoFin);
		// pe="9x" is not a number, so the send period keeps its default, while pa, ms, mp and mc
		// map to 15, 4, 50 and 1.
		assertEquals(Configuration.DEFAULT_PERIODOENVIOPOSICIONES, c.periodoEnvioPosiciones);
		assertEquals(Arrays.asList(15, 4, 50, 1), Arrays.asList(c.periodoLecturaPosiciones, c.minimoSatelites, c.minimoPrecision, c.modoCaptura));
		assertEquals(12.5f, c.umbralGradosRumbo, 0);
		assertEquals(3f, c.umbralVelocidadRumbo, 0);
		assertEquals("600111222;600333444 600555666 a@b.es", c.SOS_telefonosSMS + " " + c.SOS_telefonoLlamada + " " + c.SOS_mails);
		// sos gives no SMS text, so the default text is kept.
		assertEquals(Configuration.DEFAULT_SOS_TEXTO_SMS, c.SOS_textoSMS);

		// faultcode 3 makes the response not OK, and toConfiguration then returns null.
		r = XMLStub.parsearXMLRespuesta(app, new StringReader("<a><res faultcode=\"3\">KO</res></a>"));
		assertFalse(r.isOK());
		assertNull(r.toConfiguration());
	}

	@Test
	public void envioDeUnaPosicionYUnaMarcaComoLoLeeElServidor() throws Exception {
		// The first location carries satellites, id and comments extras plus a battery of 80. The
		// second, a mark at latitude 93 with no extras, shows the values written when those are
		// missing.
		Location l = new Location("gps");
		l.setLatitude(40.4168);
		l.setLongitude(-3.7038);
		l.setTime(1700000000000L);
		Bundle b = new Bundle();
		b.putInt("satellites", 7);
		b.putString("id", "P9");
		b.putString("comments", "hola");
		l.setExtras(b);
		BatteryHelper.fillLocation(l, 80);
		Location marca = new Location("gps");
		marca.setLatitude(93);
		marca.setTime(1700000060000L);
		List<String> tiempos = new ArrayList<String>();

		// Passing true is written as cf "1". tiempos receives each location's time in
		// milliseconds, in array order.
		byte[] xml = XMLStub.construyeXMLEnvio(app, true, new Location[] {l, marca}, tiempos).toByteArray();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		Element pos = (Element) doc.getElementsByTagName("pos").item(0);
		// Coordinates have six decimals, f is the time as date and time with a T separator, and
		// the id extra fills both id and i.
		assertEquals("40.416800 -3.703800 2023-11-14T22:13:20 7 P9 P9 hola 80", pos.getAttribute("x") + " " + pos.getAttribute("y") + " "
				+ pos.getAttribute("f") + " " + pos.getAttribute("s") + " " + pos.getAttribute("id") + " " + pos.getAttribute("i") + " "
				+ pos.getAttribute("c") + " " + pos.getAttribute("bat"));
		pos = (Element) doc.getElementsByTagName("pos").item(1);
		// Without extras, s is 0 and cellid is -1.
		assertEquals("93.000000 0 LocatorTrackIT-0 -1", pos.getAttribute("x") + " " + pos.getAttribute("s") + " " + pos.getAttribute("id") + " " + pos.getAttribute("cellid"));
		assertEquals("1", doc.getElementsByTagName("cf").item(0).getTextContent());
		assertEquals(Configuration.DEFAULT_USERID, ((Element) doc.getElementsByTagName("can").item(0)).getAttribute("u"));
		assertEquals(Arrays.asList("1700000000000", "1700000060000"), tiempos);
	}
}
