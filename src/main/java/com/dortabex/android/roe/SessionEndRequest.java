/*
 * Declares a 27-char record: date, time, type and status, then a 10-char sess_id.
 */
package com.dortabex.android.roe;

public class SessionEndRequest extends RecordBuffer {

	@Override
	protected void makeFields() {
		makeField("date", 8);
		makeField("time", 6);
		makeField("type", 2);
		makeField("status", 1);
		makeField("sess_id", 10);
	}
	
}
