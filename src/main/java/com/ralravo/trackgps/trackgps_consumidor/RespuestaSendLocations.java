/*
 * Holds the server's reply to a position upload as raw strings: one object per reply section and a
 * list of points of interest, all created up front so a parser can fill them without null checks.
 * isOK looks only at res.faultcode, and toConfiguration turns the dt and sos sections into a
 * Configuration, falling back to Configuration's defaults field by field.
 */
package com.ralravo.trackgps.trackgps_consumidor;

import com.ralravo.trackgps.trackgps_comun.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Respuesta del servidor al envio de posiciones, tal como la rellena XMLStub.parsearXMLRespuesta.
 */
public class RespuestaSendLocations {

	public Res res = new Res();
	public Dt dt = new Dt();
	public Sos sos = new Sos();
	/**
	 * Empty, not null, when the reply carries no points of interest.
	 */
	public List<Pdi> pdis = new ArrayList<Pdi>();

	public static class Res {
		public String commandId;
		public String contextID;
		public String faultactor;
		public String faultcode;
		public String faultresult;
		public String faultstring;
		public String value;
	}

	public static class Dt {
		public String auto;
		public String dh;
		public String gr;
		public String hf;
		public String hi;
		public String mc;
		public String mp;
		public String ms;
		public String pa;
		public String pe;
		public String pm;
		public String vr;
		public String value;
	}

	public static class Sos {
		public String asuntomail;
		public String cuerpomail;
		public String emails;
		public String textsms;
		public String tlfllam;
		public String tlfsms;
		public String value;
	}

	public class Pdi {
		public String id;
		public String nombre;
		public String geo;
	}

	/**
	 * OK cuando res trae faultcode "0".
	 */
	public boolean isOK() {
		// Written as "0".equals so that a missing faultcode reads as not OK instead of throwing.
		return "0".equals(res.faultcode);
	}

	/**
	 * Configuracion que trae la respuesta, sobre los valores por defecto; un valor ausente o mal
	 * formado deja el suyo por defecto. null si la respuesta no trae dt.
	 */
	public Configuration toConfiguration() {
		// dt.value is not among the checked fields; when every one of these is null, the sos
		// section is ignored as well.
		if (dt.auto == null && dt.dh == null && dt.hi == null && dt.hf == null && dt.pa == null
				&& dt.pe == null && dt.ms == null && dt.mp == null && dt.mc == null
				&& dt.gr == null && dt.vr == null && dt.pm == null)
			return null;

		Configuration oConfiguration = new Configuration();
		oConfiguration.tipoInicioCaptura = aEntero(dt.auto, oConfiguration.tipoInicioCaptura);
		// Exactly seven 0/1 characters, Monday first: "1111100" enables Monday to Friday and
		// disables the weekend, while any other length or character keeps all seven defaults.
		if (dt.dh != null && dt.dh.matches("[01]{7}")) {
			oConfiguration.lunesHabilitado = dt.dh.charAt(0) == '1';
			oConfiguration.martesHabilitado = dt.dh.charAt(1) == '1';
			oConfiguration.miercolesHabilitado = dt.dh.charAt(2) == '1';
			oConfiguration.juevesHabilitado = dt.dh.charAt(3) == '1';
			oConfiguration.viernesHabilitado = dt.dh.charAt(4) == '1';
			oConfiguration.sabadoHabilitado = dt.dh.charAt(5) == '1';
			oConfiguration.domingoHabilitado = dt.dh.charAt(6) == '1';
		}
		// Times must be four digits, such as "0830"; "830" is ignored.
		if (dt.hi != null && dt.hi.matches("\\d{4}"))
			oConfiguration.horaAutoInicio = dt.hi;
		if (dt.hf != null && dt.hf.matches("\\d{4}"))
			oConfiguration.horaAutoFin = dt.hf;
		oConfiguration.periodoLecturaPosiciones = aEntero(dt.pa, oConfiguration.periodoLecturaPosiciones);
		oConfiguration.periodoEnvioPosiciones = aEntero(dt.pe, oConfiguration.periodoEnvioPosiciones);
		oConfiguration.minimoSatelites = aEntero(dt.ms, oConfiguration.minimoSatelites);
		oConfiguration.minimoPrecision = aEntero(dt.mp, oConfiguration.minimoPrecision);
		oConfiguration.modoCaptura = aEntero(dt.mc, oConfiguration.modoCaptura);
		oConfiguration.umbralGradosRumbo = aDecimal(dt.gr, oConfiguration.umbralGradosRumbo);
		oConfiguration.umbralVelocidadRumbo = aDecimal(dt.vr, oConfiguration.umbralVelocidadRumbo);

		// Each SOS value replaces the default only when present, even if it is empty.
		if (sos.tlfsms != null)
			oConfiguration.SOS_telefonosSMS = sos.tlfsms;
		if (sos.tlfllam != null)
			oConfiguration.SOS_telefonoLlamada = sos.tlfllam;
		if (sos.textsms != null)
			oConfiguration.SOS_textoSMS = sos.textsms;
		if (sos.emails != null)
			oConfiguration.SOS_mails = sos.emails;
		if (sos.asuntomail != null)
			oConfiguration.SOS_asuntoMail = sos.asuntomail;
		if (sos.cuerpomail != null)
			oConfiguration.SOS_cuerpoMail = sos.cuerpomail;
		return oConfiguration;
	}

	/**
	 * Null input throws inside the try and yields the default, and so does text such as "abc";
	 * surrounding spaces are trimmed, so " 15 " gives 15.
	 */
	private static int aEntero(String sValor, int iDefecto) {
		try {
			return Integer.parseInt(sValor.trim());
		} catch (Exception e) {
			return iDefecto;
		}
	}

	private static float aDecimal(String sValor, float fDefecto) {
		try {
			return Float.parseFloat(sValor.trim());
		} catch (Exception e) {
			return fDefecto;
		}
	}
}
