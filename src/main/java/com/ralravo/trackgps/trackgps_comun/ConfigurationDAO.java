/*
 * Stores the app's Configuration in a private SharedPreferences file and adds checks built on it.
 * getConfiguration and setConfiguration map each Configuration field to a preference key of the
 * same name, so the two must keep the same keys and types. Callers can compare the stored copy
 * with a new one through the hayCambios methods before writing it. The remaining methods read the
 * clock and the schedule fields to decide whether capture is active now and when the next start or
 * end falls. The schedule fields are HHmm start and end strings plus one flag per weekday.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class ConfigurationDAO
{
	/**
	 * Shared instance created lazily by getInstance; the constructor is public too, so other
	 * instances can exist beside it.
	 */
	private static ConfigurationDAO mInstance = null;
	
    /**
     * Name of the SharedPreferences file that every read and write in this class uses.
     */
    public static final String PREFS_NAME = "configuration";
	protected Context _context = null;

	/**
	 * Returns the cached instance, building it on the first call from the application context
	 * rather than the caller's; the ctx passed on later calls is ignored.
	 */
	public static ConfigurationDAO getInstance(Context ctx)
    {
        if (mInstance == null)
        	mInstance = new ConfigurationDAO(ctx.getApplicationContext());
        
        return mInstance;
    }

	public ConfigurationDAO(Context context)
	{
		_context = context;
	}
	
    /**
     * Builds a fresh Configuration on each call, taking every field from its same-named key or,
     * when the key is absent, from the matching Configuration.DEFAULT_ constant. Each getter's
     * type must match the type setConfiguration stored, because SharedPreferences throws
     * ClassCastException on a mismatch.
     */
    public Configuration getConfiguration()
    {
		Configuration oConfiguration = new Configuration();
	    SharedPreferences oSharedPreferences = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    
    	oConfiguration.urlTxt = oSharedPreferences.getString("urlTxt", Configuration.DEFAULT_URLTXT);
    	oConfiguration.urlCentral = oSharedPreferences.getString("urlCentral", Configuration.DEFAULT_URLCENTRAL);
    	oConfiguration.urlEnvio = oSharedPreferences.getString("urlEnvio", Configuration.DEFAULT_URLENVIO);
    	oConfiguration.userId = oSharedPreferences.getString("userId", Configuration.DEFAULT_USERID);
    	oConfiguration.modoCaptura = oSharedPreferences.getInt("modoCaptura", Configuration.DEFAULT_MODOCAPTURA);
    	oConfiguration.periodoLecturaPosiciones = oSharedPreferences.getInt("periodoLecturaPosiciones", Configuration.DEFAULT_PERIODOLECTURAPOSICIONES);
    	oConfiguration.periodoEnvioPosiciones = oSharedPreferences.getInt("periodoEnvioPosiciones", Configuration.DEFAULT_PERIODOENVIOPOSICIONES);
    	oConfiguration.umbralGradosRumbo = oSharedPreferences.getFloat("umbralGradosRumbo", Configuration.DEFAULT_UMBRALGRADOSRUMBO);
    	oConfiguration.umbralVelocidadRumbo = oSharedPreferences.getFloat("umbralVelocidadRumbo", Configuration.DEFAULT_UMBRALVELOCIDADRUMBO);
    	oConfiguration.minimoSatelites = oSharedPreferences.getInt("minimoSatelites", Configuration.DEFAULT_MINIMOSATELITES);
    	oConfiguration.minimoPrecision = oSharedPreferences.getInt("minimoPrecision", Configuration.DEFAULT_MINIMOPRECISION);
    	oConfiguration.tipoInicioCaptura = oSharedPreferences.getInt("tipoInicioCaptura", Configuration.DEFAULT_TIPOINICIOCAPTURA);
    	oConfiguration.horaAutoInicio = oSharedPreferences.getString("horaAutoInicio", Configuration.DEFAULT_HORAAUTOINICIO);
    	oConfiguration.horaAutoFin = oSharedPreferences.getString("horaAutoFin", Configuration.DEFAULT_HORAAUTOFIN);
    	
    	oConfiguration.lunesHabilitado = oSharedPreferences.getBoolean("lunesHabilitado", Configuration.DEFAULT_LUNESHABILITADO);
    	oConfiguration.martesHabilitado = oSharedPreferences.getBoolean("martesHabilitado", Configuration.DEFAULT_MARTESHABILITADO);
    	oConfiguration.miercolesHabilitado = oSharedPreferences.getBoolean("miercolesHabilitado", Configuration.DEFAULT_MIERCOLESHABILITADO);
    	oConfiguration.juevesHabilitado = oSharedPreferences.getBoolean("juevesHabilitado", Configuration.DEFAULT_JUEVESHABILITADO);
    	oConfiguration.viernesHabilitado = oSharedPreferences.getBoolean("viernesHabilitado", Configuration.DEFAULT_VIERNESHABILITADO);
    	oConfiguration.sabadoHabilitado = oSharedPreferences.getBoolean("sabadoHabilitado", Configuration.DEFAULT_SABADOHABILITADO);
    	oConfiguration.domingoHabilitado = oSharedPreferences.getBoolean("domingoHabilitado", Configuration.DEFAULT_DOMINGOHABILITADO);
    	
    	oConfiguration.SOS_telefonosSMS = oSharedPreferences.getString("SOS_telefonosSMS", Configuration.DEFAULT_SOS_TELEFONOS_SMS);
    	oConfiguration.SOS_telefonoLlamada = oSharedPreferences.getString("SOS_telefonoLlamada", Configuration.DEFAULT_SOS_TELEFONO_LLAMADA);
    	oConfiguration.SOS_textoSMS = oSharedPreferences.getString("SOS_textoSMS", Configuration.DEFAULT_SOS_TEXTO_SMS);
    	oConfiguration.SOS_mails = oSharedPreferences.getString("SOS_mails", Configuration.DEFAULT_SOS_MAILS);
    	oConfiguration.SOS_asuntoMail = oSharedPreferences.getString("SOS_asuntoMail", Configuration.DEFAULT_SOS_ASUNTO_MAIL);
    	oConfiguration.SOS_cuerpoMail = oSharedPreferences.getString("SOS_cuerpoMail", Configuration.DEFAULT_SOS_CUERPO_MAIL);
    	
	    return oConfiguration;
    }

    public void setConfiguration(Configuration oConfiguration)
    {
	    SharedPreferences oSharedPreferences = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor oEditor = oSharedPreferences.edit();

    	// Clearing first drops any other key kept in this file; Android applies clear before the
    	// puts at commit time, so the values written below survive.
    	oEditor.clear();

    	oEditor.putString("urlTxt",oConfiguration.urlTxt);
    	oEditor.putString("urlCentral",oConfiguration.urlCentral);
    	oEditor.putString("urlEnvio",oConfiguration.urlEnvio);
    	oEditor.putString("userId",oConfiguration.userId);
    	oEditor.putInt("modoCaptura",oConfiguration.modoCaptura);
    	oEditor.putInt("periodoLecturaPosiciones",oConfiguration.periodoLecturaPosiciones);
    	oEditor.putInt("periodoEnvioPosiciones",oConfiguration.periodoEnvioPosiciones);
    	oEditor.putFloat("umbralGradosRumbo",oConfiguration.umbralGradosRumbo);
    	oEditor.putFloat("umbralVelocidadRumbo",oConfiguration.umbralVelocidadRumbo);
    	oEditor.putInt("minimoSatelites",oConfiguration.minimoSatelites);
    	oEditor.putInt("minimoPrecision",oConfiguration.minimoPrecision);

    	oEditor.putInt("tipoInicioCaptura",oConfiguration.tipoInicioCaptura);
    	oEditor.putString("horaAutoInicio",oConfiguration.horaAutoInicio);
    	oEditor.putString("horaAutoFin",oConfiguration.horaAutoFin);

    	oEditor.putBoolean("lunesHabilitado",oConfiguration.lunesHabilitado);
    	oEditor.putBoolean("martesHabilitado",oConfiguration.martesHabilitado);
    	oEditor.putBoolean("miercolesHabilitado",oConfiguration.miercolesHabilitado);
    	oEditor.putBoolean("juevesHabilitado",oConfiguration.juevesHabilitado);
    	oEditor.putBoolean("viernesHabilitado",oConfiguration.viernesHabilitado);
    	oEditor.putBoolean("sabadoHabilitado",oConfiguration.sabadoHabilitado);
    	oEditor.putBoolean("domingoHabilitado",oConfiguration.domingoHabilitado);

    	oEditor.putString("SOS_telefonosSMS",oConfiguration.SOS_telefonosSMS);
    	oEditor.putString("SOS_telefonoLlamada",oConfiguration.SOS_telefonoLlamada);
    	oEditor.putString("SOS_textoSMS",oConfiguration.SOS_textoSMS);
    	oEditor.putString("SOS_mails",oConfiguration.SOS_mails);
    	oEditor.putString("SOS_asuntoMail",oConfiguration.SOS_asuntoMail);
    	oEditor.putString("SOS_cuerpoMail",oConfiguration.SOS_cuerpoMail);
    	    	
    	// commit writes synchronously and blocks until the file is stored, so a following
    	// getConfiguration sees these values; its boolean result is not checked.
    	oEditor.commit();
    }
    
	/**
	 * Logs the configuration as currently stored, not any unsaved copy.
	 */
	public void logConfiguration()
	{
		Configuration oConfiguration = getConfiguration();
		logConfiguration(oConfiguration);
	}
	
	/**
	 * Writes each field at debug level under the tag TGPS; a null configuration is logged as a
	 * single line instead.
	 */
	public void logConfiguration(Configuration oConfiguration)
	{
		if (oConfiguration == null)
		{
			Log.d("TGPS", "Configuration NULL");
		}
		else
		{
			Log.d("TGPS","urlTxt = " + oConfiguration.urlTxt);
			Log.d("TGPS","urlCentral = " + oConfiguration.urlCentral);
			Log.d("TGPS","urlEnvio = " + oConfiguration.urlEnvio);
			Log.d("TGPS","userId = " + oConfiguration.userId);
			Log.d("TGPS","modoCaptura = " + oConfiguration.modoCaptura);
			Log.d("TGPS","periodoLecturaPosiciones = " + oConfiguration.periodoLecturaPosiciones);
			Log.d("TGPS","periodoEnvioPosiciones = " + oConfiguration.periodoEnvioPosiciones);
			Log.d("TGPS","umbralGradosRumbo = " + oConfiguration.umbralGradosRumbo);
			Log.d("TGPS","umbralVelocidadRumbo = " + oConfiguration.umbralVelocidadRumbo);
			Log.d("TGPS","minimoSatelites = " + oConfiguration.minimoSatelites);
			Log.d("TGPS","minimoPrecision = " + oConfiguration.minimoPrecision);
			Log.d("TGPS","tipoInicioCaptura = " + oConfiguration.tipoInicioCaptura);
			Log.d("TGPS","horaAutoInicio = " + oConfiguration.horaAutoInicio);
			Log.d("TGPS","horaAutoFin = " + oConfiguration.horaAutoFin);
			Log.d("TGPS","lunesHabilitado = " + oConfiguration.lunesHabilitado);
			Log.d("TGPS","martesHabilitado = " + oConfiguration.martesHabilitado);
			Log.d("TGPS","miercolesHabilitado = " + oConfiguration.miercolesHabilitado);
			Log.d("TGPS","juevesHabilitado = " + oConfiguration.juevesHabilitado);
			Log.d("TGPS","viernesHabilitado = " + oConfiguration.viernesHabilitado);
			Log.d("TGPS","sabadoHabilitado = " + oConfiguration.sabadoHabilitado);
			Log.d("TGPS","domingoHabilitado = " + oConfiguration.domingoHabilitado);
	
	
			Log.d("TGPS","SOS_telefonosSMS = " + oConfiguration.SOS_telefonosSMS);
			Log.d("TGPS","SOS_telefonoLlamada = " + oConfiguration.SOS_telefonoLlamada);
			Log.d("TGPS","SOS_textoSMS = " + oConfiguration.SOS_textoSMS);
			Log.d("TGPS","SOS_mails = " + oConfiguration.SOS_mails);
			Log.d("TGPS","SOS_asuntoMail = " + oConfiguration.SOS_asuntoMail);
			Log.d("TGPS","SOS_cuerpoMail = " + oConfiguration.SOS_cuerpoMail);
		}
	}
	
	/**
	 * Compares the stored configuration with a new one, using the producer rule of the overload
	 * below.
	 */
	public boolean hayCambiosEnProductor(Configuration oNewConfiguration)
	{
		Configuration oConfiguration = getConfiguration();
		return hayCambiosEnProductor(oConfiguration, oNewConfiguration);
	}
	
	/**
	 * Reports whether fields that drive position capture differ. A new configuration with no old
	 * one counts as a change; a missing new one never does. Hours and weekday flags are compared
	 * only when mode, read period and start type are all unchanged and the new start type is
	 * automatic. Hours compare ignoring case. Example: both automatic, only horaAutoFin changes
	 * from 1800 to 1900 gives true; the same change with a non-automatic new start type gives
	 * false.
	 */
	public boolean hayCambiosEnProductor(Configuration oOldConfiguration, Configuration oNewConfiguration)
	{
		if ((oOldConfiguration == null) && (oNewConfiguration != null))
			return true;

		if ((oOldConfiguration == null) || (oNewConfiguration == null))
			return false;
		
		boolean bHayCambios = false;
		
		bHayCambios |= (oOldConfiguration.modoCaptura != oNewConfiguration.modoCaptura);
		bHayCambios |= (oOldConfiguration.periodoLecturaPosiciones != oNewConfiguration.periodoLecturaPosiciones);
		bHayCambios |= (oOldConfiguration.tipoInicioCaptura != oNewConfiguration.tipoInicioCaptura);
		
		// Si no hay cambios, y estamos en modo automatico, continuamos valorando cambios...
		if ((!bHayCambios) && (oNewConfiguration.tipoInicioCaptura == Configuration.TIPO_INICIOCAPTURA_AUTOMATICO))
		{
			bHayCambios |= (oOldConfiguration.horaAutoInicio.equalsIgnoreCase(oNewConfiguration.horaAutoInicio) == false);
			bHayCambios |= (oOldConfiguration.horaAutoFin.equalsIgnoreCase(oNewConfiguration.horaAutoFin) == false);
			bHayCambios |= (oOldConfiguration.lunesHabilitado != oNewConfiguration.lunesHabilitado);
			bHayCambios |= (oOldConfiguration.martesHabilitado != oNewConfiguration.martesHabilitado);
			bHayCambios |= (oOldConfiguration.miercolesHabilitado != oNewConfiguration.miercolesHabilitado);
			bHayCambios |= (oOldConfiguration.juevesHabilitado != oNewConfiguration.juevesHabilitado);
			bHayCambios |= (oOldConfiguration.viernesHabilitado != oNewConfiguration.viernesHabilitado);
			bHayCambios |= (oOldConfiguration.sabadoHabilitado != oNewConfiguration.sabadoHabilitado);
			bHayCambios |= (oOldConfiguration.domingoHabilitado != oNewConfiguration.domingoHabilitado);
		}
		
		return bHayCambios;
	}
	
	public boolean hayCambiosEnConsumidor(Configuration oNewConfiguration)
	{
		Configuration oConfiguration = getConfiguration();
		return hayCambiosEnConsumidor(oConfiguration, oNewConfiguration);
	}
	
	/**
	 * Same null rules as the producer check, but only periodoEnvioPosiciones counts, so edits to
	 * URLs, user or SOS fields give false.
	 */
	public boolean hayCambiosEnConsumidor(Configuration oOldConfiguration, Configuration oNewConfiguration)
	{
		if ((oOldConfiguration == null) && (oNewConfiguration != null))
			return true;

		if ((oOldConfiguration == null) || (oNewConfiguration == null))
			return false;
		
		boolean bHayCambios = false;
		
		bHayCambios |= (oOldConfiguration.periodoEnvioPosiciones != oNewConfiguration.periodoEnvioPosiciones);
		
		return bHayCambios;
	}

	/**
	 * Picks the weekday flag matching today in the device's default time zone. The final true is a
	 * fallback for a day value matching none of the seven constants.
	 */
	public boolean estaHoyActivo(Configuration oConfiguration)
	{
		int nDiaSemanaActual = java.util.Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		if (nDiaSemanaActual == Calendar.MONDAY)
			return oConfiguration.lunesHabilitado;
		
		if (nDiaSemanaActual == Calendar.TUESDAY)
			return oConfiguration.martesHabilitado;
		
		if (nDiaSemanaActual == Calendar.WEDNESDAY)
			return oConfiguration.miercolesHabilitado;
		
		if (nDiaSemanaActual == Calendar.THURSDAY)
			return oConfiguration.juevesHabilitado;
		
		if (nDiaSemanaActual == Calendar.FRIDAY)
			return oConfiguration.viernesHabilitado;
		
		if (nDiaSemanaActual == Calendar.SATURDAY)
			return oConfiguration.sabadoHabilitado;
		
		if (nDiaSemanaActual == Calendar.SUNDAY)
			return oConfiguration.domingoHabilitado;
		
		return true;
	}

	/**
	 * Tells whether now lies in the daily window from horaAutoInicio, inclusive, to horaAutoFin,
	 * exclusive, both read as HHmm with 24-hour hours. Any failure, such as a null, short or
	 * non-numeric hour string, returns true so capture is treated as active.
	 */
	public boolean estaAhoraActivo(Configuration oConfiguration)
	{
		// Si algo sale mal, empezamos
		try
		{
			long fActualMillisUTC = System.currentTimeMillis();
			
	    	Log.d("TGPS","fActual = " + new Date(fActualMillisUTC).toLocaleString());
			
			// Today's date at the start time; seconds and milliseconds are zeroed so the bound
			// falls on an exact minute.
			java.util.Calendar fIni = java.util.Calendar.getInstance();
			fIni.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oConfiguration.horaAutoInicio.substring(0, 2)));
			fIni.set(Calendar.MINUTE, Integer.parseInt(oConfiguration.horaAutoInicio.substring(2, 4)));
			fIni.set(Calendar.SECOND, 0);
			fIni.set(Calendar.MILLISECOND, 0);
			long fIniMillisUTC = fIni.getTime().getTime();
	
			java.util.Calendar fFin = java.util.Calendar.getInstance();
			fFin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oConfiguration.horaAutoFin.substring(0, 2)));
			fFin.set(Calendar.MINUTE, Integer.parseInt(oConfiguration.horaAutoFin.substring(2, 4)));
			fFin.set(Calendar.SECOND, 0);
			fFin.set(Calendar.MILLISECOND, 0);
			long fFinMillisUTC = fFin.getTime().getTime();

	    	Log.d("TGPS","fIni PRE = " + fIni.getTime().toLocaleString());
	    	Log.d("TGPS","fFin PRE = " + fFin.getTime().toLocaleString());
			
			// Ventana que cruza la medianoche: desplazamos inicio o fin un dia
			if (fFinMillisUTC < fIniMillisUTC)
			{
				// Example with 2200 to 0600: at 03:00 now is before both bounds, so the start
				// moves to yesterday 22:00 and now is inside; at 23:00 the end moves to tomorrow
				// 06:00 and now is inside; at 12:00 the end also moves, but now stays before 22:00
				// and is outside.
				if ((fActualMillisUTC < fIniMillisUTC) && (fActualMillisUTC < fFinMillisUTC))
					fIni.setTime( new Date(fIniMillisUTC-86400000L));

				if (fActualMillisUTC > fFinMillisUTC)
					fFin.setTime( new Date(fFinMillisUTC+86400000L));
			}
			// Both bounds are read again because setTime above may have shifted one of them by
			// 86400000 ms, one day.
			fIniMillisUTC = fIni.getTime().getTime();
			fFinMillisUTC = fFin.getTime().getTime();
	
	    	Log.d("TGPS","fIni POST = " + fIni.getTime().toLocaleString());
	    	Log.d("TGPS","fFin POST = " + fFin.getTime().toLocaleString());
		
			Log.d("TGPS","fIni MILLIS = " + fIniMillisUTC);
	    	Log.d("TGPS","fActual MILLIS = " + fActualMillisUTC);
	    	Log.d("TGPS","fFinMILLIS = " + fFinMillisUTC);
			
	    	// Equal start and end give an empty window, so the result is then false at every time
	    	// of day.
	    	boolean bDentroDeVentana = ((fIniMillisUTC <= fActualMillisUTC) && (fActualMillisUTC < fFinMillisUTC));
	    	Log.d("TGPS","bDentroDeVentana = " + bDentroDeVentana);
	    	
			return bDentroDeVentana;
		} catch (Exception ex)
		{
			return true;
		}
	}

	/**
	 * Returns epoch millis of the next start: today's start if it has not passed, else the same
	 * clock time plus 86400000 ms. Example: start 0800 at 09:30 gives tomorrow 08:00, at 07:00
	 * gives today 08:00; a start equal to now is returned unchanged. Returns 0 when horaAutoInicio
	 * cannot be parsed.
	 */
	public long obtenerSiguienteFechaInicioUTCActividad(Configuration oConfiguration)
	{
		long fActualMillisUTC = System.currentTimeMillis();
		long fIniMillisUTC;

		try
		{
			java.util.Calendar fIni = Calendar.getInstance();
			fIni.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oConfiguration.horaAutoInicio.substring(0, 2)));
			fIni.set(Calendar.MINUTE, Integer.parseInt(oConfiguration.horaAutoInicio.substring(2, 4)));
			fIni.set(Calendar.SECOND, 0);
			fIni.set(Calendar.MILLISECOND, 0);
			fIniMillisUTC = fIni.getTime().getTime();
		} catch (Exception e)
		{
			return 0;
		}
		
		long fIniMananaMillisUTC = fIniMillisUTC;
		
		if (fIniMananaMillisUTC < fActualMillisUTC)
			fIniMananaMillisUTC += 86400000L;

		return fIniMananaMillisUTC;
	}

	/**
	 * Mirror of the start method for horaAutoFin: today's end unless now is already after it, then
	 * one day later; 0 when the end string cannot be parsed.
	 */
	public long obtenerSiguienteFechaFinUTCActividad(Configuration oConfiguration)
	{
		long fActualMillisUTC = System.currentTimeMillis();
		java.util.Calendar fFin;
		long fFinMillisUTC;
		
		try
		{
			fFin = Calendar.getInstance();
			fFin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oConfiguration.horaAutoFin.substring(0, 2)));
			fFin.set(Calendar.MINUTE, Integer.parseInt(oConfiguration.horaAutoFin.substring(2, 4)));
			fFin.set(Calendar.SECOND, 0);
			fFin.set(Calendar.MILLISECOND, 0);
			fFinMillisUTC = fFin.getTime().getTime();
		} catch (Exception e)
		{
			return 0;
		}
		
		long fFinMananaMillisUTC = fFinMillisUTC;
		
		if (fActualMillisUTC > fFinMananaMillisUTC)
			fFinMananaMillisUTC += 86400000L;

		return fFinMananaMillisUTC;
	}
}
