/*
 * Routes each SOS response broadcast to the matching SOSController.Listener callback, reading the
 * type and message extras and, for progress responses, the percentage. Subclasses only implement
 * the four callbacks. A partial wake lock is held for the whole dispatch so the CPU stays on until
 * the callback returns.
 */
package com.ralravo.trackgps.trackgps_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ralravo.trackgps.trackgps_comun.CommonExtras;
import com.ralravo.trackgps.trackgps_comun.SOSController;

/**
 * Clase abstracta de ayuda para los receivers en el progreso de un servicio que
 * envia un SOS.
 * 
 */
public abstract class SOSAbstractReceiver extends BroadcastReceiver
		implements SOSController.Listener {

	private Context appContext;

	public SOSAbstractReceiver(Context c) {
		this.appContext = c;
	}

	protected Context getContext() {
		return appContext;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().toString());
		wakeLock.acquire();
		try {

			// A null intent does nothing. So does a type outside the four cases, which includes
			// the -1 default when the extra is missing. The lock is still released in both cases.
			if (intent != null) {
				int type = intent.getIntExtra(CommonExtras.SOSService.EXTRA_RESPONSE_TYPE, -1);
				String msg = intent.getStringExtra(CommonExtras.SOSService.EXTRA_RESPONSE_PARAM_MESSAGE);
				// 10: inicio, 20: finalizado, 30: error, 40: progreso
				switch (type) {
				case CommonExtras.SOSService.EXTRA_RESPONSE_SOS_ERROR:
					onSOSError(msg);
					break;
				case CommonExtras.SOSService.EXTRA_RESPONSE_SOS_FINISHED:
					onSOSFinished(msg);
					break;
				case CommonExtras.SOSService.EXTRA_RESPONSE_SOS_PROGRESS:
					// Only progress responses carry a percentage, and it falls back to 0 when
					// absent.
					int progress = intent.getIntExtra(CommonExtras.SOSService.EXTRA_RESPONSE_PARAM_PROGRESS, 0);
					onSOSProgress(progress, msg);
					break;
				case CommonExtras.SOSService.EXTRA_RESPONSE_SOS_STARTED:
					onSOSStarted(msg);
					break;
				}
			}

		} finally {
			// Released in finally so an exception thrown by a callback cannot keep the CPU awake.
			wakeLock.release();
		}

	}
}
