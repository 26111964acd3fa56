/*
 * Lists every transmit log row from DatabaseAdapter, showing timestamp, PO, record count and
 * status. onCreate opens the database and fetches a cursor that the activity manages. A
 * SimpleCursorAdapter maps the four columns to the row's text views. A ViewBinder takes over only
 * the Timestamp column, parsing the stored text and showing it in the device's locale format.
 * onDestroy closes the database.
 */
package com.dortabex.android.roe;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class ShowLogActivity extends ListActivity {
	
	protected DatabaseAdapter   mDbHelper;
	protected Cursor            mListCursor;
	
	private static SimpleDateFormat TIMESTAMPFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_log_list);
		
		// The database is opened here and closed in onDestroy, so the cursor stays usable for the
		// activity's whole life.
		mDbHelper = new DatabaseAdapter(this);
		mDbHelper.open();
		
	    //Generate the cursor                      
	    mListCursor = mDbHelper.fetchAllTransmitLogs();                      
	    // The activity deactivates, requeries and finally closes this cursor as its lifecycle
	    // moves.
	    startManagingCursor(mListCursor);                      
	                                          
	    //Map the database columns to the view elements used in the ListView

	    String[] from = new String[] 
	                    {"Timestamp",
	                    "PO",
	                    "Records",
	                    "Status"};
	    SimpleCursorAdapter ca = new SimpleCursorAdapter(
	                                        this,                      
	                                        R.layout.show_log_row,      
	                                        mListCursor,                      
	                                        from,                      
	                                        new int[] {R.id.show_log_row_textViewTimestamp, 
	                                        		R.id.show_log_row_textViewPo, 
	                                        		R.id.show_log_row_textViewRecords, 
	                                        		R.id.show_log_row_textViewStatus});         

	    // If the column is absent this is -1, no column matches it, and every column gets default
	    // binding.
	    final int timestampColumn = mListCursor.getColumnIndex("Timestamp");
	    ca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
	    	@Override
	    	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	    		// Returning false lets the adapter bind the column itself, as it does for PO,
	    		// Records and Status.
	    		boolean rv = false;
	    		
	    		// Show the timestamp in the local format, or as stored if it can't be parsed.
	    		if (columnIndex == timestampColumn) {
	    			String timestamp = null;
	    			try {
	    				timestamp = TIMESTAMPFORMAT.parse(cursor.getString(columnIndex)).toLocaleString();
	    			} catch (Exception e) {
	    				timestamp = cursor.getString(columnIndex);
	    			}
	    			TextView tv = (TextView) view.findViewById(R.id.show_log_row_textViewTimestamp);
	    			tv.setText(timestamp);
	    			rv = true;
	    		}
	    		return rv;
	    	}
	    });
	    setListAdapter(ca);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
	}
	
}
