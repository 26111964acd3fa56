/*
 * Declares the fields of the XT request: the common date, time, type and status, then the
 * transfer, record and line-item fields TransmitRecord fills.
 */
package com.dortabex.android.roe;

/**
 * Represents a Record Transmit transaction request record
 */
public class TransmitRecordRequest extends RecordBuffer
{
	protected void makeFields() {
		makeField("date", 8);
		makeField("time", 6);
		makeField("type", 2);
		makeField("status", 1);
		makeField("xfer_id", 10);
		makeField("rec_id", 6);
		makeField("rec_date", 8);
		makeField("rec_time", 6);
		makeField("qty", 6);
		makeField("part", 16);
	}
}
