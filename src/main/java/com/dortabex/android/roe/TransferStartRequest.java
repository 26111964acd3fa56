/*
 * Declares a 151-char record: the 17-char header, then session, transfer type, customer, taker,
 * fax, 80-char email and 13-char po.
 */
package com.dortabex.android.roe;

public class TransferStartRequest extends RecordBuffer {

	@Override
	protected void makeFields() {
		makeField("date", 8);
		makeField("time", 6);
		makeField("type", 2);
		makeField("status", 1);
		makeField("sess_id", 10);
		makeField("xfer_type", 8);
		makeField("customer", 8);
		makeField("taker", 5);
		makeField("fax", 10);
		makeField("email", 80);
		makeField("po", 13);
	}
	
}
