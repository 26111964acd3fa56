/*
 * Sends the orders stored in the local database to a server over a TCP socket and reports the
 * outcome in a dialog. The Transmit button starts a worker thread that runs transmit, which checks
 * for data and connection settings, logs in with a text line, then drives SessionStart,
 * TransmitOrders (TransferStart, TransmitRecord per detail, TransferEnd) and SessionEnd. Every
 * exchange after login goes through ServerTransaction, which frames a fixed-size RecordBuffer
 * request and fills a fixed-size response buffer. The worker and the UI thread share
 * mProgressDialog and mAlertMessage; the worker always finishes by posting the alert dialog, whose
 * message onPrepareDialog takes from mAlertMessage.
 */
package com.dortabex.android.roe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransmitDataActivity extends Activity
{
        
    //  The IDs associated with the dialogs found in this activity    	 
    private static final int DIALOG_ALERT_ID = 0;
    /**
     * Shown from onBackPressed; its Yes button finishes the activity and its No button only
     * dismisses the dialog.
     */
    private static final int DIALOG_EXIT_ID = 1;

    //  Date formatters
    private static SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * These patterns give eight- and six-digit strings, the widths the records declare for their
     * date and time fields.
     */
    private static SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("HHmmss");
    /**
     * Parses each order detail's Timestamp column; a value that does not match falls back to the
     * current time in TransmitOrders.
     */
    private static SimpleDateFormat TIMESTAMPFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    //  Activity instance variables
    protected DatabaseAdapter mDbAdapter;
    protected SharedPreferences mPrefs;
	/**
	 * Volatile because the UI thread assigns it while the worker thread waits for it to become
	 * non-null and later dismisses and clears it.
	 */
	protected volatile ProgressDialog mProgressDialog = null;
	/**
	 * Written by the worker thread and read by onPrepareDialog on the UI thread; null is shown as
	 * "Done".
	 */
	protected volatile String mAlertMessage = null;
    
    
	/**
	 * Called when the activity is first created
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //  Set up the views
        setContentView(R.layout.transmit_data);
        Button transmitDataButton = (Button) findViewById(R.id.transmit_data_buttonTransmit);
        // Transmission does blocking socket reads, so each click runs transmit on a new background
        // thread rather than on the UI thread.
        transmitDataButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						transmit();
					}
				});
				thread.start();
			}
		});
        Button showLogButton = (Button) findViewById(R.id.transmit_data_buttonShowLog);
        showLogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLog();
			}
		});
        
        //  Access our shared user preferences
        mPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

		//  Instantiate the data adapter
        mDbAdapter = new DatabaseAdapter(this);
        // The adapter stays open for the activity's life and is closed in onDestroy; transmit and
        // TransmitOrders use it for counts, cursors, deletes and the transmit log.
        mDbAdapter.open();
    }
    
    
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		mDbAdapter.close();
	}


	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		//  Ask the user whether or not he/she wants to quit
	    showDialog(DIALOG_EXIT_ID);
	}
	

	/**
	 * Create the alert and exit dialogs
	 * @return The requested dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    
	    Dialog dialog;
	    AlertDialog.Builder builder;
	    
	    switch (id) {
	    	
	    // Built once with an empty message; the real text is set each time in onPrepareDialog,
	    // because the same dialog instance is reused on later showDialog calls.
	    case DIALOG_ALERT_ID:
	        builder = new AlertDialog.Builder(this);
	        builder.setMessage("");
	        builder.setCancelable(false);
	        builder.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		dialog.dismiss();
	        	}
	        });
			dialog = builder.create();
	    	
	    	break;
	    	
	    case DIALOG_EXIT_ID:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exitQuestion)
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     TransmitDataActivity.this.finish();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.dismiss();
                }
            });
			dialog = builder.create();
	    	break;
	    	
	    default:
	        dialog = super.onCreateDialog(id);
	    }
	    
	    return dialog;
	}
	

	/**
	 * Prepare the dialog for display
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    
	    switch (id) {
	    	
	    // Refreshes the text from mAlertMessage on every show, so each run reports its own
	    // outcome.
	    case DIALOG_ALERT_ID:
	    	((AlertDialog) dialog).setMessage(mAlertMessage == null ? "Done" : mAlertMessage);
	    	break;
	    	
	    default:
	        super.onPrepareDialog(id, dialog);
	        break;
	    }
	    
	}


	/**
	 * Runs on the worker thread; every path, including the early returns for no data or missing
	 * settings, passes through finally, which posts the alert so the user always sees a result.
	 */
	protected void transmit() {
		Socket clientSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Created before the try so the finally block can test isHeld even when a failure happens
		// before acquire.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "StayAwake");
		
		try {
			//  Make sure we have data to transmit
			if (mDbAdapter.fetchOrderHeadersCount() <= 0) {
				mAlertMessage = "There is no data to transmit.";
				return;
			}
			
			//  Make sure we have connection properties
			String server = mPrefs.getString("Server", null);
			String port = mPrefs.getString("Port", null);
			String user = mPrefs.getString("User", null);
			String password = mPrefs.getString("Password", null);
			if (server == null || port == null || user == null || password == null) {
				mAlertMessage = "You have not set up your connection properties.\nEnter them and try again.";
				return;
			}
			
			//  Display the progress dialog
			runOnUiThread(new Runnable() {
				public void run() {
					mProgressDialog = ProgressDialog.show(TransmitDataActivity.this, null, "Transmitting. Please wait...");
				}
			});
			
			//  Hang around until the UI thread is done creating the progress dialog
			while (mProgressDialog == null) {
			}
			
			//  Initialize the transmission log
			mDbAdapter.initializeTransmitLog();
			
			//  Do not let the phone go to sleep
			wakeLock.acquire();
			
			//  Connect to the server
			clientSocket = new Socket();
			// Connection attempts give up after 10000 ms, which surfaces as an IOException and the
			// communications error message.
			clientSocket.connect(new InetSocketAddress(server, Integer.parseInt(port)), 10000);
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			// With auto-flush on, the printf login line is sent at once; ServerTransaction flushes
			// explicitly because print does not flush.
			out = new PrintWriter(clientSocket.getOutputStream(), true);
	        
	        //  Start the conversation with the server
		    out.printf("1 LOGIN %s %s\n", user, password);
		    // The login reply is a single status line: "00" accepts, while 01 to 04 and anything
		    // else map to the messages below.
		    String status = in.readLine();
		    // Order matters: SessionStart supplies the sess_id that TransmitOrders and SessionEnd
		    // need, and SessionEnd runs only after all orders are sent.
		    if ("00".equals(status)) {
		    	//  Initiate the automatic session
		        String sess_id = SessionStart(out, in);
		        
		        //  Transmit all of the orders
		        TransmitOrders(out, in, sess_id);
		        
		        //  End the automatic session
		        SessionEnd(out, in, sess_id);
		        
		        // QUIT is sent without waiting for a reply.
		        out.println("QUIT");
		        
		        //  If we made it here, it must be all good, so set the final status
		        mAlertMessage = "All data transmitted successfully.";
		    } else {
		    	if ("01".equals(status))
		    		mAlertMessage = "Unsupported server protocol version.\nContact support.";
		    	else if ("02".equals(status))
		    		mAlertMessage = "Unsupported server command.\nContact support.";
		    	else if ("03".equals(status))
		    		mAlertMessage = "Missing server command parameter.\nContact support.";
		    	else if ("04".equals(status))
		    		mAlertMessage = "Login failed because of an invalid user id or password.\nVerify them and try again.";
		    	else
		    		mAlertMessage = "Unsupported response from server.\nContact support.";
		    }
	    	
		} catch (ServerException e) {
			// Server failures carry a user-ready message, shown unchanged.
			mAlertMessage = e.getMessage();
			
		} catch (IOException e) {
			// Orders already sent and deleted stay deleted; the failing order and any after it
			// remain in the database for the next attempt.
			mAlertMessage = "A communications error occurred (" + e.getMessage() + ").\nTry again or contact support.";
				
		} finally {
			//  Release our hold on the wake state
			if (wakeLock.isHeld())
				wakeLock.release();
			
			// Writer, reader and socket are closed in turn; close failures are ignored so cleanup
			// and the alert still happen.
			if (out != null)
				out.close();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (clientSocket != null) {
				try {
					clientSocket.close();
				} catch (IOException e) {
				}
			}
			
			//  Destroy the progress dialog
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				// Cleared so the next transmit waits for its own newly created dialog.
				mProgressDialog = null;
			}
			
			//  Display the status message
			runOnUiThread(new Runnable() {
				public void run() {
					// showDialog has to run on the UI thread, so the alert is posted there.
					showDialog(DIALOG_ALERT_ID);
				}
			});
		}
	}
	
	
	/**
	 * Walks every order header; for a header with detail rows it sends XS, one XT per detail with
	 * record ids counting from 0, then XE with the count, and in every case deletes the details
	 * and header and marks the PO "Ok" in the transmit log. Any IOException or ServerException
	 * leaves before the deletes, so the current order and the ones after it stay stored.
	 */
	protected void TransmitOrders(PrintWriter out, BufferedReader in, String sessionId) throws IOException, ServerException {
		
        //  Setup any context data
        Cursor orderHeaderCursor = null;
        Cursor orderDetailCursor = null;

        //  Go ahead and load the table
        try {

        	//  Walk the list of orders and send them to the server
			orderHeaderCursor = mDbAdapter.fetchAllOrderHeaders();
			while (orderHeaderCursor.moveToNext()) {
				//  Get the fields needed to send in the XS
				long headerRowId = orderHeaderCursor.getLong(orderHeaderCursor.getColumnIndex("_id"));
				String po = orderHeaderCursor.getString(orderHeaderCursor.getColumnIndex("PO"));
				String customer = orderHeaderCursor.getString(orderHeaderCursor.getColumnIndex("Customer"));
				String taker = orderHeaderCursor.getString(orderHeaderCursor.getColumnIndex("Taker"));
				// Keeps digits only, e.g. "12-34 56" becomes "123456".
				String fax = orderHeaderCursor.getString(orderHeaderCursor.getColumnIndex("Fax")).replaceAll("[^0-9]", "");
				String email = orderHeaderCursor.getString(orderHeaderCursor.getColumnIndex("EMail"));
				
				//  Get all of the detail records, releasing the previous order's cursor first
				if (orderDetailCursor != null)
					orderDetailCursor.close();
		        // The previous order's detail cursor is closed just above, so only one detail
		        // cursor is open at a time.
		        orderDetailCursor = mDbAdapter.fetchAllOrderDetails(headerRowId);
		        // Headers without details skip the server exchange but are still deleted and
		        // logged below.
		        if (orderDetailCursor.getCount() > 0)
		        {
			        //  Begin the transfer
			        String xfer_id = TransferStart(out, in, sessionId, "ORDER", customer, taker, fax, email, po);
			        
			        //  Transmit all of the records
			        int recs = 0;
					// recs is both the rec_id of the record being sent and, after the loop, the
					// total; three details are sent as ids 0, 1, 2 and XE reports 3.
					while (orderDetailCursor.moveToNext()) {
						//  Set up the transaction record fields
						Date timestamp;
						
						try {
							timestamp = TIMESTAMPFORMAT.parse(orderDetailCursor.getString(orderDetailCursor.getColumnIndex("Timestamp")));
						} catch (ParseException e) {
							//  This should never happen, but if it does, get the current time
							timestamp = new Date();
						}
						
						// The record carries the detail's own date and time, separate from the
						// request's date and time, which InitRecordBuffer sets from the current
						// time.
						String date = DATEFORMAT.format(timestamp);
						String time = TIMEFORMAT.format(timestamp);
						int qty = orderDetailCursor.getInt(orderDetailCursor.getColumnIndex("Qty"));
						String part = orderDetailCursor.getString(orderDetailCursor.getColumnIndex("Part"));
						
						TransmitRecord(out, in, xfer_id, recs, date, time, qty, part); 
						recs++;
					}
					
					//  Finish the transfer
					TransferEnd(out, in, xfer_id, recs);
		        }
				
				//  Delete all of the detail records and then the header if the order was successful
				mDbAdapter.deleteAllOrderDetail(headerRowId);
				// Reached only after TransferEnd succeeded or the order had no details.
				mDbAdapter.deleteOrderHeader(headerRowId);
				
				mDbAdapter.setTransmitLogPOStatus(po, "Ok");
			}
        } finally {
        	// Closes whichever cursors are open even when an exception ends the loop.
        	if (orderDetailCursor != null)
        		orderDetailCursor.close();
	        if (orderHeaderCursor != null)
	        	orderHeaderCursor.close();
        }
    }
    
    
	/**
	 * Sends an SS request whose unit_id is the User preference (or "UNKNOWN"), checks that the
	 * reply echoes type SS with status Y, and returns its sess_id.
	 */
	protected String SessionStart(PrintWriter out, BufferedReader in) throws IOException, ServerException {
		//  Initialize the request
		RecordBuffer request = InitRecordBuffer(new SessionStartRequest(), "SS");
		
		//  Set the specific request fields
		request.setField("unit_id", mPrefs.getString("User", "UNKNOWN"));
		request.setField("prog_id", "Main");
		request.setField("prog_ver", "2.0");
		
		//  Transmit and wait for a reply
		RecordBuffer response = new SessionStartResponse();
		ServerTransaction(out, request, in, response);
		
		if (!"SS".equals(response.getField("type")))
			throw new ServerException("Unexpected transaction type in server response");
		if (!"Y".equals(response.getField("status")))
			throw new ServerException("Server rejected session start");

		//  Return the session id
		return response.getField("sess_id");
	}
	
	
	/**
	 * Closes the session with an SE request and requires an SE reply with status Y.
	 */
	protected void SessionEnd(PrintWriter out, BufferedReader in, String sessionId) throws IOException, ServerException {
		//  Initialize the request
		RecordBuffer request = InitRecordBuffer(new SessionEndRequest(), "SE");

		//  Set the specific request fields
		request.setField("sess_id", sessionId);
		
		//  Transmit and wait for a reply
		RecordBuffer response = new SessionEndResponse();
		ServerTransaction(out, request, in, response);
		
		if (!"SE".equals(response.getField("type")))
			throw new ServerException("Unexpected transaction type in server response");
		if (!"Y".equals(response.getField("status")))
			throw new ServerException("Server rejected session end");
	}
	
	
	/**
	 * Opens one transfer per order under the session and returns the server's xfer_id, which
	 * TransmitRecord and TransferEnd must quote.
	 */
	protected String TransferStart(PrintWriter out, BufferedReader in, String sessionId, String xferType, String customer, String taker, String fax, String email, String po) throws IOException, ServerException {
		//  Initialize the request
		RecordBuffer request = InitRecordBuffer(new TransferStartRequest(), "XS");
		
		//  Set the specific request fields
		request.setField("sess_id", sessionId);
		request.setField("xfer_type", xferType);
		request.setField("customer", customer);
		request.setField("taker", taker);
		request.setField("fax", fax);
		request.setField("email", email);
		request.setField("po", po);
		
		//  Transmit and wait for a reply
		RecordBuffer response = new TransferStartResponse();
		ServerTransaction(out, request, in, response);
		
		if (!"XS".equals(response.getField("type")))
			throw new ServerException("Unexpected transaction type in server response");
		if (!"Y".equals(response.getField("status")))
			throw new ServerException("Server rejected transfer start");

		//  Return the transmission id
		return response.getField("xfer_id");
	}
	
	
	/**
	 * Tells the server the transfer is complete and how many XT records were sent under xferId; a
	 * non-Y status throws.
	 */
	protected void TransferEnd(PrintWriter out, BufferedReader in, String xferId, int recs) throws IOException, ServerException {
		//  Initialize the request
		RecordBuffer request = InitRecordBuffer(new TransferEndRequest(), "XE");
		
		//  Set the specific request fields
		request.setField("xfer_id", xferId);
		request.setField("recs", recs);
		
		//  Transmit and wait for a reply
		RecordBuffer response = new TransferEndResponse();
		ServerTransaction(out, request, in, response);
		
		if (!"XE".equals(response.getField("type")))
			throw new ServerException("Unexpected transaction type in server response");
		if (!"Y".equals(response.getField("status")))
			throw new ServerException("Server rejected transfer end");
	}
	
	
	/**
	 * Sends one detail line and requires the reply to echo type XT, status Y and the same rec_id;
	 * a rec_id that is not a number throws NumberFormatException from parseInt.
	 */
	protected void TransmitRecord(PrintWriter out, BufferedReader in, String xferId, int recId, String date, String time, int qty, String part) throws IOException, ServerException, NumberFormatException {
		//  Initialize the request
		RecordBuffer request = InitRecordBuffer(new TransmitRecordRequest(), "XT");
		
		//  Set the specific request fields
		request.setField("xfer_id", xferId);
		request.setField("rec_id", recId);
		request.setField("rec_date", date);
		request.setField("rec_time", time);
		request.setField("qty", qty);
		request.setField("part", part);
		
		//  Transmit and wait for a reply
		RecordBuffer response = new TransmitRecordResponse();
		ServerTransaction(out, request, in, response);
		
		if (!"XT".equals(response.getField("type")))
			throw new ServerException("Unexpected transaction type in server response");
		if (!"Y".equals(response.getField("status")))
			throw new ServerException("Server rejected transfer start");
		if (Integer.parseInt(response.getField("rec_id")) != recId)
			throw new ServerException("Unexpected record id in server response");
	}
	
	
	/**
	 * Every request goes through here: initRecord resets the buffer, then the common date, time,
	 * type and status fields are set; requests carry status "Q" while replies are expected to
	 * carry "Y".
	 */
	protected RecordBuffer InitRecordBuffer(RecordBuffer rec, String type) {
		//  Set up the common fields
		Date now = new Date();
		rec.initRecord();
		rec.setField("date", DATEFORMAT.format(now));
		rec.setField("time", TIMEFORMAT.format(now));
		rec.setField("type", type);
		rec.setField("status", "Q");
		return rec;
	}
	
	
	/**
	 * Framing: writes a "DATA n" line followed by the n-character request buffer, then expects a
	 * "DATA m" line and reads exactly m characters into the response buffer, where m must equal
	 * the response record's length.
	 */
	protected void ServerTransaction(PrintWriter out, RecordBuffer request, BufferedReader in, RecordBuffer response) throws IOException, ServerException {
		//  Write the length of the request and then the request itself
		out.printf("DATA %d\n", request.length());
		out.print(request.getBuffer());
		out.flush();
        
        //  Read the response status and handle it
        String status = in.readLine();
        // readLine returns null when the server has closed its end of the stream.
        if (status == null)
        	throw new ServerException("Server connection closed unexpectedly");
        // A line of only whitespace splits into no parts, and the method then returns without
        // reading a response.
        String parts[] = status.split("\\s+");
        if (parts.length == 0)
        	return;
        else if (!"DATA".equalsIgnoreCase(parts[0])) {
        	// A first token other than DATA is an error code: 03 and 05 get specific messages,
        	// anything else is reported with the code itself.
        	if ("03".equals(parts[0]))
        		throw new ServerException("Server didn't receive the data length");
        	else if ("05".equals(parts[0]))
        		throw new ServerException("Server received unexpected data");
        	else
        		throw new ServerException("Unrecognized server response code (" + parts[0] + ")");
        } else if (parts.length != 2)
			throw new ServerException("Server didn't return data length");
        
        //  Read in the response buffer
        try {
	        int responseLen = Integer.parseInt(parts[1]);
	        // The declared length must match the response record's size before any data is read.
	        if (responseLen != response.length())
	        	throw new ServerException("Response data length is wrong");
			int received = 0, n;
			// read may return fewer characters than asked, so the loop accumulates; e.g. a
			// 23-character reply arriving as 10 then 13 takes two reads, and the loop stops early
			// if read returns 0 or -1.
			while (received < responseLen && (n = in.read(response.getBuffer(), received, responseLen - received)) > 0)
				received += n;
			// A stream that ended before the full record arrived leaves received short and is
			// rejected.
			if (received != response.length())
				throw new ServerException("Received data length is wrong");
        } catch (NumberFormatException e) {
        	// Raised when the length token after DATA is not an integer.
        	throw new ServerException("Response has bad length specified");
        }
	}
	
	
    /**
     * Manages a server failure
     */
    protected class ServerException extends Exception {

		private static final long serialVersionUID = -2948413579232947812L;

		/**
         * @param message The failure message
         */
        public ServerException(String message) {
            super(message);
        }

    }	

	
    /**
	 * Navigate to the transmission log activity
	 */
	private void showLog() {
		// Opens the transmission log screen that transmit fills through initializeTransmitLog and
		// setTransmitLogPOStatus.
		Intent iViewLogActivity = new Intent(this, ShowLogActivity.class);
		startActivityForResult ( iViewLogActivity, 0 );
	}    


}
