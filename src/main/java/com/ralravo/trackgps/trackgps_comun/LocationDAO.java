/*
 * Stores location fixes in one SQLite table and rebuilds them as Location objects. Location extras
 * carry satellites, comments, extra text and id, while cell and battery values are written and
 * read through CellInfoHelper and BatteryHelper. Callers get the shared instance from getInstance;
 * insertLocation adds a row, getTopNLocations reads the newest rows and deleteLocations removes
 * rows by timestamp, which is the primary key. The instance methods synchronize on that one
 * instance, and each opens the database, does its work and closes it again. Static factories build
 * marker locations whose latitude and longitude are set above 90, outside the range of a real fix.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper calls onCreate when the database file is new, or onUpgrade when its stored
 * version is lower than DATABASE_VERSION, the first time a database handle is requested.
 */
public class LocationDAO extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Locations";
	/**
	 * Raising this number makes onUpgrade run on existing databases, and onUpgrade only migrates
	 * from 2 to 3, so a new version needs its own step there.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String LOCATION_TABLE_NAME = "location";
	private static final String LOCATION_TABLE_COLUMN_ID = "id";
	private static final String LOCATION_TABLE_COLUMN_TIMESTAMP = "timestamp";
	private static final String LOCATION_TABLE_COLUMN_LATITUDE = "latitude";
	private static final String LOCATION_TABLE_COLUMN_LONGITUDE = "longitude";
	private static final String LOCATION_TABLE_COLUMN_ALTITUDE = "altitude";
	private static final String LOCATION_TABLE_COLUMN_SPEED = "speed";
	private static final String LOCATION_TABLE_COLUMN_BEARING = "bearing";
	private static final String LOCATION_TABLE_COLUMN_ACCURACY = "accuracy";
	private static final String LOCATION_TABLE_COLUMN_SATELLITES = "satellites";
	private static final String LOCATION_TABLE_COLUMN_CELL_MCC = "cellmcc";
	private static final String LOCATION_TABLE_COLUMN_CELL_MNC = "cellmnc";
	private static final String LOCATION_TABLE_COLUMN_CELL_LAC = "celllac";
	private static final String LOCATION_TABLE_COLUMN_CELL_CID = "cellcid";
	private static final String LOCATION_TABLE_COLUMN_CELL_RSSI = "rssi";
	private static final String LOCATION_TABLE_COLUMN_CELL_COVERAGE = "coverage";
	private static final String LOCATION_TABLE_COLUMN_BATTERY = "battery";
	private static final String LOCATION_TABLE_COLUMN_COMMENTS = "comments";
	private static final String LOCATION_TABLE_COLUMN_EXTRA = "extra";

	/**
	 * The timestamp is the primary key, so at most one row can exist per millisecond value; a
	 * second insert with the same getTime() fails and insertLocation returns -1. Speed, bearing
	 * and accuracy are stored as REAL and read back as float.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ LOCATION_TABLE_NAME + "(" + LOCATION_TABLE_COLUMN_TIMESTAMP
			+ " INTEGER, " + LOCATION_TABLE_COLUMN_LATITUDE + " REAL, "
			+ LOCATION_TABLE_COLUMN_LONGITUDE + " REAL, "
			+ LOCATION_TABLE_COLUMN_ALTITUDE + " REAL, "
			+ LOCATION_TABLE_COLUMN_SPEED + " REAL, "
			+ LOCATION_TABLE_COLUMN_BEARING + " REAL, "
			+ LOCATION_TABLE_COLUMN_ACCURACY + " REAL, "
			+ LOCATION_TABLE_COLUMN_SATELLITES + " INTEGER, "
			+ LOCATION_TABLE_COLUMN_CELL_MCC + " INTEGER, "
			+ LOCATION_TABLE_COLUMN_CELL_MNC + " INTEGER, "
			+ LOCATION_TABLE_COLUMN_CELL_LAC + " INTEGER, "
			+ LOCATION_TABLE_COLUMN_CELL_CID + " INTEGER, "
			+ LOCATION_TABLE_COLUMN_CELL_RSSI + " INTEGER, "
			+ LOCATION_TABLE_COLUMN_CELL_COVERAGE + " INTEGER, "
			+ LOCATION_TABLE_COLUMN_BATTERY + " INTEGER, "
			+ LOCATION_TABLE_COLUMN_COMMENTS + " TEXT, "
			+ LOCATION_TABLE_COLUMN_EXTRA + " TEXT, "
			+ LOCATION_TABLE_COLUMN_ID + " TEXT, " + "PRIMARY KEY("
			+ LOCATION_TABLE_COLUMN_TIMESTAMP + " DESC));";

	/**
	 * Shared instance, created lazily under the class lock in getInstance and never reset.
	 */
	private static LocationDAO mInstance = null;

	/**
	 * Wraps the application context rather than the one passed in, so the long-lived instance
	 * keeps no reference to a caller's activity or service. Later calls ignore ctx and return the
	 * first instance.
	 */
	public static synchronized LocationDAO getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new LocationDAO(ctx.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Protected so that normal callers go through getInstance; the null argument selects the
	 * default cursor factory.
	 */
	protected LocationDAO(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase oSQLiteDatabase) {
		oSQLiteDatabase.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 2 to 3 is handled: the id column is appended and existing
		// rows get an empty string. Any other version pair leaves the schema as it is.
		if (oldVersion == 2 && newVersion == 3) {
			db.execSQL("ALTER TABLE " + LOCATION_TABLE_NAME + " ADD COLUMN "
					+ LOCATION_TABLE_COLUMN_ID + " TEXT DEFAULT ''");
		}
	}

	/**
	 * Copies each field of the fix into one row, taking satellites, comments, extra and id from
	 * the Location's extras and the cell and battery values from the helpers. Returns the new row
	 * id, or -1 when the database cannot be opened or SQLiteDatabase.insert fails, for example on
	 * a duplicate timestamp. Exceptions are printed, not thrown.
	 */
	public synchronized long insertLocation(Location oLocation) {
		long insertedRowId = -1;
		// getLocationCount opens and closes the database by itself, so this log runs before the
		// writable handle below is taken.
		Log.d("TGPS", "# ROWS BEFORE INSERT = " + getLocationCount());

		SQLiteDatabase oSQLiteDatabase = null;
		try {
			oSQLiteDatabase = this.getWritableDatabase();
		} catch (Exception ex) {
			Log.e("TGPS",
					"insertLocation exception " + ex.getMessage());
		}

		// getWritableDatabase failed and the exception was only logged, so nothing is written.
		if (oSQLiteDatabase == null) {
			return -1;
		}

		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(LOCATION_TABLE_COLUMN_TIMESTAMP,
					oLocation.getTime());
			contentValues.put(LOCATION_TABLE_COLUMN_LATITUDE,
					oLocation.getLatitude());
			contentValues.put(LOCATION_TABLE_COLUMN_LONGITUDE,
					oLocation.getLongitude());
			contentValues.put(LOCATION_TABLE_COLUMN_ALTITUDE,
					oLocation.getAltitude());
			contentValues.put(LOCATION_TABLE_COLUMN_SPEED, oLocation.getSpeed());
			contentValues.put(LOCATION_TABLE_COLUMN_BEARING,
					oLocation.getBearing());
			contentValues.put(LOCATION_TABLE_COLUMN_ACCURACY,
					oLocation.getAccuracy());
			contentValues.put(LOCATION_TABLE_COLUMN_SATELLITES,
					getLocationSatellites(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_CELL_MCC,
					CellInfoHelper.getMCC(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_CELL_MNC,
					CellInfoHelper.getMNC(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_CELL_LAC,
					CellInfoHelper.getLAC(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_CELL_CID,
					CellInfoHelper.getCellID(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_CELL_RSSI,
					CellInfoHelper.getRSSI(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_CELL_COVERAGE,
					CellInfoHelper.getCoverage(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_BATTERY,
					BatteryHelper.getBattery(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_COMMENTS,
					getLocationComments(oLocation));
			contentValues.put(LOCATION_TABLE_COLUMN_EXTRA,
					getLocationExtra(oLocation));
			// Null when the Location has no extras or no id entry; the column then holds NULL.
			contentValues.put(LOCATION_TABLE_COLUMN_ID, getLocationId(oLocation));
			insertedRowId = oSQLiteDatabase.insert(LOCATION_TABLE_NAME,
					null, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database is closed after every call, and the next call reopens it through the
			// helper.
			if (oSQLiteDatabase != null) {
				if (oSQLiteDatabase.isOpen()) {
					oSQLiteDatabase.close();
				}
			}
		}

		Log.d("TGPS", "# ROWS AFTER INSERT = " + getLocationCount());

		return insertedRowId;
	}

	/**
	 * Returns up to count rows, newest timestamp first, rebuilt as GPS-provider Location objects
	 * in that order. Returns null rather than an empty array when the database cannot be opened,
	 * the table is empty, or the query throws. For count 5 with three stored rows, the array has
	 * length 3.
	 */
	public synchronized Location[] getTopNLocations(int count) {
		Location[] arrLocation = null;

		SQLiteDatabase oSQLiteDatabase = null;
		try {
			oSQLiteDatabase = this.getReadableDatabase();
		} catch (Exception ex) {
			Log.e("TGPS",
					"getTopNLocations exception " + ex.getMessage());
		}

		if (oSQLiteDatabase == null) {
			return arrLocation;
		}

		Cursor oCursor;
		try {
			oCursor = oSQLiteDatabase.query(LOCATION_TABLE_NAME, null, null,
					null, null, null, LOCATION_TABLE_COLUMN_TIMESTAMP + " DESC",
					String.valueOf(count));
			if (oCursor != null) {
				if (oCursor.getCount() > 0) {
					// The array is sized from the cursor, so iPosition, advanced once per row,
					// stays within bounds.
					arrLocation = new Location[oCursor.getCount()];
					oCursor.moveToFirst();
					int iPosition = 0;
					while (!oCursor.isAfterLast()) {
						Location oLocation = new Location(
								LocationManager.GPS_PROVIDER);
						oLocation
								.setTime(oCursor.getLong(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_TIMESTAMP)));
						oLocation.setLatitude(oCursor.getDouble(oCursor
								.getColumnIndex(LOCATION_TABLE_COLUMN_LATITUDE)));
						oLocation
								.setLongitude(oCursor.getDouble(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_LONGITUDE)));
						oLocation
								.setAltitude(oCursor.getDouble(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_ALTITUDE)));
						oLocation
								.setSpeed(oCursor.getFloat(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_SPEED)));
						oLocation
								.setBearing(oCursor.getFloat(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_BEARING)));
						oLocation
								.setAccuracy(oCursor.getFloat(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_ACCURACY)));
						CellInfoHelper.fillLocation(
								oLocation,
								oCursor.getInt(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_CELL_MCC)),
								oCursor.getInt(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_CELL_MNC)),
								oCursor.getInt(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_CELL_CID)),
								oCursor.getInt(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_CELL_LAC)),
								oCursor.getInt(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_CELL_RSSI)),
								oCursor.getInt(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_CELL_COVERAGE)));
						// Each put* call below writes into the Location's extras only when a
						// bundle already exists; without one the value read from the row is
						// dropped.
						LocationDAO.putLocationSatellites(oLocation,
								oCursor.getInt(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_SATELLITES)));
						BatteryHelper
								.fillLocation(
										oLocation,
										oCursor.getInt(oCursor
												.getColumnIndex(LOCATION_TABLE_COLUMN_BATTERY)));
						LocationDAO.putLocationComments(oLocation, oCursor
								.getString(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_COMMENTS)));
						LocationDAO.putLocationExtra(oLocation, oCursor
								.getString(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_EXTRA)));
						LocationDAO.putLocationId(oLocation, oCursor
								.getString(oCursor
										.getColumnIndex(LOCATION_TABLE_COLUMN_ID)));

						arrLocation[iPosition] = oLocation;
						oCursor.moveToNext();
						iPosition++;
					}
				}
				if (!oCursor.isClosed()) {
					oCursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oSQLiteDatabase != null) {
				if (oSQLiteDatabase.isOpen()) {
					oSQLiteDatabase.close();
				}
			}
		}

		return arrLocation;
	}

	/**
	 * Deletes the rows whose timestamp equals getTime() of each given location, such as the array
	 * returned by getTopNLocations. Returns 0 for a null or empty array, otherwise the result of
	 * the list overload.
	 */
	public synchronized long deleteLocations(Location[] arrLocation) {
		if (arrLocation != null && arrLocation.length >= 1) {
			List<String> oListIDs = new ArrayList<String>();
			for (Location oLocation : arrLocation) {
				// Timestamps become strings because the delete takes its bound arguments as
				// strings.
				oListIDs.add(String.valueOf(oLocation.getTime()));
			}

			return deleteLocations(oListIDs);
		}
		return 0;
	}

	/**
	 * Builds the comma-separated ? markers for an IN clause: len 3 gives "?,?,?" and len 0 gives
	 * an empty string.
	 */
	protected String makePlaceholders(int len) {
		String sPlaceholder = "";
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sPlaceholder += ",";
			}
			sPlaceholder += "?";
		}

		return sPlaceholder;
	}

	/**
	 * Deletes every row whose timestamp is in the list with one DELETE inside a transaction and
	 * returns the number of rows removed. Returns 0 for a null or empty list, -1 when the database
	 * cannot be opened, and 0 if the delete throws.
	 */
	public synchronized long deleteLocations(List<String> oListIDs) {
		long affectedRows = 0;
		
		if (oListIDs != null && oListIDs.size() >= 1) {
			Log.d("TGPS", "# ROWS BEFORE DELETE = " + getLocationCount());

			SQLiteDatabase oSQLiteDatabase = null;
			try {
				oSQLiteDatabase = this.getWritableDatabase();
			} catch (Exception ex) {
				Log.e("TGPS",
						"deleteLocations exception " + ex.getMessage());
			}

			if (oSQLiteDatabase == null) {
				return -1;
			}

			try {
				// Copies the list into an array because SQLiteDatabase.delete takes its bound
				// arguments as a String[].
				String[] arrIDs = new String[oListIDs.size()];
				int iPosition = 0;
				for (String sID : oListIDs) {
					arrIDs[iPosition] = sID;
					iPosition++;
				}

				oSQLiteDatabase.beginTransaction();

				// Execute single DELETE statement to delete saved Locations
				affectedRows = oSQLiteDatabase.delete(LOCATION_TABLE_NAME,
						LOCATION_TABLE_COLUMN_TIMESTAMP + " IN ("
								+ makePlaceholders(arrIDs.length) + ")", arrIDs);
				Log.d("TGPS", "affectedRows = " + affectedRows);

				// Marks the transaction for commit; if delete throws first, endTransaction in the
				// finally block rolls it back.
				oSQLiteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				oSQLiteDatabase.endTransaction();
				if (oSQLiteDatabase != null) {
					if (oSQLiteDatabase.isOpen()) {
						oSQLiteDatabase.close();
					}
				}
			}

			Log.d("TGPS", "# ROWS AFTER DELETE = " + getLocationCount());
		}

		return affectedRows;
	}

	/**
	 * Counts all rows for the debug logs around insert and delete, returning -1 when the database
	 * cannot be opened or the count query fails. Because it closes the database, its callers here
	 * invoke it only before opening or after closing their own handle.
	 */
	private long getLocationCount() {
		long lNumEntries = -1;
		SQLiteDatabase oSQLiteDatabase = null;
		try {
			oSQLiteDatabase = this.getReadableDatabase();
		} catch (Exception ex) {
			Log.e("TGPS",
					"getLocationCount exception " + ex.getMessage());
		}

		if (oSQLiteDatabase != null) {
			try {
				lNumEntries = DatabaseUtils.queryNumEntries(oSQLiteDatabase,
						LOCATION_TABLE_NAME);
			} catch (Exception ex) {
				Log.e("TGPS",
						"getLocationCount.queryNumEntries exception "
								+ ex.getMessage());
			} finally {
				oSQLiteDatabase.close();
			}
		}

		return lNumEntries;
	}

	// ADMINISTRATIVE LOCATIONS (INVALID, ON, OFF, etc.)

	public static Location createInvalidLocation(Context context, long timestamp) {
		// Base for every marker factory below. Accuracy, altitude, bearing and speed are zero, the
		// timestamp is the given one, and latitude and longitude are 91.0, which the other
		// factories overwrite with their own pair.
		Location oLocation = new Location(LocationManager.GPS_PROVIDER);
		oLocation.setAccuracy(0);
		oLocation.setAltitude(0);
		oLocation.setBearing(0);
		oLocation.setLatitude(91.0);
		oLocation.setLongitude(91.0);
		oLocation.setSpeed(0);
		oLocation.setTime(timestamp);

		// Satellites 0 and empty comments and extra are stored so that the getters and put*
		// methods find a bundle. No id is put, so getLocationId returns null for these markers.
		Bundle oBundle = oLocation.getExtras();
		if (oBundle == null) {
			oBundle = new Bundle();
		}
		oBundle.putInt("satellites", 0);
		oBundle.putString("comments", "");
		oBundle.putString("extra", "");
		oLocation.setExtras(oBundle);
		// Battery and cell fields are added by the helpers after the extras bundle is in place.
		BatteryHelper.fillLocation(context, oLocation);

		CellInfoHelper.fillLocation(context, oLocation);

		return oLocation;
	}

	/**
	 * Same as createInvalidLocation except for latitude and longitude 93.0. Each factory below
	 * likewise differs only in this pair, and all ten pairs are distinct and above 90.
	 */
	public static Location createGPSOffLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(93.0);
		oLocation.setLongitude(93.0);
		return oLocation;
	}

	public static Location createDataOffLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(97.5);
		oLocation.setLongitude(97.5);
		return oLocation;
	}
	
	public static Location createDataOnLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(95.5);
		oLocation.setLongitude(95.5);
		return oLocation;
	}
	
	public static Location createCellLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(94.5);
		oLocation.setLongitude(94.5);
		return oLocation;
	}
	
	public static Location createPowerOnColdLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(94.0);
		oLocation.setLongitude(94.0);
		return oLocation;
	}
	
	public static Location createPowerOffLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(97.0);
		oLocation.setLongitude(97.0);
		return oLocation;
	}
	
	public static Location createAdminOffLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(92.5);
		oLocation.setLongitude(92.5);
		return oLocation;
	}
	
	public static Location createAirplaneOnLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(92.6);
		oLocation.setLongitude(92.6);
		return oLocation;
	}
	
	public static Location createAirplaneOffLocation(Context context, long timestamp) {
		Location oLocation = createInvalidLocation(context, timestamp);
		oLocation.setLatitude(92.7);
		oLocation.setLongitude(92.7);
		return oLocation;
	}
	
	// LOCATION EXTRAS

	public static String getLocationComments(Location oLocation) {
		// Returns null for a null Location, for missing extras or when there is no comments entry.
		if (oLocation != null) {
			if (oLocation.getExtras() != null) {
				return oLocation.getExtras().getString("comments");
			}
		}
		return null;
	}

	/**
	 * Does nothing when the Location or its extras are null; the other put* methods below follow
	 * the same rule.
	 */
	public static void putLocationComments(Location oLocation, String sValue) {
		if (oLocation != null) {
			if (oLocation.getExtras() != null) {
				oLocation.getExtras().putString("comments", sValue);
			}
		}
	}

	public static String getLocationExtra(Location oLocation) {
		if (oLocation != null) {
			if (oLocation.getExtras() != null) {
				return oLocation.getExtras().getString("extra");
			}
		}
		return null;
	}

	public static void putLocationExtra(Location oLocation, String sValue) {
		if (oLocation != null) {
			if (oLocation.getExtras() != null) {
				oLocation.getExtras().putString("extra", sValue);
			}
		}
	}

	/**
	 * The id lives only in extras under "id" until insertLocation writes it to the id column.
	 */
	public static String getLocationId(Location oLocation) {
		if (oLocation != null) {
			if (oLocation.getExtras() != null) {
				return oLocation.getExtras().getString("id");
			}
		}
		return null;
	}

	public static void putLocationId(Location oLocation, String sValue) {
		if (oLocation != null) {
			if (oLocation.getExtras() != null) {
				oLocation.getExtras().putString("id", sValue);
			}
		}
	}

	/**
	 * Bundle.getInt yields 0 when there is no satellites entry, the same as the result for a null
	 * Location or missing extras.
	 */
	public static int getLocationSatellites(Location oLocation) {
		if (oLocation != null) {
			if (oLocation.getExtras() != null) {
				return oLocation.getExtras().getInt("satellites");
			}
		}
		return 0;
	}

	public static void putLocationSatellites(Location oLocation, int iValue) {
		if (oLocation != null) {
			if (oLocation.getExtras() != null) {
				oLocation.getExtras().putInt("satellites", iValue);
			}
		}
	}
}
