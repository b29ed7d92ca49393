package com.ralravo.trackgps.trackgps_comun;

import android.os.PowerManager;

/**
 * Hilo que trabaja con un WakeLock ya adquirido; onPostExecute() lo libera al terminar.
 */
public class WakefulThread extends Thread {

	private final PowerManager.WakeLock wakeLock;

	public WakefulThread(PowerManager.WakeLock wakeLock, String name) {
		super(name);
		this.wakeLock = wakeLock;
	}

	protected void onPostExecute() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
