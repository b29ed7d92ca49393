/*
 * Immutable request settings read by AbstractHttpConnectionManager.connect: method, connect
 * timeout in milliseconds, redirect following, interrupt-aware copying and headers. Instances come
 * only from HttpConnectionParamsBuilder. Its setters check their arguments, and build copies the
 * header map, so later builder changes never reach an instance already built.
 */
package es.telsaro.android.lib.common.http;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HttpConnectionParams {

	public enum RequestMethod {
		HEAD("HEAD"),
		GET("GET"),
		POST("POST"),
		PUT("PUT"),
		DELETE("DELETE"),
		TRACE("TRACE"),
		OPTIONS("OPTIONS"),
		CONNECT("CONNECT");
		
		private final String method;
		
		private RequestMethod(String method) {
			this.method = method;
		}
		
		@Override
		public String toString() {
			// This is the string connect passes to setRequestMethod.
			return method;
		}
	}
	
	private final int timeout;
	private final RequestMethod requestMethod;
	private final boolean enableRedirects;
	/**
	 * An unmodifiable copy made in build, so callers of getHeaders cannot change it.
	 */
	private final Map<String, String> headers;
	private final boolean allowInterrupts;
	
	private HttpConnectionParams(int timeout, RequestMethod method, boolean redirects, Map<String, String> headers, boolean allowInterrupts) {
		this.timeout = timeout;
		this.requestMethod = method;
		this.enableRedirects = redirects;
		this.headers = headers;
		this.allowInterrupts = allowInterrupts;
	}
	
	/**
	 * Devuelve el tiempo en milisegundos que se establece para dar un timeout en la conexion.
	 * 
	 * @return
	 */
	public int getTimeout() {
		return timeout;
	}
	
	public RequestMethod getRequestMethod() {
		return requestMethod;
	}
	
	/**
	 * Devuelve si estan habilitadas las redirecciones automaticas.
	 * 
	 * @return
	 */
	public boolean redirectionEnabled() {
		return enableRedirects;
	}
	
	/**
	 * Devuelve el conjunto de cabeceras a enviar al realizar la conexion.
	 * 
	 * @return
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	/**
	 * Devuelve si esta habilitado el poder interrumpir la conexion.
	 * 
	 * @return
	 */
	public boolean interruptsEnabled() {
		return allowInterrupts;
	}
	
	public static class HttpConnectionParamsBuilder {
		
		/**
		 * Defaults when no setter is called: 60000 ms, GET, no redirects, no interrupts, no
		 * headers.
		 */
		private int timeout = 60000;
		private RequestMethod requestMethod = RequestMethod.GET;
		private boolean enableRedirects = false;
		private boolean enableInterrupts = false;
		private Map<String, String> headers = new HashMap<String, String>();
		
		public HttpConnectionParamsBuilder setTimeout(int timeout) {
			// Zero and negative values are rejected.
			if(timeout <= 0) throw new IllegalArgumentException();
			this.timeout = timeout;
			return this;
		}
		
		public HttpConnectionParamsBuilder setRequestMethod(RequestMethod method) {
			if(method == null) throw new NullPointerException();
			this.requestMethod = method;
			return this;
		}
		
		public HttpConnectionParamsBuilder enableRedirects(boolean enable) {
			this.enableRedirects = enable;
			return this;
		}
		
		/**
		 * Permite habilitar la funcion de interrumpir la conexion actual.
		 * 
		 * @param enable
		 * @return
		 */
		public HttpConnectionParamsBuilder enableInterrupts(boolean enable) {
			this.enableInterrupts = enable;
			return this;
		}
		
		public HttpConnectionParamsBuilder setHeader(String key, String value) {
			if(key == null || value == null) throw new NullPointerException();
			// Repeating a key replaces its earlier value. Keys are matched exactly, so "Accept"
			// and "accept" are both kept.
			this.headers.put(key, value);
			return this;
		}
		
		public HttpConnectionParams build() {
			// The builder can be reused, since each build takes its own copy of the current header
			// map.
			return new HttpConnectionParams(timeout, requestMethod, enableRedirects, immutableMap(headers), enableInterrupts);
		}
		
		private static final Map<String, String> immutableMap(Map<String, String> map) {
			return Collections.unmodifiableMap(new HashMap<String, String>(map));
		}
	}
}
