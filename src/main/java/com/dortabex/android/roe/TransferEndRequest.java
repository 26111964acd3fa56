/*
 * Declares a 33-char record: the 17-char header, a 10-char xfer_id and a 6-char recs.
 */
package com.dortabex.android.roe;

public class TransferEndRequest extends RecordBuffer {

	@Override
	protected void makeFields() {
		makeField("date", 8);
		makeField("time", 6);
		makeField("type", 2);
		makeField("status", 1);
		makeField("xfer_id", 10);
		makeField("recs", 6);
	}
	
}
