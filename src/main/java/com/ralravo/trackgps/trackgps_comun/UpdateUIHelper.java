/*
 * Wraps LocalBroadcastManager so components exchange a single INTENT_UPDATE_UI signal inside the
 * app's process. Receivers register and unregister for that action, notifyReceiver sends it, and
 * isMyIntent tells it apart in onReceive.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * This class is used to send broadcast messages to the UI.
 */
public class UpdateUIHelper {

	public static final String INTENT_UPDATE_UI = "com.ralravo.trackgps.INTENT_UPDATE_UI";

	/**
	 * Each call adds a registration; every method here returns false instead of throwing when
	 * LocalBroadcastManager fails, and logs the message.
	 */
	public static boolean registerReceiver(Context oContext, BroadcastReceiver oBroadcastReceiver) {
		boolean bResult = false;
		try {
			LocalBroadcastManager oLocalBroadcastManager = LocalBroadcastManager.getInstance(oContext);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(INTENT_UPDATE_UI);
			oLocalBroadcastManager.registerReceiver(oBroadcastReceiver, intentFilter);
			bResult = true;
		} catch (Exception ex) {
			Log.d("TGPS", "Excepcion INTENT_UPDATE_UI registerReceiver " + ex.getMessage());
		}
		return bResult;
	}

	public static boolean unregisterReceiver(Context oContext, BroadcastReceiver oBroadcastReceiver) {
		boolean bResult = false;
		try {
			LocalBroadcastManager oLocalBroadcastManager = LocalBroadcastManager.getInstance(oContext);
			oLocalBroadcastManager.unregisterReceiver(oBroadcastReceiver);
			bResult = true;
		} catch (Exception ex) {
			Log.d("TGPS", "Excepcion INTENT_UPDATE_UI unregisterReceiver " + ex.getMessage());
		}
		return bResult;
	}

	/**
	 * A null intent or null action gives false rather than throwing.
	 */
	public static boolean isMyIntent(Intent oIntent) {
		if (null != oIntent && null != oIntent.getAction())
			return oIntent.getAction().equals(UpdateUIHelper.INTENT_UPDATE_UI);
		else
			return false;
	}

	
	public static boolean notifyReceiver(Context oContext) {
		boolean bResult = false;
		try {
			Intent oIntent = new Intent(UpdateUIHelper.INTENT_UPDATE_UI);
			// The broadcast carries no extras; receivers learn only that an update happened.
			LocalBroadcastManager.getInstance(oContext).sendBroadcast(oIntent);
			bResult = true;
		} catch (Exception ex) {
			Log.d("TGPS", "Excepcion INTENT_UPDATE_UI notifyReceiver " + ex.getMessage());
		}
		return bResult;
	}
}
