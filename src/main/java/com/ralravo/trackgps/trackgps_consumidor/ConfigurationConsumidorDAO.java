/*
 * Persists the send-cycle counters of ConfigurationConsumidor in a private SharedPreferences file
 * under the keys ciclos and ultCicloConfig, reached through one lazily created shared instance.
 * getConfiguration builds a fresh object on every call, so callers change that copy and must pass
 * it back to setConfiguration for the change to last.
 */
package com.ralravo.trackgps.trackgps_consumidor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Guarda el ConfigurationConsumidor en SharedPreferences, como ConfigurationDAO.
 */
public class ConfigurationConsumidorDAO {

	/**
	 * Created on the first getInstance call from the application context; later calls ignore their
	 * argument and return this same instance.
	 */
	private static ConfigurationConsumidorDAO mInstance = null;

	public static final String PREFS_NAME = "configurationConsumidor";
	protected Context _context = null;

	public static ConfigurationConsumidorDAO getInstance(Context ctx) {
		if (mInstance == null)
			mInstance = new ConfigurationConsumidorDAO(ctx.getApplicationContext());
		return mInstance;
	}

	public ConfigurationConsumidorDAO(Context context) {
		_context = context;
	}

	/**
	 * null mientras no se haya guardado ninguna.
	 */
	public ConfigurationConsumidor getConfiguration() {
		SharedPreferences oSharedPreferences = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!oSharedPreferences.contains("ciclos"))
			return null;
		ConfigurationConsumidor oConfiguration = new ConfigurationConsumidor();
		oConfiguration.ciclos = oSharedPreferences.getInt("ciclos", 0);
		oConfiguration.ultCicloConfig = oSharedPreferences.getInt("ultCicloConfig", 0);
		return oConfiguration;
	}

	public void setConfiguration(ConfigurationConsumidor oConfiguration) {
		_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("ciclos", oConfiguration.ciclos)
				.putInt("ultCicloConfig", oConfiguration.ultCicloConfig)
				.commit();
	}
}
