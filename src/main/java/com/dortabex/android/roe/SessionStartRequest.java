/*
 * Declares a 42-char record: the common 17-char header, then unit_id, prog_id and prog_ver.
 */
package com.dortabex.android.roe;

public class SessionStartRequest extends RecordBuffer {

	@Override
	protected void makeFields() {
		makeField("date", 8);
		makeField("time", 6);
		makeField("type", 2);
		makeField("status", 1);
		makeField("unit_id", 12);
		makeField("prog_id", 8);
		makeField("prog_ver", 5);
	}

}
