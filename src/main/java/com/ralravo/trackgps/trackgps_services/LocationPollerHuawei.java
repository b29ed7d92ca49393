/*
 * A broadcast receiver whose only action is to log, at debug level, the moment it receives a
 * broadcast; it ignores the intent's contents. It also publishes four string keys for error,
 * provider-disabled, last-known and location extras.
 */
package com.ralravo.trackgps.trackgps_services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class LocationPollerHuawei extends BroadcastReceiver {

  public static final String EXTRA_ERROR = "org.ralravo.es.trackgps.EXTRA_ERROR";
  public static final String EXTRA_ERROR_PROVIDER_DISABLED = "org.ralravo.es.trackgps.EXTRA_ERROR_PROV_DISABLED";
  public static final String EXTRA_LASTKNOWN  = "org.ralravo.es.trackgps.EXTRA_LASTKNOWN";
  public static final String EXTRA_LOCATION   = "org.ralravo.es.trackgps.EXTRA_LOCATION";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("TGPS", "* LocationPollerHuawei onReceive = " + new Date().toString());
  }
}
