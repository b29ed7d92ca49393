/*
 * Runs an emergency (SOS) sequence from the stored configuration. It first checks that at least
 * one SOS channel is configured. It then asks the cell and GPS location services to locate and
 * send a message tagged with a fresh SOS id, and after that sends SMS, posts e-mails through an
 * HTTP endpoint and places a call, reporting each stage to an optional Listener. In SMS and mail
 * texts, the id (cut to its numeric part) replaces %ID% and the current cell identity replaces
 * %CELL%. Each channel returns a boolean, and the run ends in onSOSError only if all three fail or
 * an exception escapes a step.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import es.telsaro.android.lib.common.http.AbstractHttpConnectionManager;
import es.telsaro.android.lib.common.http.HttpConnectionParams;
import es.telsaro.android.lib.common.http.HttpResponse;

public class SOSController {
	//
	// Constants
	//
	public static final String PLACEHOLDER_SOS_CELL = "%CELL%";
	/**
	 * Placeholders are substituted with String.replace, so every occurrence in the SMS text or
	 * mail body is replaced, not just the first.
	 */
	public static final String PLACEHOLDER_SOS_ID = "%ID%";
	//
	// Member variables
	//
	private Context context;
	//
	// Constructor
	//
	public SOSController(Context c) {
		context = c;
	}
	//
	// Methods
	//
	public boolean isSOSEnabled() {
		Configuration conf = ConfigurationDAO.getInstance(context).getConfiguration();
		// Enabled when any of the mail list, call number or SMS numbers is non-null and non-empty;
		// the SMS and mail texts are not checked here.
		return ((conf.SOS_mails != null && !conf.SOS_mails.equals("")) || (conf.SOS_telefonoLlamada != null && !conf.SOS_telefonoLlamada.equals("")) || (conf.SOS_telefonosSMS != null && !conf.SOS_telefonosSMS.equals("")));
	}

	/**
	 * Runs synchronously on the caller's thread, holding it through 6.5 s of fixed sleeps (three
	 * of 1500 ms, two of 1000 ms) plus the time each send takes.
	 */
	public void sendSOS(Listener listener) {
		try {
			if (!isSOSEnabled()) {
				if (listener != null)
					listener.onSOSError(context.getString(R.string.sos_deshabilitado));
				return;
			}
			if (listener != null)
				listener.onSOSStarted(context.getString(R.string.sos_iniciado));

			SystemClock.sleep(1500);
			// The id is taken once and shared by both location requests, the SMS and the mail, so
			// all of them refer to one alert.
			String idSOS = getSOSMsgId();
			int currentProgress = 0;

			// Progress reported before each step is 5, 10 and 15, then 25 if the SMS succeeded and
			// 50 if the mail did too; the 50 added for the call is never passed to onSOSProgress,
			// since onSOSFinished follows.
			currentProgress += 5;
			if (listener != null)
				listener.onSOSProgress(currentProgress, context.getString(R.string.sos_pos_celda));
			// The service class is loaded by name, so a ClassNotFoundException here skips every
			// later step and ends in onSOSError.
			locateAndSend(idSOS, Class.forName("com.ralravo.trackgps.trackgps_services.CellMessageProcessorService"));

			currentProgress += 5;
			SystemClock.sleep(1500);
			if (listener != null)
				listener.onSOSProgress(currentProgress, context.getString(R.string.sos_pos_gps));
			locateAndSend(idSOS, Class.forName("com.ralravo.trackgps.trackgps_services.GPSMessageProcessorService"));

			currentProgress += 5;
			SystemClock.sleep(1500);
			if (listener != null)
				listener.onSOSProgress(currentProgress, context.getString(R.string.sos_env_sms));
			boolean bSMS = sendSMS(idSOS);
			if (bSMS)
				currentProgress += 10;

			SystemClock.sleep(1000);
			if (listener != null)
				listener.onSOSProgress(currentProgress, context.getString(R.string.sos_env_mail));
			boolean bMail = sendMail(idSOS);
			if (bMail)
				currentProgress += 25;

			SystemClock.sleep(1000);
			if (listener != null)
				listener.onSOSProgress(currentProgress, context.getString(R.string.sos_llamada));
			boolean bCall = makePhoneCall();
			if (bCall)
				currentProgress += 50;

			// Unconfigured channels count as success, so this throws only when every channel
			// failed; for example, without a SIM both SMS and call are false, so it throws only if
			// the mail also failed.
			if (!bSMS && !bMail && !bCall)
				throw new Exception("No se pudo enviar el SMS ni el correo, ni realizar la llamada.");

			if (listener != null)
				listener.onSOSFinished(context.getString(R.string.sos_terminado));

		} catch (Exception ex) {
			Log.e("TGPS", "Error al enviar SOS: " + ex.toString());
			if (listener != null)
				listener.onSOSError(context.getString(R.string.sos_error));
		}
	}

	private String getSOSMsgId() {
		// Example: "SOS-12345"; two alerts started in the same millisecond get the same id.
		return "SOS-" + System.currentTimeMillis();
	}

	/**
	 * Starts the given service with a locate-message request and the SOS id; the service works on
	 * its own, so no result comes back here.
	 */
	private void locateAndSend(String id, Class<?> serviceClass) {
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(CommonExtras.LocatedMessageProcessorService.EXTRA_REQUEST,
				CommonExtras.LocatedMessageProcessorService.EXTRA_REQUEST_LOCATE_MESSAGE);
		intent.putExtra(CommonExtras.LocatedMessageProcessorService.EXTRA_MESSAGE_ID, id);
		context.startService(intent);
	}

	private boolean sendSMS(String msgId) {
		// Without a ready SIM the SMS channel counts as failed, but with no numbers or no text it
		// counts as done and sends nothing.
		if (!CellInfoHelper.isSIMReady(context))
			return false;
		Configuration conf = ConfigurationDAO.getInstance(context).getConfiguration();
		if (TextUtils.isEmpty(conf.SOS_telefonosSMS)
				|| TextUtils.isEmpty(conf.SOS_textoSMS))
			return true;

		try {
			String[] dudes = conf.getDestinatariosSMSSOS();
			String msg = conf.SOS_textoSMS.replace(PLACEHOLDER_SOS_ID,
					getShortMsgId(msgId));
			msg = msg.replace(PLACEHOLDER_SOS_CELL, getCellInfo());
			SmsManager smsManager = SmsManager.getDefault();
			// A text longer than one SMS goes in parts.
			ArrayList<String> parts = smsManager.divideMessage(msg);
			// Every recipient gets the same parts; an exception from any send returns false even
			// if earlier recipients were already sent.
			for (String dude : dudes)
				smsManager.sendMultipartTextMessage(dude, null, parts, null, null);
			return true;
		} catch (Exception ex) {
			Log.e("TGPS", "Error al enviar SMS: " + ex.toString());
			return false;
		}
	}

	private String getShortMsgId(String msgId) {
		// Keeps what follows the first '-': "SOS-12345" gives "12345"; with no '-', indexOf gives
		// -1, i is 0 and the whole id is kept.
		int i = msgId.indexOf('-') + 1;
		return msgId.substring(i);
	}

	private String getCellInfo() {
		CellInfoHelper.CellInfoHolder ci = CellInfoHelper.getCellInfo(context);
		return ci.getMcc() + "-" + ci.getMnc() + "-" + ci.getLac() + "-"
				+ ci.getCellId();
	}

	private boolean makePhoneCall() {
		if (!CellInfoHelper.isSIMReady(context))
			return false;
		Configuration conf = ConfigurationDAO.getInstance(context)
				.getConfiguration();
		if (TextUtils.isEmpty(conf.SOS_telefonoLlamada))
			return true;
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			// The context need not be an Activity, and starting an activity from outside one
			// requires FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// ACTION_CALL places the call without a dialer confirmation; if the platform refuses,
			// for example without the call permission, the exception is caught and the call counts
			// as failed.
			intent.setData(Uri.parse("tel:" + conf.SOS_telefonoLlamada));
			context.startActivity(intent);
			return true;
		} catch (Exception ex) {
			Log.e("TGPS", "Error al realizar llamada de emergencia: " + ex.toString());
			return false;
		}
	}

	private boolean sendMail(String msgId) {
		Configuration conf = ConfigurationDAO.getInstance(context).getConfiguration();
		// No configured addresses counts as success; unlike SMS and call there is no SIM check, as
		// mail goes over HTTP.
		if (TextUtils.isEmpty(conf.SOS_mails))
			return true;
		String subject = conf.SOS_asuntoMail;
		if (TextUtils.isEmpty(subject))
			subject = "TrackGPS SOS from " + conf.userId;
		String body = conf.SOS_cuerpoMail;
		if (TextUtils.isEmpty(body))
			body = "SOS ID: %ID%; CELL: %CELL%";
		body = body.replace(PLACEHOLDER_SOS_ID, getShortMsgId(msgId));
		body = body.replace(PLACEHOLDER_SOS_CELL, getCellInfo());
		String[] multipleRec = conf.getDestinatariosMailSOS();
		int countErrors = 0;
		for (int i = 0; i < multipleRec.length; i++)
			if (!sendEmail(context, "", multipleRec[i], subject, body))
				countErrors++;
		// True when at least one recipient was sent: with 3 recipients and 2 errors, 2 != 3 gives
		// true; with 3 errors it is false, and an empty recipient list also gives false because 0
		// == 0.
		return (countErrors != multipleRec.length);
	}

	/**
	 * Callbacks arrive on the thread that called sendSOS: onSOSStarted, then onSOSProgress per
	 * step, ending with onSOSFinished or onSOSError; when SOS is disabled only onSOSError is sent.
	 */
	public interface Listener {
		public void onSOSStarted(String message);

		void onSOSProgress(int progress, String message);

		void onSOSFinished(String message);

		void onSOSError(String message);
	}

	/**
	 * Posts one mail to a server address derived from the configured urlEnvio; returns false if
	 * that URL is empty or the response code is anything but 200.
	 */
	public static boolean sendEmail(Context c, String from, String to, String subject, String body) {
		Configuration conf = ConfigurationDAO.getInstance(c).getConfiguration();
		if (TextUtils.isEmpty(conf.urlEnvio)) {
			Log.e("TGPS", "Error sendEmail url not configured");
			return false;
		}
		// Swaps the reception path for the mail operation on the same host; a URL without that
		// path is used unchanged.
		String urlEmail = conf.urlEnvio.replace(
				"/Recepcion.asmx/lbsmo_coverage_ex", "/Operaciones.asmx/SendEmail");
		// Uri.Builder only assembles the form fields: just the query part, taken by getQuery,
		// becomes the POST body, so the scheme and authority are never contacted.
		Uri.Builder builderEmailParams = new Uri.Builder()
				.scheme("http")
				.authority("www.mail-relay.example")
				.appendQueryParameter("sFrom", from)
				.appendQueryParameter("sTo", to)
				.appendQueryParameter("sSubject", subject)
				.appendQueryParameter("sBody", body)
				.appendQueryParameter("sCC", "")
				.appendQueryParameter("sCCO", "")
				.appendQueryParameter("bIsBodyHTML", "false");
		Uri uriEmailParams = builderEmailParams.build();
		byte[] data = uriEmailParams.getQuery().getBytes();
		// Connection
		AbstractHttpConnectionManager httpConnManager = new ConnectionManager();
		HttpConnectionParams connectionParams = new HttpConnectionParams.HttpConnectionParamsBuilder()
				.setTimeout(ConnectionManager.TIMEOUT)
				.setRequestMethod(HttpConnectionParams.RequestMethod.POST)
				.setHeader("Content-Type", "application/x-www-form-urlencoded")
				.setHeader("Empresa", conf.userId)
				.setHeader("Telefono", DeviceInfoHelper.getPhoneNumber(c))
				.setHeader("Pin", DeviceInfoHelper.getDeviceSerial(c))
				.build();
		HttpResponse resp = httpConnManager.post(urlEmail, data, connectionParams);
		if (resp.getResponseCode() == HttpURLConnection.HTTP_OK) {
			Log.d("TGPS", "sendEmail OK");
			return true;
		}
		Log.e("TGPS", "Error sendEmail");
		return false;
	}

	/**
	 * GET and POST defaults use a 90 s timeout, PUT and DELETE have no defaults (null), and
	 * logging goes to Logcat with the caller's tag.
	 */
	public static class ConnectionManager extends AbstractHttpConnectionManager {

		/**
		 * 90 * 1000 = 90000 ms; sendEmail reuses it for its own POST parameters.
		 */
		private static final int TIMEOUT = 90 * 1000;

		@Override
		protected HttpConnectionParams getDefaultParamsGet() {
			return new HttpConnectionParams.HttpConnectionParamsBuilder()
					.setTimeout(TIMEOUT)
					.setRequestMethod(HttpConnectionParams.RequestMethod.GET)
					.build();
		}

		@Override
		protected HttpConnectionParams getDefaultParamsPost() {
			return new HttpConnectionParams.HttpConnectionParamsBuilder()
					.setTimeout(TIMEOUT)
					.setRequestMethod(HttpConnectionParams.RequestMethod.POST)
					.build();
		}

		@Override
		protected HttpConnectionParams getDefaultParamsPut() {
			return null;
		}

		@Override
		protected HttpConnectionParams getDefaultParamsDelete() {
			return null;
		}

		@Override
		protected boolean isLogEnabled() {
			return true;
		}

		@Override
		protected void log(String TAG, String message) {
			Log.d(TAG, message);
		}

		@Override
		protected void err(String TAG, String message) {
			Log.e(TAG, message);
		}
	}
}
