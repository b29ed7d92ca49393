/*
 * Performs blocking HTTP requests over HttpURLConnection and returns the status, message and body
 * as an HttpResponse. The get/post/put/delete methods check that the params carry the matching
 * method and then call connect. connect applies the timeout, redirects and headers, writes any
 * body, and reads the body only on status 200. Network failures do not escape connect; they become
 * a response with status -1 and the exception text. Subclasses supply per-method default params
 * and logging, and may override customizeConnection, which runs just before the request is sent.
 */
package es.telsaro.android.lib.common.http;

import es.telsaro.android.lib.common.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Clase de ayuda para acceder a los servicios HTTP.
 * 
 */
public abstract class AbstractHttpConnectionManager {

	protected AbstractHttpConnectionManager() {
		
	}

	/**
	 * Default params come from the subclass and must use GET, or the overload throws.
	 */
	public HttpResponse get(String url) {
		return get(url, getDefaultParamsGet());
	}
	
	public HttpResponse get(String url, HttpConnectionParams params) {
		// Params with any other method are rejected, so a GET never sends a body. Null params fail
		// here with a NullPointerException.
		if(params.getRequestMethod() != HttpConnectionParams.RequestMethod.GET)
			throw new IllegalArgumentException("Cannot select a request method other than GET.");
		return this.connect(url, null, params);
	}

	public HttpResponse post(String url, byte[] bytesToSend) {

		return post(url, bytesToSend, getDefaultParamsPost());
	}

	/**
	 * bytesToSend may be null; connect then sends no body and no Content-Length.
	 */
	public HttpResponse post(String url, byte[] bytesToSend, HttpConnectionParams params) {
		if(params.getRequestMethod() != HttpConnectionParams.RequestMethod.POST)
			throw new IllegalArgumentException("The only request method allowed is POST.");
		return this.connect(url, bytesToSend, params);
	}

	public HttpResponse put(String url, byte[] bytesToSend) {
		return put(url, bytesToSend, getDefaultParamsPut());
	}

	public HttpResponse put(String url, byte[] bytesToSend, HttpConnectionParams params) {
		if(params.getRequestMethod() != HttpConnectionParams.RequestMethod.PUT)
			throw new IllegalArgumentException("The only request method allowed is PUT.");
		return this.connect(url, bytesToSend, params);
	}

	public HttpResponse delete(String url) {
		return delete(url, getDefaultParamsDelete());
	}
	
	public HttpResponse delete(String url, HttpConnectionParams params) {
		if(params.getRequestMethod() != HttpConnectionParams.RequestMethod.DELETE)
			throw new IllegalArgumentException("Cannot select a request method other than DELETE.");
		
		return this.connect(url, null, params);
	}

	/**
	 * Argument errors propagate. A null URL throws NullPointerException, a malformed URL throws
	 * IllegalArgumentException, and null params throw NullPointerException; the URL is checked
	 * first.
	 */
	protected HttpResponse connect(String urlStr, byte[] bytesToSend, HttpConnectionParams params) {
		URL mUrl = validateUrl(urlStr);
		if(params == null) throw new NullPointerException("Connection params are null");
		
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		// Stays -1 if an exception occurs before the response code is read, and is reset to -1 if
		// one occurs after.
		int status = -1;
		String msgRespuesta = "";
		byte[] resultadoBytes = null;
		// The tag is the URL's protocol in brackets, e.g. "[https]".
		final String TAG = "[" + mUrl.getProtocol() + "]";

		try {
			conn = (HttpURLConnection) mUrl.openConnection();
			// Only the connect timeout comes from the params; no read timeout is set here.
			conn.setConnectTimeout(params.getTimeout());
			conn.setInstanceFollowRedirects(params.redirectionEnabled());

			Set<String> headersToSend = params.getHeaders().keySet();
			for (String key : headersToSend) {
				String value = params.getHeaders().get(key);
				conn.setRequestProperty(key, value);
			}

			conn.setDoInput(true);
			if (bytesToSend != null) {
				// For example, a 12-byte body sets Content-Length to "12" and enables output; with
				// a null body, output stays off.
				conn.setRequestProperty("Content-Length", "" + bytesToSend.length);
				conn.setDoOutput(true);
			}

			conn.setRequestMethod(params.getRequestMethod().toString());
			// The hook runs after all the standard settings, so its changes take precedence.
			this.customizeConnection(conn);

			logIfEnabled(TAG, "Connecting to " + mUrl.toString() + " port " + mUrl.getPort() + 
					" method " + params.getRequestMethod());
			if (bytesToSend != null) {
				logIfEnabled(TAG, "Posting " + bytesToSend.length + " bytes");
				// The body is written before connect(). getOutputStream opens the connection
				// itself, so the later connect() call has nothing left to do.
				os = conn.getOutputStream();
				if(params.interruptsEnabled()) IOUtils.copyInterruptible(bytesToSend, os);
				else IOUtils.copy(bytesToSend, os);
			}
			conn.connect();

			status = conn.getResponseCode();
			msgRespuesta = conn.getResponseMessage();
			logIfEnabled(TAG, "Server response: " + status + ": " + msgRespuesta);
			// Only 200 reads the body. Other codes, including other 2xx codes such as 201, return
			// null bytes with the server's status and message.
			if (status == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if(params.interruptsEnabled()) IOUtils.copyInterruptible(is, baos);
				else IOUtils.copy(is, baos);
				resultadoBytes = baos.toByteArray();
				logIfEnabled(TAG, Integer.toString(resultadoBytes.length) + " bytes received.");
				is.close();
				baos.close();
			}

		} catch (Exception e) {
			logErrorIfEnabled(TAG, e.toString());
			// The exception text replaces the response message, so callers can tell failures apart
			// only by status -1.
			msgRespuesta = e.toString();
			status = -1;
		} finally {
			// Disconnects first; close failures on the streams are ignored because the result is
			// already set.
			if (conn != null)
				conn.disconnect();
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
			logIfEnabled(TAG, "Connection closed.");
		}
		return new HttpResponse(status, msgRespuesta, resultadoBytes);
	}
	
	/**
	 * Utilizado para personalizar la conexion en caso de necesitarlo.
	 * Redefinir este metodo permite por ejemplo hacer simples llamadas a {@link HttpURLConnection#setDoOutput(boolean)}
	 * en caso de no necesitar mandar ningun byte en el cuerpo y de este modo evitar errores hasta cuando se llama a {@link HttpURLConnection#connect()}
	 * @param conn
	 */
	protected void customizeConnection(HttpURLConnection conn) {}
	
	private URL validateUrl(String urlstr) {
		if (urlstr == null)
			throw new NullPointerException("ERROR: ConexionHTTP: el parametro es null.");
		try {
			return new URL(urlstr);
		} catch (MalformedURLException mex) {
			throw new IllegalArgumentException("ERROR: ConexionHTTP: url mal formada. " + mex.getMessage());
		}
	}
	
	protected abstract HttpConnectionParams getDefaultParamsGet();
	
	protected abstract HttpConnectionParams getDefaultParamsPost();	
	
	protected abstract HttpConnectionParams getDefaultParamsPut();
	
	protected abstract HttpConnectionParams getDefaultParamsDelete();
	
	protected abstract boolean isLogEnabled();
	
	protected abstract void err(String tag, String message);
	
	protected abstract void log(String tag, String message);
	
	/**
	 * Both helpers check isLogEnabled on every call, so a subclass can switch logging at runtime.
	 */
	private void logIfEnabled(String tag, String text) {
		if(isLogEnabled()) {
			log(tag, text);
		}
	}
	
	private void logErrorIfEnabled(String tag, String text) {
		if(isLogEnabled()) {
			err(tag, text);
		}
	}

}
