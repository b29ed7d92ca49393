// STAND-IN, not part of the app: the company's server (see the class comment and README).
package com.ralravo.trackgps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * STAND-IN, not part of the app: the company's server, as a small JDK HTTP server on 127.0.0.1.
 * It serves the central URL (/url.txt), the hub URL and company (/central), takes the positions'
 * XML (/Recepcion.asmx/lbsmo_coverage_ex), keeps and prints what arrives, answers res with the
 * configured faultcode and, when the request's cf is 1, dt and sos from its settings file; it
 * takes the SOS mail (/Operaciones.asmx/SendEmail) and resumable uploads (/subidas/NAME).
 * Run: java ServidorEmpresa PORT [SETTINGS] (default stubs/servidor.properties).
 */
public class ServidorEmpresa {

	private static final String[] DT = {"auto", "dh", "hi", "hf", "pa", "pe", "ms", "mp", "mc", "gr", "vr"};
	private static final String[] SOS = {"tlfsms", "tlfllam", "textsms", "emails", "asuntomail", "cuerpomail"};

	public final Properties ajustes = new Properties();
	public final List<Map<String, String>> posiciones = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> correos = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final File carpetaSubidas;
	private final HttpServer server;

	public ServidorEmpresa(int puerto, File ficheroAjustes, File carpetaSubidas) throws IOException {
		if (ficheroAjustes != null) {
			try (InputStream in = new FileInputStream(ficheroAjustes)) {
				ajustes.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		this.carpetaSubidas = carpetaSubidas;
		carpetaSubidas.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.createContext("/url.txt", ex -> responder(ex, 200, getURL() + "/central\n"));
		server.createContext("/central", ex -> responder(ex, 200,
				getURL() + "/Recepcion.asmx/lbsmo_coverage_ex\n" + ajustes.getProperty("empresa", "EMPRESA") + "\n"));
		server.createContext("/Recepcion.asmx/lbsmo_coverage_ex", this::recepcion);
		server.createContext("/Operaciones.asmx/SendEmail", this::correo);
		server.createContext("/subidas/", this::subida);
		server.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void parar() {
		server.stop(0);
	}

	private void recepcion(HttpExchange ex) throws IOException {
		int estado = Integer.parseInt(ajustes.getProperty("estado", "200"));
		if (estado != 200) {
			responder(ex, estado, "error");
			return;
		}
		boolean bPideConfig;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			NodeList pos = doc.getElementsByTagName("pos");
			for (int i = 0; i < pos.getLength(); i++) {
				Map<String, String> p = atributos((Element) pos.item(i));
				posiciones.add(p);
				System.out.println("[servidor] posicion f=" + p.get("f") + " x=" + p.get("x") + " y=" + p.get("y")
						+ " id=" + p.get("id") + " bat=" + p.get("bat") + " celda=" + p.get("mcc") + "-" + p.get("mnc")
						+ "-" + p.get("lac") + "-" + p.get("cellid"));
			}
			NodeList cf = doc.getElementsByTagName("cf");
			bPideConfig = cf.getLength() > 0 && "1".equals(cf.item(0).getTextContent().trim());
		} catch (Exception e) {
			responder(ex, 400, "XML no valido");
			return;
		}
		StringBuilder sb = new StringBuilder("<a><res faultcode=\"")
				.append(escapar(ajustes.getProperty("faultcode", "0"))).append("\">OK</res>");
		if (bPideConfig) {
			System.out.println("[servidor] enviando configuracion");
			sb.append(elemento("dt", DT)).append(elemento("sos", SOS));
		}
		responder(ex, 200, sb.append("</a>").toString());
	}

	private void correo(HttpExchange ex) throws IOException {
		Map<String, String> campos = new LinkedHashMap<String, String>();
		for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int i = par.indexOf('=');
			if (i > 0)
				campos.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
		}
		correos.add(campos);
		System.out.println("[servidor] correo a " + campos.get("sTo") + ": " + campos.get("sSubject") + " / " + campos.get("sBody"));
		responder(ex, 200, "<boolean>true</boolean>");
	}

	/**
	 * Un POST vacio pregunta lo que se tiene ("0-ULTIMO/TOTAL", 404 si nada); un POST con
	 * Content-Range START-END/TOTAL escribe el trozo en su sitio.
	 */
	private void subida(HttpExchange ex) throws IOException {
		File f = new File(carpetaSubidas, new File(ex.getRequestURI().getPath()).getName());
		byte[] datos = ex.getRequestBody().readAllBytes();
		String rango = ex.getRequestHeaders().getFirst("Content-Range");
		synchronized (this) {
			if (rango == null) {
				File total = new File(f.getPath() + ".total");
				if (f.length() == 0 || !total.exists())
					responder(ex, 404, "nada");
				else
					responder(ex, 200, "0-" + (f.length() - 1) + "/" + new String(java.nio.file.Files.readAllBytes(total.toPath())));
				return;
			}
			String[] partes = rango.split("[-/]");
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
				raf.seek(Long.parseLong(partes[0].trim()));
				raf.write(datos);
			}
			java.nio.file.Files.write(new File(f.getPath() + ".total").toPath(), partes[2].trim().getBytes(StandardCharsets.UTF_8));
		}
		System.out.println("[servidor] subida " + f.getName() + " " + rango);
		responder(ex, 200, "OK");
	}

	private String elemento(String nombre, String[] claves) {
		StringBuilder sb = new StringBuilder("<").append(nombre);
		for (String clave : claves) {
			String valor = ajustes.getProperty(nombre + "." + clave);
			if (valor != null)
				sb.append(' ').append(clave).append("=\"").append(escapar(valor)).append('"');
		}
		return sb.append("/>").toString();
	}

	private static Map<String, String> atributos(Element e) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			m.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		return m;
	}

	private static String escapar(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void responder(HttpExchange ex, int estado, String cuerpo) throws IOException {
		byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(estado, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File ajustes = new File(args.length > 1 ? args[1] : "stubs/servidor.properties");
		ServidorEmpresa s = new ServidorEmpresa(puerto, ajustes, new File("target/subidas"));
		System.out.println("[servidor] escuchando en " + s.getURL() + "; urlTxt = " + s.getURL() + "/url.txt");
	}
}
