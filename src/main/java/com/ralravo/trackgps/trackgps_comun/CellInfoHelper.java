/*
 * Collects the phone's current cell identity (MCC, MNC, cell id, LAC) and a coarse coverage level,
 * stores them as integer extras on a Location, and reads them back. getCellInfo first checks
 * airplane mode and SIM state, then reads a GSM cell location if a location permission is granted
 * and splits the network operator code into MCC and MNC. It also derives coverage from the shared
 * static rssi and the mobile network subtype. fillLocation(Context, Location) writes that result
 * under the EXTRA_CELL_* keys that the get* readers use. setRSSI should run first, or rssi stays
 * -257. Separate helpers query or switch mobile data through reflection.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CellInfoHelper {
    /**
     * These keys are shared by fillLocation and the get* readers, so renaming one stops values
     * stored earlier from being read back.
     */
    public static final String EXTRA_CELL_MCC = "org.ralravo.es.trackgps.EXTRA_CELL_MCC";
    public static final String EXTRA_CELL_MNC = "org.ralravo.es.trackgps.EXTRA_CELL_MNC";
    public static final String EXTRA_CELL_CID = "org.ralravo.es.trackgps.EXTRA_CELL_CID";
    public static final String EXTRA_CELL_LAC = "org.ralravo.es.trackgps.EXTRA_CELL_LAC";
    public static final String EXTRA_CELL_RSSI = "org.ralravo.es.trackgps.EXTRA_CELL_RSSI";
	public static final String EXTRA_CELL_COVERAGE = "org.ralravo.es.trackgps.EXTRA_CELL_COVERAGE";

    /**
     * The setting is read with a default of 0, so a missing setting counts as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
		final boolean bON = Settings.System.getInt(context.getContentResolver(), 
        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    	Log.d("TGPS", "isAirplaneModeOn "+Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)+" "+bON);
        return bON;
    }

    /**
     * Only SIM_STATE_READY counts; an absent, locked or unknown SIM gives false, which getCellInfo
     * and fillLocation handle the same way as airplane mode.
     */
    public static boolean isSIMReady(Context context) {
        TelephonyManager oTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	Log.d("TGPS", "isSIMReady "+oTelephonyManager.getSimState()+" "+TelephonyManager.SIM_STATE_READY);
        return oTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
	
	/**
	 * Any state not listed, or an exception, falls through to "SIM_STATE_NETWORK_UNKNOWN".
	 */
	public static String getSIMStateAsString(Context context) {
		try {
			TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = telMgr.getSimState();
			if (simState == TelephonyManager.SIM_STATE_UNKNOWN) {
				return "SIM_STATE_UNKNOWN";
			}
			if (simState == TelephonyManager.SIM_STATE_ABSENT) {
				return "SIM_STATE_ABSENT";
			}
			if (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
				return "SIM_STATE_PIN_REQUIRED";
			}
			if (simState == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
				return "SIM_STATE_PUK_REQUIRED";
			}
			if (simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
				return "SIM_STATE_NETWORK_LOCKED";
			}
			if (simState == TelephonyManager.SIM_STATE_READY) {
				return "SIM_STATE_READY";
			}
		} catch (Exception e) {
		}
		return "SIM_STATE_NETWORK_UNKNOWN";
	}
    
    /**
     * Returns the mobile network's subtype only while it is connected or connecting, and -1
     * otherwise. Coverage does not treat -1 as unknown; it falls to the switch's default branch.
     */
    private static int getMobileNetworkSubtype(Context context) {
    	int iSubType = -1;

        ConnectivityManager oConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (oConnectivityManager != null) {
            NetworkInfo oNetworkInfo = oConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (oNetworkInfo != null) {
                if(oNetworkInfo.isConnectedOrConnecting())
                    iSubType = oNetworkInfo.getSubtype();
            }
        }

        return iSubType;
    }
    
    public static void enableData(Context context, boolean bOnOff) {
        final int  iSDKVersion = Build.VERSION.SDK_INT;
		try {
			// On API level 8, the object behind the non-public getITelephony is fetched and its
			// enableDataConnectivity or disableDataConnectivity method is invoked.
			if (iSDKVersion == 8) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
				Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName()); 
				Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony"); 
				getITelephonyMethod.setAccessible(true); //Make it possible to access the method
				//Invoke getITelephony() to get the ITelephony interface 
				Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
				Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
				Method dataConnSwitchmethod;
				if (bOnOff) {
					dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");
				} else {
					dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");
				}
				dataConnSwitchmethod.setAccessible(true); 
				dataConnSwitchmethod.invoke(ITelephonyStub);
			} else {
				// On any other level, ConnectivityManager's private mService field is read and
				// setMobileDataEnabled(boolean) is invoked on it. Failures are only logged, so the
				// caller cannot tell whether data was switched.
				final ConnectivityManager conman = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Class<?> conmanClass = Class.forName(conman.getClass().getName());
				Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				Object iConnectivityManager = iConnectivityManagerField.get(conman);
				Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
				Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(iConnectivityManager, bOnOff);
			}
		} catch (Exception e) {
			Log.e("TGPS", "Error turning on/off data");
		}

    }

    /**
     * True only for DATA_DISCONNECTED; connected, connecting, suspended and unrecognised states,
     * or a null TelephonyManager, all give false.
     */
    public static boolean isDataDisconnected(Context context) {
    	boolean bResult = false;
 
        TelephonyManager oTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (oTelephonyManager != null) {
            final int antenna_conexion = oTelephonyManager.getDataState();
            
            switch (antenna_conexion) {
                case TelephonyManager.DATA_CONNECTED:
                case TelephonyManager.DATA_CONNECTING:

                case TelephonyManager.DATA_SUSPENDED:
                    bResult = false;
                    break;

                case TelephonyManager.DATA_DISCONNECTED:
                    bResult = true;
                    break;

                default:
                	break;
            }
		}
        
        return bResult;
    }

    /**
     * Calls the non-public getMobileDataEnabled by reflection and negates the result. If the
     * lookup or the call throws, bResult stays true and the method reports false, meaning "not
     * disabled".
     */
    public static boolean isDataDisabled(Context context) {
    	boolean bResult = true;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
    		Class<?> cmClass = Class.forName(cm.getClass().getName()); 
    		Method method = cmClass.getDeclaredMethod("getMobileDataEnabled"); 
    		method.setAccessible(true); //Make the method callable
    		//get the setting for "mobile data"
    		bResult = ((Boolean)method.invoke(cm)).booleanValue();
        } catch (Exception e) {
        }
        
        return !bResult;
    }

    /**
     * The checks run in a fixed order: subtype 0 gives -1, then rssi below -131 gives 0, then a
     * disconnected data state gives 1, and only after that does the subtype pick 2 or 3 (any other
     * subtype gives 1). Example: with rssi still at -257, every subtype except 0 yields 0. With
     * rssi -80, data connected and a subtype of -1, the result is 1 from the default branch.
     */
    private static int getCoverageValueFromRSSIAndNetworkSubtype(Context context, int rssi, int iSubType) {
        if (iSubType == 0) {
            Log.d("TGPS", "Unknown");
            
            return -1;
        }
        
        if (rssi < -131) {
            Log.d("TGPS", "No coverage");
            
            return 0;
        }

        if (isDataDisconnected(context)) {
            Log.d("TGPS", "Data OFF");
            
            return 1;
        }

        switch (iSubType) {
        case TelephonyManager.NETWORK_TYPE_1xRTT: 
        case TelephonyManager.NETWORK_TYPE_CDMA: 
        case TelephonyManager.NETWORK_TYPE_EDGE: 
    	case TelephonyManager.NETWORK_TYPE_GPRS: 
        case TelephonyManager.NETWORK_TYPE_IDEN: 
            Log.d("TGPS", "2G");
        	
        	return 2;

        case TelephonyManager.NETWORK_TYPE_HSDPA: 
        case TelephonyManager.NETWORK_TYPE_HSPA: 
        case TelephonyManager.NETWORK_TYPE_HSUPA: 
        case TelephonyManager.NETWORK_TYPE_EVDO_0: 
        case TelephonyManager.NETWORK_TYPE_EVDO_A: 
        case TelephonyManager.NETWORK_TYPE_EVDO_B: 
        case TelephonyManager.NETWORK_TYPE_UMTS: 
            Log.d("TGPS", "3G");
        	
        	return 3;
	
        case TelephonyManager.NETWORK_TYPE_HSPAP: 
        case TelephonyManager.NETWORK_TYPE_EHRPD: 
        case TelephonyManager.NETWORK_TYPE_LTE: 
        case TelephonyManager.NETWORK_TYPE_UNKNOWN: 
        default:
            Log.d("TGPS", "Default");
        	
        	return 1;
        }
    }
    
    /**
     * getCellInfo reads this shared signal value for coverage, and fillLocation(Context, Location)
     * stores it as the RSSI extra. Its initial -257 is below the -131 threshold, so coverage comes
     * out 0 until setRSSI is called.
     */
    protected static int rssi = -257;
    
    public static void setRSSI(int iValue) {
    	rssi = iValue;
    }

    public static int getRSSI() {
    	return rssi;
    }
    
    /**
     * Adds the six keys to the Location's existing extras, or to a new Bundle if it has none, then
     * sets the bundle back. Other extras are kept and these six keys are overwritten.
     */
    public static void fillLocation(Location location, 
			int mcc, int mnc,
			int cellID, int lac,
			int rssi, 
			int coverage) {

		Bundle bundle = location.getExtras();
    	if (bundle == null) {
    		bundle = new Bundle();
    	}
    	
    	bundle.putInt(CellInfoHelper.EXTRA_CELL_MCC, mcc);
    	bundle.putInt(CellInfoHelper.EXTRA_CELL_MNC, mnc);
    	bundle.putInt(CellInfoHelper.EXTRA_CELL_CID, cellID);
    	bundle.putInt(CellInfoHelper.EXTRA_CELL_LAC, lac);
    	bundle.putInt(CellInfoHelper.EXTRA_CELL_RSSI, rssi);
    	bundle.putInt(CellInfoHelper.EXTRA_CELL_COVERAGE, coverage);
    	
    	location.setExtras(bundle);
    }

    /**
     * Has getters only; getCellInfo assigns the private fields directly, which the enclosing class
     * is allowed to do. There is no RSSI field, so callers take RSSI from the static rssi.
     */
    public static class CellInfoHolder {
    	private int mcc;
    	public int getMcc() {
			return mcc;
		}

		public int getMnc() {
			return mnc;
		}

		public int getCellId() {
			return cellId;
		}

		public int getLac() {
			return lac;
		}

		public int getCoverage() {
			return coverage;
		}

		private int mnc;
    	private int cellId;
    	private int lac;
    	private int coverage;
    }
    
    /**
     * The ids start at -5, which survives only when TelephonyManager is null; coverage then stays
     * -1.
     */
    public static CellInfoHolder getCellInfo(Context context) {
    	int mcc = -5;
    	int mnc = -5;
    	int cellId = -5;
    	int lac = -5;
    	
    	int coverage = -1;
    	
		if (isAirplaneModeOn(context) || !isSIMReady(context)) {
			Log.d("TGPS", "Airplane mode OR no SIM");

			// Airplane mode or a SIM that is not ready sets all five values to -1 and skips every
			// telephony read.
			mcc = mnc = cellId = lac = coverage = -1;
		} else {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm != null) {
				// -2 marks ids that were not filled in later; MNC keeps -2 when the operator
				// string has three characters or fewer.
				mcc = mnc = cellId = lac = -2;

	    		GsmCellLocation gsmlocation = null;
	    		// Cell location is only read when a location permission is granted, and only a GSM one
	    		if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	    			gsmlocation = null;
	    		} else {
	    			// Only a GSM cell location is used. Any other CellLocation subclass leaves
	    			// gsmlocation null, and the ids become -3.
	    			CellLocation oCellLocation = tm.getCellLocation();
	    			if (oCellLocation instanceof GsmCellLocation)
	    				gsmlocation = (GsmCellLocation)oCellLocation;
	    		}

	    		if (gsmlocation != null) 
	    		{
					try {
					    cellId = gsmlocation.getCid();
					    lac = gsmlocation.getLac();
					    
					    // The operator string is the MCC followed by the MNC. For "21407" the
					    // first three characters give mcc 214, and parseInt on the rest gives mnc
					    // 7, dropping the leading zero. A string of three characters or fewer is
					    // parsed whole as the MCC.
					    String networkOperator = tm.getNetworkOperator();
					    if (networkOperator != null && networkOperator.length() > 3) {
					    	mcc = Integer.parseInt(networkOperator.substring(0, 3));
					        mnc = Integer.parseInt(networkOperator.substring(3));
					    } else if (networkOperator != null && networkOperator.length() >= 0){
							mcc = Integer.parseInt(networkOperator);
					    } else if (networkOperator == null){
					    	mcc = mnc = cellId = lac = -4;
					    }
					} catch (Exception e) {
						// Any exception, such as a non-numeric operator string, overwrites all
						// four ids with -4, including the cellId and lac already read.
						mcc = mnc = cellId = lac = -4;
					}
	    		} else {
				    // -3 means either no location permission was granted or the cell location is
				    // not GSM.
				    mcc = mnc = cellId = lac = -3;
	    		}

				try {
					// Coverage is computed even when the ids failed; an exception while computing
					// it gives -1.
					coverage = CellInfoHelper.getCoverageValueFromRSSIAndNetworkSubtype(context, rssi, CellInfoHelper.getMobileNetworkSubtype(context));
				} catch (Exception e) {
					coverage = -1;
				}
                
                Log.d("TGPS", "CELL: mcc = "+mcc+" ; mnc = "+ mnc+ " ; lac = "+lac+" ; cellID = "+cellId);
			}
		}
		
        CellInfoHolder cellInfo = new CellInfoHolder();
        cellInfo.mcc = mcc;
        cellInfo.mnc = mnc;
        cellInfo.cellId = cellId;
        cellInfo.lac = lac;
        cellInfo.coverage = coverage;
		
		return cellInfo;
    }
    
    public static void fillLocation(Context context, Location location) {
    	// This path writes -1 to all six extras, RSSI included, without calling getCellInfo. On
    	// the other path, RSSI comes from the static rssi rather than from the holder.
    	if (isAirplaneModeOn(context) || !isSIMReady(context)) {
			Log.d("TGPS", "Airplane mode OR no SIM");
			
	        CellInfoHelper.fillLocation(location, -1, -1, -1, -1, -1, -1);
    	} else {
    		CellInfoHelper.CellInfoHolder cellInfoHolder = getCellInfo(context);
	        CellInfoHelper.fillLocation(location, 
	        						cellInfoHolder.mcc, 
	        						cellInfoHolder.mnc,
	        						cellInfoHolder.cellId,
	        						cellInfoHolder.lac,
	        						rssi, 
	        						cellInfoHolder.coverage);
    	}
    }
    
    /**
     * Bundle.getInt returns 0 for a missing key, so -1 comes back only when the Location has no
     * extras at all; a Location whose extras lack this key reads 0. The other readers below behave
     * the same way.
     */
    public static int getMCC(Location location) {
    	int mcc = -1;
    	
		Bundle bundle = location.getExtras();
		if (bundle != null) {
			mcc = bundle.getInt(CellInfoHelper.EXTRA_CELL_MCC);
		}
		
		return mcc;
    }
    
    public static int getMNC(Location location) {
    	int mnc = -1;
    	
		Bundle bundle = location.getExtras();
		if (bundle != null) {
			mnc = bundle.getInt(CellInfoHelper.EXTRA_CELL_MNC);
		}
		
		return mnc;
    }
    
    public static int getLAC(Location location) {
    	int lac = -1;
    	
		Bundle bundle = location.getExtras();
		if (bundle != null) {
			lac = bundle.getInt(CellInfoHelper.EXTRA_CELL_LAC);
		}
		
		return lac;
    }

    public static int getCellID(Location location) {
    	int cellid = -1;
    	
		Bundle bundle = location.getExtras();
		if (bundle != null) {
    		cellid = bundle.getInt(CellInfoHelper.EXTRA_CELL_CID);
		}
		
		return cellid;
    }
    
    /**
     * A -1 here can come from a Location without extras or from the airplane-mode / no-SIM path of
     * fillLocation.
     */
    public static int getRSSI(Location location) {
    	int rssi = -1;
    	
		Bundle bundle = location.getExtras();
		if (bundle != null) {
			rssi = bundle.getInt(CellInfoHelper.EXTRA_CELL_RSSI);
		}
		
		return rssi;
    }

    /**
     * A -1 here can mean no extras, subtype 0, a failed coverage computation, or airplane mode /
     * no SIM.
     */
    public static int getCoverage(Location location) {
    	int coverage = -1;
    	
		Bundle bundle = location.getExtras();
		if (bundle != null) {
			coverage = bundle.getInt(CellInfoHelper.EXTRA_CELL_COVERAGE);
		}
		
		return coverage;
    }
}
