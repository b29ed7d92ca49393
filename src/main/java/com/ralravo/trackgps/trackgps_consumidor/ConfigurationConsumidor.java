package com.ralravo.trackgps.trackgps_consumidor;

/**
 * Contador de ciclos del envio: cada cuantos ciclos se piden las URLs y la configuracion.
 */
public class ConfigurationConsumidor {

	public static final int CICLOS_SOLICITAR_URLS = 30;
	public static final int CICLOS_SOLICITAR_CONFIGURACION = 10;

	public int ciclos = 0;
	public int ultCicloConfig = 0;

	/**
	 * En el primer ciclo y despues cada CICLOS_SOLICITAR_URLS.
	 */
	public boolean debeSolicitarURLs() {
		return ciclos <= 1 || ciclos % CICLOS_SOLICITAR_URLS == 0;
	}

	/**
	 * En el primer ciclo y despues cuando han pasado CICLOS_SOLICITAR_CONFIGURACION desde la
	 * ultima configuracion recibida.
	 */
	public boolean debeSolicitarConfiguracion() {
		return ciclos <= 1 || ciclos - ultCicloConfig >= CICLOS_SOLICITAR_CONFIGURACION;
	}
}
