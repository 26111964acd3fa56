package com.dortabex.android.roe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps the SQLite database with three tables: order headers, their detail lines, and a transmit
 * log keyed by PO. open must run before any other call, and after close every call fails until
 * open runs again.
 */
public class DatabaseAdapter {

	/**************      INITIALIZATION      **************/
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    /**
     * Raising this makes onUpgrade drop and recreate all three tables, losing every stored row.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "db";

    public DatabaseAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public DatabaseAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    public void close() {
        mDbHelper.close();
        mDbHelper = null;
        mDb = null;
    }

    
    
	/**************      ORDER HEADER TABLE      **************/
    public static final String ORDER_HEADER_TABLE = "OrderHeader";
    /**
     * PO is UNIQUE in this table, so a PO identifies at most one header.
     */
    public static final String ORDER_HEADER_ID = "_id";
    public static final String ORDER_HEADER_PO = "PO";
    public static final String ORDER_HEADER_CUSTOMER = "Customer";
    public static final String ORDER_HEADER_TAKER = "Taker";
    public static final String ORDER_HEADER_FAX = "Fax";
    public static final String ORDER_HEADER_EMAIL = "EMail";
    
    /**
     * Create a new order header record. If the operation fails then return -1.
     */
    public long createOrderHeader(String po, String customer, String taker, String fax, String email) {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(ORDER_HEADER_PO, po);
        initialValues.put(ORDER_HEADER_CUSTOMER, customer);
        initialValues.put(ORDER_HEADER_TAKER, taker);
        initialValues.put(ORDER_HEADER_FAX, fax);
        initialValues.put(ORDER_HEADER_EMAIL, email);
        // A PO that is already stored breaks the UNIQUE constraint, and the insert fails instead
        // of replacing the existing row.
        return mDb.insertWithOnConflict( ORDER_HEADER_TABLE, null, initialValues,
        								SQLiteDatabase.CONFLICT_FAIL);
    }

    /**
     * Update an order header record. Return true if the operation succeeds.
     */
    public boolean updateOrderHeader(long rowId, String po, String customer, String taker, String fax, String email) {
    	ContentValues newValues = new ContentValues();
        newValues.put(ORDER_HEADER_PO, po);
        newValues.put(ORDER_HEADER_CUSTOMER, customer);
        newValues.put(ORDER_HEADER_TAKER, taker);
        newValues.put(ORDER_HEADER_FAX, fax);
        newValues.put(ORDER_HEADER_EMAIL, email);
        // The row is matched by _id, and false is returned when no row has that id. Changing the
        // PO to one held by another header makes the update fail.
        return mDb.updateWithOnConflict(ORDER_HEADER_TABLE,
        								newValues, 
        								ORDER_HEADER_ID + " = " + rowId,
        								null,
        								SQLiteDatabase.CONFLICT_FAIL) > 0;
    }

    /**
     * Delete an order header record. Return true if the operation succeeds.
     */
    public boolean deleteOrderHeader(long rowId) {
        return mDb.delete(	ORDER_HEADER_TABLE, 
        					ORDER_HEADER_ID + " = " + rowId, 
        					null) > 0;
    }

    /**
     * Return a unique order header record based on the row identifier.
     */
    public Cursor fetchOrderHeader(long rowId) {
    	// The cursor is moved to its first row. When nothing matches, there is no current row, so
    	// callers should check getCount before reading columns.
    	Cursor c = mDb.query( ORDER_HEADER_TABLE,
    						null,
    		        		ORDER_HEADER_ID + " = " +rowId,
    		        		null,
    		        		null,
    		        		null,
    		        		null, 
    		        		null);
    	if(c != null) {	c.moveToFirst(); }
    	return c;
    }

    /**
     * Return a unique order header record based on the PO.
     */
    public Cursor fetchOrderHeader(String po) {
    	// PO is bound as an argument, so its text is matched literally. At most one row can match
    	// because PO is unique.
    	Cursor c = mDb.query( ORDER_HEADER_TABLE,
    						null,
    		        		ORDER_HEADER_PO + " = ?",
    		        		new String[] {po},
    		        		null,
    		        		null,
    		        		null, 
    		        		null);
    	if(c != null) {	c.moveToFirst(); }
    	return c;
    }

    /**
     * Return a cursor with all the order header records.
     */
    public Cursor fetchAllOrderHeaders() {
    	return mDb.query(	ORDER_HEADER_TABLE,
			        		null,
			        		null,
			        		null,
			        		null,
			        		null,
			        		null, 
			        		null);
    }

    

	/**************      ORDER DETAIL TABLE      **************/
    public static final String ORDER_DETAIL_TABLE = "OrderDetail";
    public static final String ORDER_DETAIL_ID = "_id";
    public static final String ORDER_DETAIL_HEADER_ID = "OrderHeaderId";
    public static final String ORDER_DETAIL_PART = "Part";
    public static final String ORDER_DETAIL_QTY = "Qty";
    public static final String ORDER_DETAIL_TIMESTAMP = "Timestamp";
    /**
     * One shared formatter for all timestamps. The zero-padded fixed-width fields make text order
     * match time order, down to milliseconds.
     */
    private static SimpleDateFormat TIMESTAMPFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * Create a new order detail record. If the operation fails then return -1.
     */
    public long createOrderDetail(Long headerRowId, String part, Long qty) {
    	ContentValues initialValues = new ContentValues();
        // A null header id is rejected by the NOT NULL column. A null qty is stored as SQL NULL.
        initialValues.put(ORDER_DETAIL_HEADER_ID, headerRowId);
        initialValues.put(ORDER_DETAIL_PART, part);
        initialValues.put(ORDER_DETAIL_QTY, qty);
        // Every insert and update stamps the current local time.
        initialValues.put(ORDER_DETAIL_TIMESTAMP,TIMESTAMPFORMAT.format(new Date()));
        return mDb.insertWithOnConflict( ORDER_DETAIL_TABLE, null, initialValues,
        								SQLiteDatabase.CONFLICT_FAIL);
    }

    /**
     * Update an order detail record. Return true if the operation succeeds.
     */
    public boolean updateOrderDetail(long rowId, String part, Long qty) {
    	// The header link cannot change here. Renaming a part to one already on the same order
    	// breaks the (header, part) constraint.
    	ContentValues newValues = new ContentValues();
        newValues.put(ORDER_DETAIL_PART, part);
        newValues.put(ORDER_DETAIL_QTY, qty);
        newValues.put(ORDER_DETAIL_TIMESTAMP,TIMESTAMPFORMAT.format(new Date()));
        return mDb.updateWithOnConflict(ORDER_DETAIL_TABLE,
        								newValues, 
        								ORDER_DETAIL_ID + " = " + rowId,
        								null,
        								SQLiteDatabase.CONFLICT_FAIL) > 0;
    }

    /**
     * Delete an order detail record. Return true if the operation succeeds.
     */
    public boolean deleteOrderDetail(long rowId) {
        return mDb.delete(	ORDER_DETAIL_TABLE, 
				        	ORDER_DETAIL_ID + " = " + rowId, 
				        	null) > 0;
    }

    /**
     * Delete all order detail record for a given header row ID. Return true if the operation succeeds.
     */
    public boolean deleteAllOrderDetail(long headerRowId) {
        // Removes every line of one order. It returns false when the order had no lines.
        return mDb.delete(	ORDER_DETAIL_TABLE, 
        					ORDER_DETAIL_HEADER_ID + " = " + headerRowId, 
        					null) > 0;
    }

    /**
     * Return a unique orderDetail record based on the row identifier.
     */
    public Cursor fetchOrderDetail(long rowId) {
    	Cursor c = mDb.query( ORDER_DETAIL_TABLE,
    						null,
    						ORDER_DETAIL_ID + " = " +rowId,
    		        		null,
    		        		null,
    		        		null,
    		        		null, 
    		        		null);
    	if(c != null) {	c.moveToFirst(); }
    	return c;
    }

    /**
     * Return a unique order detail record based on header row ID and part.
     */
    public Cursor fetchOrderDetail(long headerRowId, String part) {
    	// Header id and part are unique together, so this matches at most one line.
    	Cursor c = mDb.query( ORDER_DETAIL_TABLE,
    						null,
    			            ORDER_DETAIL_HEADER_ID + " = ? AND " +
    			            ORDER_DETAIL_PART + " = ?",
    		        		new String[] {Long.toString(headerRowId),part},
    		        		null,
    		        		null,
    		        		null, 
    		        		null);
    	if(c != null) {	c.moveToFirst(); }
    	return c;
    }

    /**
     * Return a cursor of all order detail records for a given header row ID.
     */
    public Cursor fetchAllOrderDetails(long headerRowId) {
    	// Ordered by _id, which AUTOINCREMENT only increases, so lines come back in insertion
    	// order.
    	return mDb.query(	ORDER_DETAIL_TABLE,
    						null,
			            	ORDER_DETAIL_HEADER_ID + " = " +headerRowId,
			        		null,
			        		null,
			        		null,
			        		ORDER_DETAIL_ID,
			        		null);
    }

    /**
     * Returns the count of headers in the database.
     */
    public long fetchOrderHeadersCount() {
    	return DatabaseUtils.queryNumEntries(mDb, ORDER_HEADER_TABLE);
    }
    
    
    
    
	/**************      TRANSMIT LOG TABLE      **************/
    public static final String TRANSMIT_LOG_TABLE = "TransmitLog";
    public static final String TRANSMIT_LOG_ID = "_id";
    public static final String TRANSMIT_LOG_PO = "PO";
    public static final String TRANSMIT_LOG_RECORDS = "Records";
    public static final String TRANSMIT_LOG_TIMESTAMP = "Timestamp";
    public static final String TRANSMIT_LOG_STATUS = "Status";
    
    /**
     * Create a new transmit data record. If the operation fails then return -1.
     */
    public long createTransmitLog( String po, Long records, String status) {
    	ContentValues initialValues = new ContentValues();
        initialValues.put(TRANSMIT_LOG_PO, po);
        initialValues.put(TRANSMIT_LOG_RECORDS, records);
        initialValues.put(TRANSMIT_LOG_TIMESTAMP, TIMESTAMPFORMAT.format(new Date()));
        initialValues.put(TRANSMIT_LOG_STATUS, status);
        return mDb.insertWithOnConflict( TRANSMIT_LOG_TABLE, null, initialValues,
				SQLiteDatabase.CONFLICT_FAIL);
    }

    /**
     * Update a transmit data record. Return true if the operation succeeds.
     */
    public boolean updateTransmitLog(long rowId, String po, Long records, String status) {
    	ContentValues newValues = new ContentValues();
        newValues.put(TRANSMIT_LOG_PO, po);
        newValues.put(TRANSMIT_LOG_RECORDS, records);
        newValues.put(TRANSMIT_LOG_TIMESTAMP, TIMESTAMPFORMAT.format(new Date()));
        newValues.put(TRANSMIT_LOG_STATUS, status);
        return mDb.updateWithOnConflict(TRANSMIT_LOG_TABLE,
        								newValues, 
        								TRANSMIT_LOG_ID + " = " + rowId,
        								null,
        								SQLiteDatabase.CONFLICT_FAIL) > 0;
    }

    /**
     * Delete a transmit data record. Return true if the operation succeeds.
     */
    public boolean deleteTransmitLog(long rowId) {
        return mDb.delete(	TRANSMIT_LOG_TABLE, 
        					TRANSMIT_LOG_ID + " = " + rowId, 
        					null) > 0;
    }

    /**
     * Delete all transmit data records. Return true if the operation succeeds.
     */
    public boolean deleteAllTransmitLogs() {
        // A where clause of "1" matches every row and makes delete return the number removed. The
        // boolean therefore means "at least one row deleted".
        return mDb.delete( TRANSMIT_LOG_TABLE, "1", null) > 0;
    }

    /**
     * Return a unique transmit data record based on the row identifier.
     */
    public Cursor fetchTransmitLog(long rowId) {
    	Cursor c = mDb.query(TRANSMIT_LOG_TABLE,
    						null,
    						TRANSMIT_LOG_ID + " = " +rowId,
    		        		null,
    		        		null,
    		        		null,
    		        		null, 
    		        		null);
    	if(c != null) {	c.moveToFirst(); }
    	return c;
    }

    /**
     * Return a unique transmit data record based on the PO.
     */
    public Cursor fetchTransmitLog(String po) {
    	Cursor c = mDb.query(TRANSMIT_LOG_TABLE,
    						null,
    						TRANSMIT_LOG_PO + " = ?",
    		        		new String[] {po},
    		        		null,
    		        		null,
    		        		null, 
    		        		null);
    	if(c != null) {	c.moveToFirst(); }
    	return c;
    }

    /**
     * Return a cursor with all the transmit data records.
     */
    public Cursor fetchAllTransmitLogs() {
    	return mDb.query(	TRANSMIT_LOG_TABLE,
			        		null,
			        		null,
			        		null,
			        		null,
			        		null,
			        		null, 
			        		null);
    }

    /**
     * Clear out all contents of the transmit log and populate with order headers.
     */
    public void initializeTransmitLog() {
    	// Rebuilds the log from the current headers: one row per PO, holding the count of its
    	// detail lines and status 'Fail' until setTransmitLogPOStatus changes it. The LEFT JOIN
    	// keeps headers without lines, which get Records 0; a PO with 3 lines gets 3. The rows are
    	// inserted without a timestamp.
    	deleteAllTransmitLogs();
    	mDb.execSQL("INSERT INTO " + TRANSMIT_LOG_TABLE + " (" +
			TRANSMIT_LOG_PO + ", " +
			TRANSMIT_LOG_RECORDS + ", " +
			TRANSMIT_LOG_STATUS + " ) " +
		"SELECT " +
			ORDER_HEADER_TABLE + "." + ORDER_HEADER_PO + " AS PO, " +
			"COUNT(" + ORDER_DETAIL_TABLE + "." + ORDER_DETAIL_ID + ") AS Records, " +
			"'Fail' AS Status " +
		"FROM " + ORDER_HEADER_TABLE + " LEFT JOIN " +
		ORDER_DETAIL_TABLE + " ON " + ORDER_DETAIL_TABLE + "." +
		ORDER_DETAIL_HEADER_ID + " = " + ORDER_HEADER_TABLE + "." + ORDER_HEADER_ID + " " +
		"GROUP BY " + ORDER_HEADER_PO + ", Status");
    }

    /**
     * Set the status of a particular order in the log.
     */
    public void setTransmitLogPOStatus( String po, String status) {
    	// Matches by PO. An unknown PO updates nothing, and the row count is discarded, so callers
    	// cannot tell.
    	ContentValues newValues = new ContentValues();
    	newValues.put(TRANSMIT_LOG_TIMESTAMP,TIMESTAMPFORMAT.format(new Date()));
        newValues.put(TRANSMIT_LOG_STATUS, status);
        mDb.updateWithOnConflict(
        	TRANSMIT_LOG_TABLE,
	    	newValues, 
	    	TRANSMIT_LOG_PO + " = ?",
	    	new String[] {po},
	    	SQLiteDatabase.CONFLICT_FAIL);
    }

    
    
    /*
     * SQL Script for creating all the tables needed for the database.
     */
    public static final String[] DATABASE_CREATE = {
    /* create the order header table */ 	
    	"CREATE TABLE " + ORDER_HEADER_TABLE + " (" + 
    	ORDER_HEADER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
    	ORDER_HEADER_PO + " TEXT NOT NULL, "+
    	ORDER_HEADER_CUSTOMER + " TEXT, "+
    	ORDER_HEADER_TAKER + " TEXT, "+
    	ORDER_HEADER_FAX + " TEXT, "+
    	ORDER_HEADER_EMAIL + " TEXT, " +
    	"UNIQUE (" + ORDER_HEADER_PO + ") "+
    	");",
    /* create the order detail table */
    	"CREATE TABLE " + ORDER_DETAIL_TABLE + " (" + 
    	ORDER_DETAIL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
    	ORDER_DETAIL_HEADER_ID + " INTEGER NOT NULL, "+
    	ORDER_DETAIL_PART + " TEXT NOT NULL, "+
    	ORDER_DETAIL_QTY + " INTEGER, "+
    	ORDER_DETAIL_TIMESTAMP + " TEXT, " +
    	"UNIQUE (" + ORDER_DETAIL_HEADER_ID + ", " + ORDER_DETAIL_PART + ") "+
    	");",
    /* create the transmission log table */
    	"CREATE TABLE " + TRANSMIT_LOG_TABLE + " (" + 
    	TRANSMIT_LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
    	TRANSMIT_LOG_PO + " TEXT NOT NULL, "+
    	TRANSMIT_LOG_RECORDS + " INTEGER, "+
    	TRANSMIT_LOG_TIMESTAMP + " TEXT, " +
    	TRANSMIT_LOG_STATUS + " TEXT, " +
    	"UNIQUE (" + TRANSMIT_LOG_PO + ") "+
    	");"
    };
    /*
     * Internal class used by the database adapter to create the database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, creating the tables in
         * DATABASE_CREATE order.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            for(String sql : DATABASE_CREATE) { db.execSQL(sql); }
        }

        /**
         * Discards all stored data on any version change rather than migrating it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + ORDER_HEADER_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + ORDER_DETAIL_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TRANSMIT_LOG_TABLE);
            onCreate(db);
        }
    }    
}
