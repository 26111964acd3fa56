/*
 * Declares the XT reply fields TransmitRecord checks: type, status, and the echoed rec_id.
 */
package com.dortabex.android.roe;

/**
 * Represents a Record Transmit transaction response record
 */
public class TransmitRecordResponse extends RecordBuffer
{
	protected void makeFields() {
		makeField("date", 8);
		makeField("time", 6);
		makeField("type", 2);
		makeField("status", 1);
		makeField("rec_id", 6);
	}
}
