/*
 * Talks to the server over HTTP, taking every URL from the stored Configuration: urlTxt yields the
 * central URL, urlCentral yields the sending URL plus a company line, and urlEnvio receives the
 * XML of positions built by XMLStub, whose reply XMLStub parses. The two GET calls share get(),
 * which sends the phone number and the device serial as headers. A non-200 status, a missing or
 * empty body, or any exception ends as null.
 */
package com.ralravo.trackgps.trackgps_consumidor;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;
import com.ralravo.trackgps.trackgps_comun.DeviceInfoHelper;
import com.ralravo.trackgps.trackgps_comun.SOSController;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import es.telsaro.android.lib.common.http.HttpConnectionParams;
import es.telsaro.android.lib.common.http.HttpResponse;

/**
 * Llamadas al servidor de la empresa. Cada una devuelve null cuando el intercambio falla.
 */
public class HTTPStub {

	/**
	 * Ninety seconds, used for both the GET and the POST requests.
	 */
	private static final int TIMEOUT = 90 * 1000;

	/**
	 * Primera linea del fichero urlTxt: la URL central.
	 */
	public static String getCentralURL(Context context) {
		Configuration oConfiguration = ConfigurationDAO.getInstance(context).getConfiguration();
		String[] arrLineas = get(oConfiguration.urlTxt, context);
		return arrLineas == null ? null : arrLineas[0];
	}

	/**
	 * La URL central responde la URL de envio en su primera linea y la empresa en la segunda,
	 * que se anade a sbEmpresa.
	 */
	public static String getGPSHubURL(Context context, StringBuilder sbEmpresa) {
		Configuration oConfiguration = ConfigurationDAO.getInstance(context).getConfiguration();
		String[] arrLineas = get(oConfiguration.urlCentral, context);
		if (arrLineas == null)
			return null;
		// A reply with only one line leaves sbEmpresa unchanged.
		if (arrLineas.length > 1)
			sbEmpresa.append(arrLineas[1].trim());
		return arrLineas[0];
	}

	public static RespuestaSendLocations sendLocations(Context context, Location[] arrLocations, boolean bPideConfig) {
		try {
			Configuration oConfiguration = ConfigurationDAO.getInstance(context).getConfiguration();
			ByteArrayOutputStream oXML = XMLStub.construyeXMLEnvio(context, bPideConfig, arrLocations, null);
			// With no XML to send, no request is made.
			if (oXML == null)
				return null;
			HttpConnectionParams oParams = new HttpConnectionParams.HttpConnectionParamsBuilder()
					.setTimeout(TIMEOUT)
					.setRequestMethod(HttpConnectionParams.RequestMethod.POST)
					.setHeader("Content-Type", "text/xml; charset=utf-8")
					.build();
			HttpResponse oResponse = new SOSController.ConnectionManager().post(oConfiguration.urlEnvio, oXML.toByteArray(), oParams);
			// Only a 200 that has a body is parsed, and the body is decoded as UTF-8.
			if (oResponse.getResponseCode() != HttpURLConnection.HTTP_OK || oResponse.getData() == null)
				return null;
			return XMLStub.parsearXMLRespuesta(context, new StringReader(new String(oResponse.getData(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			Log.e("TGPS", "HTTPStub sendLocations: " + e.getMessage());
			return null;
		}
	}

	private static HttpConnectionParams paramsGet(Context context) {
		return new HttpConnectionParams.HttpConnectionParamsBuilder()
				.setTimeout(TIMEOUT)
				.setRequestMethod(HttpConnectionParams.RequestMethod.GET)
				.setHeader("Telefono", DeviceInfoHelper.getPhoneNumber(context))
				.setHeader("Pin", DeviceInfoHelper.getDeviceSerial(context))
				.build();
	}

	/**
	 * Lineas no vacias del cuerpo de un GET con 200, o null.
	 */
	private static String[] get(String sURL, Context context) {
		try {
			HttpResponse oResponse = new SOSController.ConnectionManager().get(sURL, paramsGet(context));
			if (oResponse.getResponseCode() != HttpURLConnection.HTTP_OK || oResponse.getData() == null)
				return null;
			String sCuerpo = new String(oResponse.getData(), StandardCharsets.UTF_8).trim();
			// Trimming first and then splitting on a newline together with the whitespace around
			// it drops blank lines, so a body of a, an empty line and b gives just a and b. An
			// empty body gives null rather than an empty array, which lets callers read element 0
			// without checking the length.
			return sCuerpo.length() == 0 ? null : sCuerpo.split("\\s*\\r?\\n\\s*");
		} catch (Exception e) {
			Log.e("TGPS", "HTTPStub " + sURL + ": " + e.getMessage());
			return null;
		}
	}
}
