package es.telsaro.android.lib.common.http;

/**
 * Resultado de una conexion HTTP: codigo, mensaje y bytes recibidos (null salvo con 200).
 */
public final class HttpResponse {

	private final int responseCode;
	private final String responseMessage;
	private final byte[] data;

	public HttpResponse(int code, String message, byte[] data) {
		this.responseCode = code;
		this.responseMessage = message;
		this.data = data;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public byte[] getData() {
		return data;
	}
}
