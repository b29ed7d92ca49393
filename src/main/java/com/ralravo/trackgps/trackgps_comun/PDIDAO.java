/*
 * Stores PDI records (id, name, geometry text, timestamp) in a local SQLite database, plus a
 * second table holding the ids of the "current" PDIs with the time each was set. One shared helper
 * is handed out by getInstance, and every data method is synchronized on it. Each method opens its
 * own database handle, does one query or write, and closes the handle before returning. Many
 * methods log row counts before and after a change, and those counts open and close the database
 * again. Callers see -1, 0, false or null when the database cannot be opened or the operation
 * fails.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PDIDAO extends SQLiteOpenHelper {

	/**
	 * Lazily created single instance shared by all callers of getInstance.
	 */
	private static PDIDAO mInstance = null;

	public static PDIDAO getInstance(Context ctx) {

		if (mInstance == null) {
			// Built from the application context rather than the caller's context, because the
			// instance is kept in a static field.
			mInstance = new PDIDAO(ctx.getApplicationContext());
		}
		return mInstance;
	}

	protected PDIDAO(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/*************************** PDI OBJECTS TABLE ***************************/

	// Database
	private static final String DATABASE_NAME = "PDIs";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing database instead of
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation SQL statement
	private static final String PDI_TABLE_NAME = "pdi";
	/**
	 * The id column is the table's primary key, so inserting a PDI whose id already exists fails
	 * and insert returns -1.
	 */
	private static final String PDI_TABLE_COLUMN_ID = "id";
	private static final String PDI_TABLE_COLUMN_NAME = "name";
	private static final String PDI_TABLE_COLUMN_GEOMETRY = "geometry";
	private static final String PDI_TABLE_COLUMN_TIMESTAMP = "timestamp";

	// Creación de la tabla pdi
	private static final String TABLE_CREATE_PDI = "CREATE TABLE IF NOT EXISTS "
			+ PDI_TABLE_NAME + "(" + PDI_TABLE_COLUMN_ID + " INTEGER, "
			+ PDI_TABLE_COLUMN_NAME + " TEXT, " + PDI_TABLE_COLUMN_GEOMETRY
			+ " TEXT, " + PDI_TABLE_COLUMN_TIMESTAMP + " INTEGER, PRIMARY KEY("
			+ PDI_TABLE_COLUMN_ID + " DESC));";
	
	
	@Override
	public void onCreate(SQLiteDatabase oSQLiteDatabase) {

		// Runs only when the database file is first created. IF NOT EXISTS keeps a repeated run
		// from failing.
		oSQLiteDatabase.execSQL(TABLE_CREATE_PDI);
		
		// Both tables are created in the same onCreate, so they always exist together.
		oSQLiteDatabase.execSQL(TABLE_CREATE_CURRENT_PDI);
	}

	/**
	 * Left empty, so a version change keeps the existing tables and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
	
	/**
	 * Inserts a PDI entry
	 * @param oPDI the PDI to insert
	 * @return generated row ID, or -1 on error
	 */
	public synchronized long insertPDI(PDI oPDI)
	{
		SQLiteDatabase oSQLiteDatabase = null; 
		long insertedRowId = -1;
		
		// getPDICount takes the same monitor, which Java allows to be re-entered from this
		// synchronized method.
		Log.d("TGPS", "# ROWS BEFORE INSERT = " + getPDICount());

        try
        {
        	// Opening can throw, for example when the storage is unavailable. The exception is
        	// logged and the method then returns -1.
        	oSQLiteDatabase = this.getWritableDatabase();
        }
        catch (Exception ex)
        {
        	Log.e("TGPS", "insertPDI exception " + ex.getMessage());
        }
        
        if (oSQLiteDatabase == null)
		{
			return -1;
		}
		
		try
		{
			// Creando los valores para insertar
			ContentValues values = new ContentValues();
			// The id comes from the PDI itself rather than being generated, so callers decide
			// uniqueness.
			values.put(PDI_TABLE_COLUMN_ID, oPDI.getId());
			values.put(PDI_TABLE_COLUMN_NAME, oPDI.getName());
			values.put(PDI_TABLE_COLUMN_GEOMETRY, oPDI.getGeometry());
			values.put(PDI_TABLE_COLUMN_TIMESTAMP, oPDI.getTimestamp());

			// Insertando ...
			insertedRowId = oSQLiteDatabase.insert(PDI_TABLE_NAME, null, values);
		}
		catch (Exception ex)
		{
			// A failed insert leaves insertedRowId at -1, which is what the caller receives.
			ex.printStackTrace();
		}
		finally
		{
			// The handle is closed here so the row count below opens a fresh one.
			if (oSQLiteDatabase.isOpen())
			{
		        oSQLiteDatabase.close();
			}
		    
		}
		
		Log.d("TGPS", "# ROWS AFTER INSERT = " + getPDICount());

        return insertedRowId;
	}
	
	/**
	 * Inserts each PDI as a separate statement with no transaction, and returns only the row id of
	 * the last insert. An empty list returns -1. A duplicate id fails only its own row and the
	 * loop continues, but an exception thrown mid-loop keeps the rows already inserted.
	 */
	public synchronized long insertPDIs(ArrayList<PDI> arrPDI)
	{
		SQLiteDatabase oSQLiteDatabase = null;
		long insertedRowId = -1;
		
		Log.d("TGPS", "# ROWS BEFORE INSERT = " + getPDICount());
		
		try
        {
        	oSQLiteDatabase = this.getWritableDatabase();
        }
        catch (Exception ex)
        {
        	Log.e("TGPS", "insertPDIs exception " + ex.getMessage());
        }
        
        if (oSQLiteDatabase == null)
		{
			return -1;
		}
		
		try
		{
			// looping through each PDI to insert
			for (PDI oPDI : arrPDI)
			{
				// Creando los valores para insertar
				ContentValues values = new ContentValues();
				values.put(PDI_TABLE_COLUMN_ID, oPDI.getId());
				values.put(PDI_TABLE_COLUMN_NAME, oPDI.getName());
				values.put(PDI_TABLE_COLUMN_GEOMETRY, oPDI.getGeometry());
				values.put(PDI_TABLE_COLUMN_TIMESTAMP, oPDI.getTimestamp());

				// Insertando ...
				insertedRowId = oSQLiteDatabase.insert(PDI_TABLE_NAME, null, values);
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (oSQLiteDatabase.isOpen())
			{
		        oSQLiteDatabase.close();
			}
		    
		}
		
		Log.d("TGPS", "# ROWS AFTER INSERT = " + getPDICount());

        return insertedRowId;
	}
	
	public PDI[] getAllPDI()
	{
		// A null count means no LIMIT, so every row is returned.
		return getAllPDI(null);
	}
	
	/**
	 * Returns PDIs ordered by id, highest first, limited to count rows when count is not null. For
	 * example, count 5 on a table of 12 rows gives the five largest ids.
	 */
	public synchronized PDI[] getAllPDI(Integer count)
	{
		PDI[] arrPDI = null;
		
		SQLiteDatabase oSQLiteDatabase = null;
		
        try
        {
        	oSQLiteDatabase = this.getReadableDatabase();
        }
        catch (Exception ex)
        {
        	Log.e("TGPS", "getAllPDI exception " + ex.getMessage());
        }
        
        if (oSQLiteDatabase == null)
		{
			// A database that cannot be opened gives null. An empty table gives null as well,
			// because the array is only allocated when rows exist.
			return arrPDI;
		}
        
        try
        {
	        // looping through all rows and adding to the array
			
			Cursor oCursor = oSQLiteDatabase.query(PDI_TABLE_NAME, null, null, null, null, null, PDI_TABLE_COLUMN_ID + " DESC", count == null ? null : String.valueOf(count));
	        
	        if (oCursor != null)
	        {
	        	if (oCursor.getCount() > 0)
				{
					// The array is sized from the cursor's row count, so index never passes its
					// end.
					arrPDI = new PDI[oCursor.getCount()];
					
					// Moving Cursor to the very first record of the Result set.
					oCursor.moveToFirst();
					
					int index = 0;
					
					// Checking to see if we have reached the last record of the Result set.
					while (!oCursor.isAfterLast())
					{
						// Iterating each of the record of the Result set.
						PDI oPDI = new PDI();
						
						// Assign each column of the current record of Result set to the 'PDI' object and then store it in the array
						oPDI.setId(oCursor.getLong(oCursor.getColumnIndex(PDI_TABLE_COLUMN_ID)));
						oPDI.setName(oCursor.getString(oCursor.getColumnIndex(PDI_TABLE_COLUMN_NAME)));
						oPDI.setGeometry(oCursor.getString(oCursor.getColumnIndex(PDI_TABLE_COLUMN_GEOMETRY)));
						oPDI.setTimestamp(oCursor.getLong(oCursor.getColumnIndex(PDI_TABLE_COLUMN_TIMESTAMP)));
						
						arrPDI[index] = oPDI;
						
						// Moving the cursor to the next record
						oCursor.moveToNext();
						index++;
					}
				}

		        // The cursor is closed before the database handle that produced it.
		        if (!oCursor.isClosed())
				{
			        oCursor.close();
				}
	        }
        }
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
        finally
        {
        	// Runs on both success and failure, so no handle stays open after the method.
        	if (oSQLiteDatabase.isOpen())
        	{
        		oSQLiteDatabase.close();
        	}
		}
 
        return arrPDI;
	}
	
	/**
	 * Returns the number of rows removed, -1 if the database cannot be opened, or 0 if the delete
	 * throws.
	 */
	public synchronized long deleteAllPDIs()
	{
		long affectedRows = 0;
		SQLiteDatabase oSQLiteDatabase = null;
		
		Log.d("TGPS", "deleteAllPDIs # ROWS BEFORE DELETE = " + getPDICount());
		
		try
        {
        	oSQLiteDatabase = this.getWritableDatabase();
        }
        catch (Exception ex)
        {
        	Log.e("TGPS", "deleteAllPDIs exception " + ex.getMessage());
        }
        
        if (oSQLiteDatabase == null)
		{
			return -1;
		}
		
		try
		{
			// The delete runs inside a transaction. Without setTransactionSuccessful being
			// reached, endTransaction rolls it back.
			oSQLiteDatabase.beginTransaction();
			
			// Eliminando todas 
			affectedRows = oSQLiteDatabase.delete(PDI_TABLE_NAME, "1==1", new String[] {} );
			
			Log.d("TGPS", "deleteAllPDIs affectedRows = " + affectedRows);
			
			oSQLiteDatabase.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// endTransaction must come before close, because a handle cannot be closed while its
			// transaction is still open.
			oSQLiteDatabase.endTransaction();
			
			if (oSQLiteDatabase.isOpen())
			{
				oSQLiteDatabase.close();
			}
		}
		
		Log.d("TGPS", "deleteAllPDIs # ROWS AFTER DELETE = " + getPDICount());

        return affectedRows;
	}
	
	/**
	 * Converts the PDIs to their ids as strings and delegates to the list overload, which holds
	 * the lock. A null or empty array returns 0 without opening the database.
	 */
	public long deletePDIs(PDI[] arrPDI)
	{				
		if (arrPDI == null || arrPDI.length < 1)
		{
			return 0;
		}
		
		List<String> oListIDs = new ArrayList<String>();
			
		for (PDI oPDI : arrPDI)
		{
			oListIDs.add(String.valueOf(oPDI.getId()));
		}
		
		return deletePDIs(oListIDs);
	}
	
	public void logPDIs()
	{
		// Reads all rows with no limit before logging them.
		PDI[] arrPDI = getAllPDI();
		logPDIs(arrPDI);
	}
	
	public void logPDIs(PDI[] arrPDI)
	{
		// Null covers both an empty table and a read failure, as returned by getAllPDI.
		if (arrPDI == null)
		{
			Log.d("TGPS", "PDIs NULL");
		}
		else
		{
			Log.d("TGPS", "Numero de PDIs = " + arrPDI.length);
			
			for (PDI oPDI : arrPDI)
			{
				Log.d("TGPS", "PDI ID =" + oPDI.getId());
				Log.d("TGPS", oPDI.getName() + " - " + oPDI.getGeometry());
			}
		}
	}
	
	/**
	 * Builds one "?" per value, separated by commas. For example, 3 gives "?,?,?" and 0 gives "".
	 */
	protected String makePlaceholders(int len)
	{
	    String sPlaceholder = "";
		
	    for (int index=0; index < len; index++)
	    {
	    	if (index > 0)
	    	{
	    		sPlaceholder += ",";
	    	}
	    	
	    	sPlaceholder += "?";
	    }
	    
	    return  sPlaceholder;
	}
	
	/**
	 * Deletes rows whose id is in the list. Returns the count removed, 0 for a null or empty list
	 * or a failed delete, and -1 if the database cannot be opened.
	 */
	public synchronized long deletePDIs(List<String> oListIDs)
	{
		long affectedRows = 0;
		
		if (oListIDs == null || oListIDs.size() < 1)
		{
			return 0;
		}
		
		Log.d("TGPS", "deletePDIs # ROWS BEFORE DELETE = " + getPDICount());

		SQLiteDatabase oSQLiteDatabase = null;
		
		try
        {
        	oSQLiteDatabase = this.getWritableDatabase();
        }
        catch (Exception ex)
        {
        	Log.e("TGPS", "deletePDIs exception " + ex.getMessage());
        }
        
        if (oSQLiteDatabase == null)
		{
			return -1;
		}
		
		try
		{
			// SQLiteDatabase.delete takes its bound arguments as a String array.
			String[] arrIDs = new String[oListIDs.size()];
			int index = 0;
			
			// Convertir List<String> en String[]
			for (String sID : oListIDs)
			{
				arrIDs[index] = sID;
				index++;
			}
			
			oSQLiteDatabase.beginTransaction();
			
			// Eliminando los PDIs indicados
			affectedRows = oSQLiteDatabase.delete(PDI_TABLE_NAME, "id IN (" + makePlaceholders(arrIDs.length)+ ")", arrIDs );
			Log.d("TGPS", "deletePDIs affectedRows = " + affectedRows);
			oSQLiteDatabase.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			oSQLiteDatabase.endTransaction();
			
			if (oSQLiteDatabase.isOpen())
			{
				oSQLiteDatabase.close();
			}
		}
		
		Log.d("TGPS", "deletePDIs # ROWS AFTER DELETE = " + getPDICount());

        return affectedRows;
	}
	
	/**
	 * Returns -1 when the database cannot be opened or the count query fails.
	 */
	public synchronized long getPDICount()
	{
		long lNumEntries = -1;
		SQLiteDatabase oSQLiteDatabase = null;
		
		try
        {
        	oSQLiteDatabase = this.getReadableDatabase();
        }
        catch (Exception ex)
        {
        	Log.e("TGPS", "getPDICount exception " + ex.getMessage());
        }
        
        if (oSQLiteDatabase != null)
        {
        	try
        	{
        		lNumEntries = DatabaseUtils.queryNumEntries(oSQLiteDatabase, PDI_TABLE_NAME);
        	}
        	catch (Exception ex)
			{
        		Log.e("TGPS", "getPDICount.queryNumEntries exception " + ex.getMessage());
			}
        	finally
        	{
        		// The handle is closed after the count so each caller starts from a fresh one.
        		oSQLiteDatabase.close();
        	}
        }
		
		return lNumEntries;
	}
	
	
	/*************************** CURRENT PDI OBJECTS TABLE ***************************/
	
	// Database creation SQL statement
		private static final String CURRENT_PDI_TABLE_NAME = "currentpdi";
		private static final String CURRENT_PDI_TABLE_COLUMN_ID = "id";
		private static final String CURRENT_PDI_TABLE_COLUMN_TIMESTAMP = "timestamp";
		
		// Creación de la tabla currentpdi
		private static final String TABLE_CREATE_CURRENT_PDI = "CREATE TABLE IF NOT EXISTS "
				+ CURRENT_PDI_TABLE_NAME + "(" + CURRENT_PDI_TABLE_COLUMN_ID + " INTEGER, "
						+ CURRENT_PDI_TABLE_COLUMN_TIMESTAMP + " INTEGER, PRIMARY KEY("
						+ CURRENT_PDI_TABLE_COLUMN_ID + " DESC));";
	
	/**
	 * Vacía la tabla de PDIs actuales
	 * @return número de filas eliminadas, o -1 si no se pudo abrir la base de datos
	 */
	public synchronized long clearLastPDIs() 
	{
		long numLastPDIs = 0;
		SQLiteDatabase oSQLiteDatabase = null;
		
		// getLastPDIsCount takes the same monitor, and Java allows it to be re-entered here.
		Log.d("TGPS", "clearLastPDIs # ROWS BEFORE DELETE = " + getLastPDIsCount());

		
		try
		{
			oSQLiteDatabase = this.getWritableDatabase();
		}
		catch (Exception ex)
		{
			Log.e("TGPS", "clearLastPDIs exception " + ex.getMessage());
		}
		
		if (oSQLiteDatabase == null)
		{
			return -1;
		}
		
		try
		{
			oSQLiteDatabase.beginTransaction();
			
			// Eliminando todos los PDIs actuales
			numLastPDIs = oSQLiteDatabase.delete(CURRENT_PDI_TABLE_NAME, "1==1", new String[] {} );
			Log.d("TGPS", "clearLastPDIs affectedRows = " + numLastPDIs);
			oSQLiteDatabase.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			oSQLiteDatabase.endTransaction();
			
			if (oSQLiteDatabase.isOpen())
			{
				oSQLiteDatabase.close();
			}
		}
			
		Log.d("TGPS", "clearLastPDIs # ROWS AFTER DELETE = " + getLastPDIsCount());
			return numLastPDIs;
	}
	
	/**
	 * Returns the stored current ids, highest first. The result is null when the table is empty or
	 * the database cannot be opened.
	 */
	public synchronized long[] getLastPDIs() 
	{
		long[] arrIdPDI = null; 
		
		SQLiteDatabase oSQLiteDatabase = null;
		
		try
		{
			oSQLiteDatabase = this.getReadableDatabase();
		}
		catch (Exception ex)
		{
			Log.e("TGPS", "getLastPDIs exception " + ex.getMessage());
		}
		
		if (oSQLiteDatabase == null)
		{
			return arrIdPDI;
		}
		
		try
		{
			Cursor oCursor = oSQLiteDatabase.query(CURRENT_PDI_TABLE_NAME, null, null, null, null, null, CURRENT_PDI_TABLE_COLUMN_ID + " DESC", null);
			
			if (oCursor != null)
			{
				if (oCursor.getCount() > 0)
				{
					// Sized from the cursor count, with one slot per stored id.
					arrIdPDI = new long[oCursor.getCount()];
					
					// Moving Cursor to the very first record of the Result set.
					oCursor.moveToFirst();
					
					int index = 0;

					// Checking to see if we have reached the last record of the Result set.
					while (!oCursor.isAfterLast())
					{
						arrIdPDI[index] = oCursor.getLong(oCursor.getColumnIndex(CURRENT_PDI_TABLE_COLUMN_ID));
						
						// Moving the cursor to the next record
						oCursor.moveToNext();
						index++;
					}
				}

				if (!oCursor.isClosed())
				{
					oCursor.close();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (oSQLiteDatabase.isOpen())
			{
				oSQLiteDatabase.close();
			}
		}

		return arrIdPDI;
	}

	/**
	 * Replaces the current-PDI set. The table is emptied first, so a null array clears it and
	 * returns false. The result is true only when the last insert succeeded: an empty array gives
	 * false, and a repeated id fails its second insert.
	 */
	public synchronized boolean setLastPDIs(long[] arrIdPDIs) 
	{
		// Runs before the null check, so the old set is always removed.
		clearLastPDIs();
		
		if (arrIdPDIs == null)
		{
			return false;
		}
		
		Log.d("TGPS", "setLastPDIs # ROWS BEFORE INSERT = " + getLastPDIsCount());
		
		SQLiteDatabase oSQLiteDatabase = null;
		long insertedRowId = -1;
		
		try
		{
			oSQLiteDatabase = this.getWritableDatabase();
		}
		catch (Exception ex)
		{
			Log.e("TGPS", "setLastPDIs exception " + ex.getMessage());
		}
		
		if (oSQLiteDatabase == null)
		{
			return false;
		}
		
		try
		{
			for (long idPDI : arrIdPDIs)
			{
				// Creando los valores para insertar
				ContentValues values = new ContentValues();
				values.put(CURRENT_PDI_TABLE_COLUMN_ID, idPDI);
				// Each row gets the wall-clock time in milliseconds at the moment it is inserted,
				// so rows in one call can differ slightly.
				values.put(CURRENT_PDI_TABLE_COLUMN_TIMESTAMP, new Date().getTime());

				// Insertando ...
				insertedRowId = oSQLiteDatabase.insert(CURRENT_PDI_TABLE_NAME, null, values);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (oSQLiteDatabase.isOpen())
			{
				oSQLiteDatabase.close();
			}
		}

		Log.d("TGPS", "setLastPDIs # ROWS AFTER INSERT = " + getLastPDIsCount());

		// Only the last insert decides the result. An earlier failed row does not turn it false.
		return insertedRowId != -1;
	}
	
	/**
	 * Returns -1 when the database cannot be opened or the count query fails, matching
	 * getPDICount.
	 */
	public synchronized long getLastPDIsCount()
	{
		long lNumEntries = -1;
		SQLiteDatabase oSQLiteDatabase = null;
		
		try
		{
			oSQLiteDatabase = this.getReadableDatabase();
		}
		catch (Exception ex)
		{
			Log.e("TGPS", "getLasPDIsCount exception " + ex.getMessage());
		}
		
		if (oSQLiteDatabase != null)
		{
			try
			{
				lNumEntries = DatabaseUtils.queryNumEntries(oSQLiteDatabase, CURRENT_PDI_TABLE_NAME);
			}
			catch (Exception ex)
			{
				Log.e("TGPS", "getLasPDIsCount.queryNumEntries exception " + ex.getMessage());
			}
			finally
			{
				oSQLiteDatabase.close();
			}
		}
		
		return lNumEntries;
	}
}
