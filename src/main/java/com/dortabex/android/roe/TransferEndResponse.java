/*
 * Declares a 17-char record holding only date, time, type and status.
 */
package com.dortabex.android.roe;

public class TransferEndResponse extends RecordBuffer {

	@Override
	protected void makeFields() {
		makeField("date", 8);
		makeField("time", 6);
		makeField("type", 2);
		makeField("status", 1);
	}
	
}
