/*
 * Tests AbstractHttpConnectionManager against a JDK HttpServer on a loopback port chosen at start.
 * The handler records each request as method, Pin header and body, and replies "hola" with status
 * 200, or 404 for path /no. The client is an anonymous subclass with no default params and no
 * logging, so every call depends on the params built by params(). The tests cover GET, PUT and
 * DELETE, a wrong method, a 404 and an unreachable port.
 */
package es.telsaro.android.lib.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import es.telsaro.android.lib.common.http.HttpConnectionParams.RequestMethod;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractHttpConnectionManagerTest {

	private HttpServer server;
	/**
	 * Vector because the handler adds from the server's thread while the test thread reads.
	 */
	private final List<String> peticiones = new Vector<String>();
	private String url;

	/**
	 * Default params are null and logging is off, so each call relies only on the explicit params
	 * passed in.
	 */
	private final AbstractHttpConnectionManager cliente = new AbstractHttpConnectionManager() {
		protected HttpConnectionParams getDefaultParamsGet() { return null; }
		protected HttpConnectionParams getDefaultParamsPost() { return null; }
		protected HttpConnectionParams getDefaultParamsPut() { return null; }
		protected HttpConnectionParams getDefaultParamsDelete() { return null; }
		protected boolean isLogEnabled() { return false; }
		protected void err(String tag, String message) { }
		protected void log(String tag, String message) { }
	};

	@Before
	public void arrancar() throws Exception {
		com.ralravo.trackgps.Pruebas.reiniciarSingletons();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			peticiones.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Pin") + " "
					+ new String(ex.getRequestBody().readAllBytes()));
			byte[] b = "hola".getBytes();
			// Any path equal to "/no" gets 404; all others get 200, both with the "hola" body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/no") ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void parar() {
		server.stop(0);
	}

	private static HttpConnectionParams params(RequestMethod metodo) {
		return new HttpConnectionParams.HttpConnectionParamsBuilder().setRequestMethod(metodo)
				.setHeader("Pin", "P1").build();
	}

	@Test
	public void getPutYDeleteLleganConSuMetodoYCabeceras() {
		HttpResponse r = cliente.get(url + "/a", params(RequestMethod.GET));
		assertEquals(200, r.getResponseCode());
		assertArrayEquals("hola".getBytes(), r.getData());
		assertEquals(200, cliente.put(url + "/a", "datos".getBytes(), params(RequestMethod.PUT)).getResponseCode());
		assertEquals(200, cliente.delete(url + "/a", params(RequestMethod.DELETE)).getResponseCode());
		// GET and DELETE send no body, so their entries end with a trailing space after "P1".
		assertEquals("[GET P1 , PUT P1 datos, DELETE P1 ]", peticiones.toString());
	}

	@Test
	public void erroresPostPorGet404YUrlInalcanzable() throws Exception {
		try {
			// Params whose method is POST passed to get() throw IllegalArgumentException before
			// any request is made, as the single recorded request below confirms.
			cliente.get(url, params(RequestMethod.POST));
			fail();
		} catch (IllegalArgumentException e) {
		}
		HttpResponse r = cliente.get(url + "/no", params(RequestMethod.GET));
		assertEquals(404, r.getResponseCode());
		// On 404 the client returns no data even though the server sent "hola".
		assertNull(r.getData());
		assertEquals(1, peticiones.size());

		// Binding then closing a socket yields a port with nothing listening, so the connection is
		// refused.
		ServerSocket libre = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int puerto = libre.getLocalPort();
		libre.close();
		r = cliente.get("http://127.0.0.1:" + puerto + "/", params(RequestMethod.GET));
		// A failed connection is reported as code -1 with the exception text as message, not
		// thrown.
		assertEquals(-1, r.getResponseCode());
		assertTrue(r.getResponseMessage(), r.getResponseMessage().startsWith("java.net.ConnectException"));
		assertNull(r.getData());
	}
}
