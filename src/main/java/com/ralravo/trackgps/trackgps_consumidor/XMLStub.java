package com.ralravo.trackgps.trackgps_consumidor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.util.Xml;

import com.ralravo.trackgps.trackgps_comun.BatteryHelper;
import com.ralravo.trackgps.trackgps_comun.CellInfoHelper;
import com.ralravo.trackgps.trackgps_comun.Configuration;
import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;
import com.ralravo.trackgps.trackgps_comun.DeviceInfoHelper;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XMLStub
{
	protected static final String	XML_ENVIO_ROOT_TAG			= "a";
	protected static final String	XML_ENVIO_CANAL_TAG			= "can";
	protected static final String	XML_ENVIO_CANAL_ATT_USERID	= "u";
	protected static final String	XML_ENVIO_CANAL_ATT_PASSWORD = "p";
	protected static final String	XML_ENVIO_CANAL_ATT_SERVICEID = "s";
	protected static final String	XML_ENVIO_CANAL_ATT_VERSION = "v";
	protected static final String	XML_ENVIO_DEVICE_TAG		= "bb";
	protected static final String	XML_ENVIO_DEVICE_ATT_PHONE	= "t";
	protected static final String	XML_ENVIO_DEVICE_ATT_EMAIL	= "m";
	protected static final String	XML_ENVIO_DEVICE_ATT_PIN	= "p";
	protected static final String	XML_ENVIO_DEVICE_ATT_BATTERY = "b";
	protected static final String	XML_ENVIO_DEVICE_ATT_BLUETOOTH = "b2";
	protected static final String	XML_ENVIO_LOCATIONS_TAG		= "loc";
	protected static final String	XML_ENVIO_LOCATION_TAG		= "pos";
	protected static final String	XML_ENVIO_CONFIG_TAG		= "cf";
	
	
	/**
	 * Falls back to "0.0" if package info can't be read.
	 */
	protected static String getVersionName(Context context) 
	{
	    String sVersion = "0.0";
	    
		try 
		{
		    PackageManager manager = context.getPackageManager();
		    
		    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		    
		    sVersion = info.versionName;
		}
		catch (Exception e) 
		{
		}
	    
	    return sVersion;
	}
	
	/**
	 * Builds the whole request as UTF-8 bytes, with elements in this order: root, channel, device,
	 * loc, cf. Returns null instead of a stream when anything fails, so callers must check for
	 * null.
	 */
	public static ByteArrayOutputStream construyeXMLEnvio( Context context, 
															boolean                bPideConfig, 
															Location[]               arrLocation, 
															List<String>           oListTimestamp )
	{
		ByteArrayOutputStream   oByteArrayOutputStream  = new ByteArrayOutputStream();
		
		try
		{
			ConfigurationDAO 	  oConfigurationDAO 	  = ConfigurationDAO.getInstance( context );
			Configuration 				  oConfiguration 			    = oConfigurationDAO.getConfiguration();
			XmlSerializer 			  oXmlSerializer 		    = Xml.newSerializer();
			
			oXmlSerializer.setOutput( oByteArrayOutputStream, "UTF-8" );
			
			// raiz xml
			oXmlSerializer.startTag( null, XML_ENVIO_ROOT_TAG );
			
			// inicio del tag canal
			oXmlSerializer.startTag( null, XML_ENVIO_CANAL_TAG );
			oXmlSerializer.attribute( null, XML_ENVIO_CANAL_ATT_USERID, oConfiguration.userId );
			oXmlSerializer.attribute( null, XML_ENVIO_CANAL_ATT_PASSWORD, "YOUR_PASSWORD" );
			oXmlSerializer.attribute( null, XML_ENVIO_CANAL_ATT_SERVICEID, "TRACKIT" );
			// For example, version name "1.0" is sent as "1.0-Android".
			oXmlSerializer.attribute( null, XML_ENVIO_CANAL_ATT_VERSION, XMLStub.getVersionName(context) + "-Android" );
			oXmlSerializer.endTag( null, XML_ENVIO_CANAL_TAG );
			// fin del tag canal
			
			// inicio del tag device
			oXmlSerializer.startTag( null, XML_ENVIO_DEVICE_TAG );
			oXmlSerializer.attribute( null, XML_ENVIO_DEVICE_ATT_PHONE, DeviceInfoHelper.getPhoneNumber(context) );
			oXmlSerializer.attribute( null, XML_ENVIO_DEVICE_ATT_EMAIL, DeviceInfoHelper.getEmail() );
			oXmlSerializer.attribute( null, XML_ENVIO_DEVICE_ATT_PIN, DeviceInfoHelper.getDeviceSerial(context) );
			oXmlSerializer.attribute( null, XML_ENVIO_DEVICE_ATT_BATTERY,String.valueOf(BatteryHelper.getCurrentBattery(context) ) );
			oXmlSerializer.attribute( null, XML_ENVIO_DEVICE_ATT_BLUETOOTH, "0" );
			oXmlSerializer.endTag( null, XML_ENVIO_DEVICE_TAG );
			// fin del tag device
			
			// inicio del tag loc
			oXmlSerializer.startTag( null, XML_ENVIO_LOCATIONS_TAG );
			
			// A null array still produces an empty loc element, so the document keeps the same
			// shape.
			if ( arrLocation != null )
			{
				for ( Location oLocation : arrLocation )
				{
					boolean bResult = construyeXMLLocation( oXmlSerializer, oLocation );
					
					// Only locations written without an exception add their time, in epoch
					// milliseconds as text, to the caller's list. A null list skips this
					// bookkeeping.
					if ( bResult && oListTimestamp != null )
						oListTimestamp.add( String.valueOf(oLocation.getTime()) );
				}
			}
			oXmlSerializer.endTag( null, XML_ENVIO_LOCATIONS_TAG );
			// fin del tag loc
			
			// inicio del tag configuracion
			oXmlSerializer.startTag( null, XML_ENVIO_CONFIG_TAG );
			// "1" asks the server for configuration and "0" does not.
			oXmlSerializer.text( bPideConfig ? "1" : "0" );
			oXmlSerializer.endTag( null, XML_ENVIO_CONFIG_TAG );
			// fin del tag configuracion
			
			// fin del xml
			oXmlSerializer.endTag( null, XML_ENVIO_ROOT_TAG );
			
			oXmlSerializer.flush();
		}
		catch( Throwable oEx )
		{
			Log.d( "TGPS", "construyeXMLEnvio() excepcion " + oEx.getMessage() );
			
			// On failure the partial buffer is closed and discarded, and null is returned.
			try{ oByteArrayOutputStream.close(); } catch(Exception oException ) {}
			
			oByteArrayOutputStream 	= null;
			
			oEx.printStackTrace();
		}
		
		return oByteArrayOutputStream;
	}

	
	/**
	 * Writes one pos element. Any exception is logged and reported as false rather than thrown.
	 * Numbers use Locale.US so the decimal separator is always a dot; for example, latitude
	 * 40.4168 is written as "40.416800".
	 */
	protected static boolean construyeXMLLocation( XmlSerializer oXmlSerializer, Location oLocation ) throws Exception
	{
		boolean bResult = true;
		
		try
		{
			oXmlSerializer.startTag( null, XML_ENVIO_LOCATION_TAG );
			oXmlSerializer.attribute( null, "x", String.format(Locale.US, "%.6f", oLocation.getLatitude()) );
			oXmlSerializer.attribute( null, "y", String.format(Locale.US, "%.6f", oLocation.getLongitude()) );
			oXmlSerializer.attribute( null, "z", String.format(Locale.US, "%.2f", oLocation.getAltitude()) );
			oXmlSerializer.attribute( null, "v", String.format(Locale.US, "%.2f", oLocation.getSpeed()) );
			oXmlSerializer.attribute( null, "o", String.format(Locale.US, "%.2f", oLocation.getBearing()) );
			oXmlSerializer.attribute( null, "p", String.format(Locale.US, "%.2f", oLocation.getAccuracy()) );
			
			Date oDate = new Date( oLocation.getTime() );
			// The time is formatted in GMT with no zone suffix. For example, getTime() of 0 gives
			// "1970-01-01T00:00:00".
			SimpleDateFormat sf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
			sf.setTimeZone( TimeZone.getTimeZone("GMT") );
			
			String sTimestamp = sf.format( oDate );
			oXmlSerializer.attribute( null, "f", sTimestamp );
			// A latitude above 90 is out of range, so satellites is sent as 0 and the extras are
			// not read. Otherwise a null extras bundle throws, and the location is reported as
			// failed.
			if (oLocation.getLatitude() > 90)
				oXmlSerializer.attribute(null, "s", "0");
			else
			oXmlSerializer.attribute( null, "s", String.valueOf(oLocation.getExtras().getInt("satellites")));
			
			String sComments = LocationDAO.getLocationComments( oLocation );
			// c and dat are always written, as empty strings when there is no value.
			if ( sComments != null )
				oXmlSerializer.attribute( null, "c", sComments );
			else
				oXmlSerializer.attribute( null, "c", "" );
			
			String sLocationId = LocationDAO.getLocationId(oLocation);
			// id and i always carry the same value. A null or empty id falls back to the fixed
			// default.
			if ( sLocationId != null && sLocationId.length() > 0 )
			{
				oXmlSerializer.attribute( null, "id", sLocationId );
				oXmlSerializer.attribute( null, "i", sLocationId );
			}
			else
			{
				oXmlSerializer.attribute( null, "id", "LocatorTrackIT-0" );
				oXmlSerializer.attribute( null, "i", "LocatorTrackIT-0" );
			}
			oXmlSerializer.attribute(null, "cellid", String.valueOf(CellInfoHelper.getCellID(oLocation)));
			oXmlSerializer.attribute(null, "bsic", "-1");
			oXmlSerializer.attribute(null, "lac", String.valueOf(CellInfoHelper.getLAC(oLocation)));
			oXmlSerializer.attribute(null, "rac", "-1");
			oXmlSerializer.attribute(null, "mnc", String.valueOf(CellInfoHelper.getMNC(oLocation)));
			oXmlSerializer.attribute(null, "mcc", String.valueOf(CellInfoHelper.getMCC(oLocation)));
			oXmlSerializer.attribute(null, "rssi", String.valueOf(CellInfoHelper.getRSSI(oLocation)));
			
			String sExtra = LocationDAO.getLocationExtra( oLocation );
			if ( sExtra != null )
				oXmlSerializer.attribute( null, "dat", sExtra );
			else 
				oXmlSerializer.attribute( null, "dat", "" );
			
			oXmlSerializer.attribute( null, "bat", String.valueOf(BatteryHelper.getBattery(oLocation)) );
			oXmlSerializer.attribute( null, "st", String.valueOf(CellInfoHelper.getCoverage(oLocation)) );
			
			oXmlSerializer.endTag( null, XML_ENVIO_LOCATION_TAG );
		}
		catch ( Exception oEx )
		{
			Log.e( "TGPS", "Exception construyeXMLLocation = " + oEx.getMessage() );
			
			bResult = false;
		}
		
		return bResult;
	}
	
	
	/**
	 * Parses the server reply into a RespuestaSendLocations. Tag names match case-insensitively
	 * and unknown tags are ignored. It returns null only on XmlPullParserException.
	 */
	public static RespuestaSendLocations parsearXMLRespuesta( Context context, StringReader oReader )
	{
		RespuestaSendLocations			oRespuesta = null;				
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware( false );
			
		  XmlPullParser oXmlpp = factory.newPullParser();
		  oXmlpp.setInput(oReader);
		  
		  int    iEventType = oXmlpp.getEventType();
		  String sCurrentTag= "";
		  
		  oRespuesta = new RespuestaSendLocations();
		  
	    while ( iEventType != XmlPullParser.END_DOCUMENT )
	    { 
	      switch ( iEventType )
	      {
	      	case XmlPullParser.START_TAG:
	        	sCurrentTag = oXmlpp.getName();
	        	if (sCurrentTag.equalsIgnoreCase( "a" )) 
	        	{
	          	// la raiz no lleva datos
	        	} 
	        	else if ( sCurrentTag.equalsIgnoreCase("res") )
	        	{
	        		// Unlike the other tags, res copies its attributes through a map, so a missing
	        		// attribute becomes null.
	        		Map<String, String> mapAtributos = getAttributes( oXmlpp );
	        	  oRespuesta.res.commandId 		 = mapAtributos.get( "commandId" );
	        	  oRespuesta.res.contextID 		 = mapAtributos.get( "contextID" );
	        	  oRespuesta.res.faultactor 	 = mapAtributos.get( "faultactor" );
	        	  oRespuesta.res.faultcode 		 = mapAtributos.get( "faultcode" );
	        	  oRespuesta.res.faultresult 	 = mapAtributos.get( "faultresult" );
	        	  oRespuesta.res.faultstring 	 = mapAtributos.get( "faultstring" );
	          }
	        	else if ( sCurrentTag.equalsIgnoreCase("dt") )
	        	{
	        		oRespuesta.dt.auto = oXmlpp.getAttributeValue(null,"auto");
	        		oRespuesta.dt.dh	 = oXmlpp.getAttributeValue(null,"dh" );
	        		oRespuesta.dt.gr	 = oXmlpp.getAttributeValue(null,"gr" );
	        		oRespuesta.dt.hf	 = oXmlpp.getAttributeValue(null,"hf" );
	        		oRespuesta.dt.hi	 = oXmlpp.getAttributeValue(null,"hi" );
	        		oRespuesta.dt.mc	 = oXmlpp.getAttributeValue(null,"mc" );
	        		oRespuesta.dt.mp	 = oXmlpp.getAttributeValue(null,"mp" );
	        		oRespuesta.dt.ms	 = oXmlpp.getAttributeValue(null,"ms" );
	        		oRespuesta.dt.pa	 = oXmlpp.getAttributeValue(null,"pa" );
	        		oRespuesta.dt.pe	 = oXmlpp.getAttributeValue(null,"pe" );
	        		oRespuesta.dt.pm	 = oXmlpp.getAttributeValue(null,"pm" );
	        		oRespuesta.dt.vr	 = oXmlpp.getAttributeValue(null,"vr" );
	        	}
	        	else if ( sCurrentTag.equalsIgnoreCase("sos") )
	        	{
	        		oRespuesta.sos.asuntomail = oXmlpp.getAttributeValue(null,"asuntomail");
	        		oRespuesta.sos.cuerpomail = oXmlpp.getAttributeValue(null,"cuerpomail");
	        	  oRespuesta.sos.emails 		= oXmlpp.getAttributeValue(null,"emails");
	        	  oRespuesta.sos.textsms 		= oXmlpp.getAttributeValue(null,"textsms");
	        	  oRespuesta.sos.tlfllam 		= oXmlpp.getAttributeValue(null,"tlfllam");
	        	  oRespuesta.sos.tlfsms 		= oXmlpp.getAttributeValue(null,"tlfsms");
	        	}
	        	else if ( sCurrentTag.equalsIgnoreCase("pdi") )
	        	{
	        		// Pdi is an inner class, so it needs the enclosing response instance. Each pdi
	        		// element adds one entry, and repeated ids are kept.
	        		RespuestaSendLocations.Pdi pdi = oRespuesta.new Pdi();
	        		
	          	pdi.id  = oXmlpp.getAttributeValue( null, "id" );
	          	pdi.nombre 	= oXmlpp.getAttributeValue( null, "nombre" );
	          	pdi.geo 	 	= oXmlpp.getAttributeValue( null, "geo");
	          	
	          	oRespuesta.pdis.add( pdi );
	        	}
	        	break;
	      
	      	case XmlPullParser.END_TAG:
	        	// Clearing the current tag on every end tag means only text that directly follows
	        	// the res, dt or sos start tag is captured.
	        	sCurrentTag = "";
	        	break;
	      
	      	case XmlPullParser.TEXT:
	        	if (sCurrentTag.equalsIgnoreCase( "res" )) 
	        	{
	        		oRespuesta.res.value = oXmlpp.getText();
	        	}
	        	else if (sCurrentTag.equalsIgnoreCase( "dt" ))
	        	{
	        		oRespuesta.dt.value = oXmlpp.getText();
	        	}
	        	else if (sCurrentTag.equalsIgnoreCase( "sos" ))
	        	{
	        		oRespuesta.sos.value = oXmlpp.getText();
	        	}
	        	break;
				}

	      // An error while advancing is treated as end of document, so whatever was parsed so far
	      // is returned instead of null.
	      try 
	      {
	      	iEventType = oXmlpp.next();
	      }
	      catch(Exception ne) 
	      {
	      	iEventType = XmlPullParser.END_DOCUMENT;
	      }
	    } 
		}
		catch ( XmlPullParserException oEx )
		{
			oRespuesta 	= null;
		}
		
		return oRespuesta;
	}
	
  /**
   * Copies every attribute of the current start tag. If names repeat, the last value wins.
   */
  protected static Map<String, String> getAttributes( XmlPullParser oParser )
  {
    Map<String, String> attributes = new HashMap<String, String>();
    for( int i=0, max=oParser.getAttributeCount(); i<max; i++ )
      attributes.put( oParser.getAttributeName( i ),
                      oParser.getAttributeValue( i ));

    return attributes;
  }
}
