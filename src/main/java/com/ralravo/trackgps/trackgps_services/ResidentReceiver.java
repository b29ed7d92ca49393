/*
 * A broadcast receiver that starts ResidentService with a plain intent carrying no command extras
 * on each broadcast it receives. A failure to start is caught and logged, so it does not propagate
 * out of onReceive.
 */
package com.ralravo.trackgps.trackgps_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class ResidentReceiver extends BroadcastReceiver {

	public ResidentReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TGPS", "* ResidentReceiver onReceive = " + new Date().toString());
		// startService can throw, for example when the app is not allowed to start background
		// services; that exception is only logged.
		try {
			Intent service = new Intent(context, ResidentService.class);
			context.startService(service);		
		} catch (Exception ex){
			Log.e("TGPS","ResidentReceiver onReceive startActivity: " + ex.getMessage());
		}
	}


}
