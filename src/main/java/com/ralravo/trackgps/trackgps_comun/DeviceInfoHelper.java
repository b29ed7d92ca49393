/*
 * Static helpers that gather identifiers for this device, each falling back to a fixed string when
 * the platform gives no value or throws.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class DeviceInfoHelper
{
	/**
	 * Always returns the empty string.
	 */
	public static String getEmail()
	{
		String sEmail = "";
		return sEmail;
	}
	
	/**
	 * Returns the SIM serial number, or the subscriber id when no SIM serial is reported. Any
	 * exception, such as a missing permission, is logged and leaves the initial fallback string,
	 * which also replaces a null result.
	 */
	public static String getPhoneNumber(Context context)
	{
		String sPhoneNumber = "Num desconocido";
		
		try
		{
	    	TelephonyManager oTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
	    	
	    	if (oTelephonyManager != null)
	    	{
	    		if (oTelephonyManager.getSimSerialNumber() == null)
	    		{
	    			sPhoneNumber = oTelephonyManager.getSubscriberId();
	    		} else
	    		{
	    			sPhoneNumber = oTelephonyManager.getSimSerialNumber();
	    		}
	    	}
		} catch (Exception ex)
		{ 
			// Algo salio mal: Excepcion
			Log.d("TGPS", "getPhoneNumber() excepcion " + ex.getMessage());
		}
		
    	if (sPhoneNumber == null)
    		sPhoneNumber = "Num desconocido";
    	
		return sPhoneNumber;
	}
	
	/**
	 * Prefers the telephony device id. An empty, null or N/A value falls back to the upper-cased
	 * ANDROID_ID, and if that is still empty or throws, the result is N/A, so the method never
	 * returns null or an empty string.
	 */
	public static String getDeviceSerial(Context context)
	{
		String sDeviceSerial = "";
		
		// Obtenemos un IdUnico1: Obtenemos el numero de serie del dispositivo
		try
		{
	    	TelephonyManager oTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
	    	
	    	if (oTelephonyManager != null)
	    	{
	    		sDeviceSerial = oTelephonyManager.getDeviceId();
	    	}
		} catch (Exception ex)
		{ 
			// Algo salio mal: Excepcion
			Log.d("TGPS", "getDeviceSerial() excepcion " + ex.getMessage());
		}
		
		// Puede ocurrir que el dispositivo no posea telefonia: En cuyo caso usamos un id alternativo
    	if (TextUtils.isEmpty(sDeviceSerial) || (sDeviceSerial.compareTo("N/A") == 0))
    	{
    		try
    		{
	    		sDeviceSerial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    		sDeviceSerial = sDeviceSerial.toUpperCase();
    		} catch (Exception ex) 
    		{
				Log.d("TGPS", "getDeviceSerial() excepcion " + ex.getMessage());
    		}
    	}
		
		// Si sigue sin valer, ponemos "N/A"
    	if (TextUtils.isEmpty(sDeviceSerial))
    	{
    		sDeviceSerial = "N/A";
    	}
    	
		return sDeviceSerial;
	}
}
