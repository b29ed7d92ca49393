/*
 * Tests FileUploader's chunked upload of a 2500-byte file to a local ServidorEmpresa, which writes
 * into carpetaSubidas. The chunks sent are recovered from the "Uploading chunk: " log lines, and
 * the server's copy is compared byte by byte with the source. One test drives
 * FileUtils.procesarFileInChunks directly. Another points the uploader at a plain HttpServer that
 * answers 500 to every request.
 */
package com.ralravo.trackgps.trackgps_comun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ralravo.trackgps.stubs.ServidorEmpresa;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ServidorEmpresa servidor;
	private Application app;
	private File fichero;
	private byte[] datos = new byte[2500];

	@Before
	public void preparar() throws Exception {
		com.ralravo.trackgps.Pruebas.reiniciarSingletons();
		app = RuntimeEnvironment.getApplication();
		servidor = new ServidorEmpresa(0, null, tmp.newFolder("subidas"));
		// Byte i holds i % 251. Since 1000 % 251 = 247, each 1000-byte chunk starts at a different
		// point of the pattern, so a chunk written at the wrong offset shows up as a mismatch.
		for (int i = 0; i < datos.length; i++)
			datos[i] = (byte) (i % 251);
		fichero = tmp.newFile("f.bin");
		Files.write(fichero.toPath(), datos);
	}

	@After
	public void parar() {
		servidor.parar();
	}

	private boolean subir(String url, int trozo) {
		return new FileUploader(app, fichero, url, null).upload(trozo);
	}

	/**
	 * 17 is the length of "Uploading chunk: ", so each entry is the text up to the first ';', such
	 * as "0-999/2500".
	 */
	private static List<String> trozosEnviados() {
		List<String> l = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.startsWith("Uploading chunk: "))
				l.add(item.msg.substring(17, item.msg.indexOf(';')));
		return l;
	}

	/**
	 * 2500 bytes in 1000-byte chunks give the inclusive ranges 0-999, 1000-1999 and 2000-2499.
	 */
	@Test
	public void subeElFicheroEnTresTrozos() throws Exception {
		assertTrue(subir(servidor.getURL() + "/subidas/f.bin", 1000));
		assertEquals(Arrays.asList("0-999/2500", "1000-1999/2500", "2000-2499/2500"), trozosEnviados());
		assertArrayEquals(datos, Files.readAllBytes(new File(servidor.carpetaSubidas, "f.bin").toPath()));
	}

	/**
	 * The server already holds 1000 zero bytes and a total of 2500, so the upload resumes at
	 * offset 1000. The first 1000 bytes staying zero shows they were not sent again.
	 */
	@Test
	public void reanudaDesdeLoQueTieneElServidor() throws Exception {
		File enServidor = new File(servidor.carpetaSubidas, "f.bin");
		Files.write(enServidor.toPath(), new byte[1000]);
		Files.write(new File(servidor.carpetaSubidas, "f.bin.total").toPath(), "2500".getBytes());
		assertTrue(subir(servidor.getURL() + "/subidas/f.bin", 1000));
		assertEquals(Arrays.asList("1000-1999/2500", "2000-2499/2500"), trozosEnviados());
		byte[] esperado = datos.clone();
		Arrays.fill(esperado, 0, 1000, (byte) 0);
		assertArrayEquals(esperado, Files.readAllBytes(enServidor.toPath()));
	}

	/**
	 * A chunk size of 0 throws IllegalArgumentException. Starting at offset 2500, the file length,
	 * no callback runs and the result is true.
	 */
	@Test
	public void sinRedOTrozoCeroNoSeEnviaNada() {
		try {
			subir(servidor.getURL() + "/subidas/f.bin", 0);
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertTrue(FileUtils.procesarFileInChunks(fichero, 2500, 1000, (a, b, c, d) -> {
			throw new AssertionError();
		}));
		// un trozo que falla tras uno aceptado para la subida y no da exito
		List<Long> trozos = new ArrayList<>();
		// Starting at 0, the callback returns true for offset 0 and throws at 1000. Processing
		// then stops and returns false, and offset 2000 is never reached.
		assertFalse(FileUtils.procesarFileInChunks(fichero, 0, 1000, (a, b, c, d) -> {
			trozos.add(a);
			if (a > 0)
				throw new IllegalStateException();
			return true;
		}));
		assertEquals(Arrays.asList(0L, 1000L), trozos);
		// With no active network the upload returns false and the server folder stays empty.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(subir(servidor.getURL() + "/subidas/f.bin", 1000));
		assertEquals(0, servidor.carpetaSubidas.list().length);
	}

	/**
	 * A 500 answer to the first chunk stops the upload: false is returned and only 0-999 is
	 * logged.
	 */
	@Test
	public void unTrozoRechazadoDetieneLaSubida() throws Exception {
		HttpServer rechaza = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rechaza.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		rechaza.start();
		try {
			assertFalse(subir("http://127.0.0.1:" + rechaza.getAddress().getPort() + "/f.bin", 1000));
			assertEquals(Arrays.asList("0-999/2500"), trozosEnviados());
		} finally {
			rechaza.stop(0);
		}
	}
}
