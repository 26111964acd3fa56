/*
 * Checks the fixed-width layout of the record classes: each record's total length, how text and
 * numbers are laid into their fields, and which calls throw RecordBufferException.
 */
package com.dortabex.android.roe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordBufferTest {

	@Test
	public void fieldsLieEndToEndTextIsPaddedOrCutNumbersZeroPaddedWithoutSign() {
		RecordBuffer[] records = {new SessionStartRequest(), new SessionStartResponse(), new TransferStartRequest(),
			new TransferStartResponse(), new TransmitRecordRequest(), new TransmitRecordResponse(),
			new TransferEndRequest(), new TransferEndResponse(), new SessionEndRequest(), new SessionEndResponse()};
		int[] lengths = new int[records.length];
		for (int i = 0; i < records.length; i++)
			lengths[i] = records[i].length();
		// For TransmitRecordRequest, the string below traces the 69: 14 blanks for the unset date
		// and time, type 2, status 1, xfer_id 10, rec_id 6, 14 blanks for the unset rec_date and
		// rec_time, qty 6 and part 16.
		assertArrayEquals(new int[] {42, 27, 151, 27, 69, 23, 33, 17, 27, 17}, lengths);

		RecordBuffer record = new TransmitRecordRequest()
				.setField("type", "XT").setField("status", "Q").setField("xfer_id", "42")
				.setField("rec_id", 3).setField("qty", -15L).setField("part", "PART-1234567890-LONG");
		// The qty -15 is laid out as 000015, with the sign dropped, and the 20-character part is
		// cut to its first 16 characters.
		assertEquals("              XTQ42        000003              000015PART-1234567890-", record.toString());
		assertEquals("42", record.getField("xfer_id"));
		// With false the field comes back untrimmed, padding included.
		assertEquals("42        ", record.getField("xfer_id", false));
	}

	@Test
	public void decimalsKeepAnImpliedPointAndUnknownFieldsAreRefused() {
		// 12.5 with 2 implied decimals becomes 1250, zero-padded to qty's six places.
		RecordBuffer record = new TransmitRecordRequest().setField("qty", 12.5, 2);
		assertEquals("001250", record.getField("qty"));
		Locale locale = Locale.getDefault();
		// Germany writes a decimal comma, so the same result here shows that the default locale
		// does not shape the digits.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("001250", new TransmitRecordRequest().setField("qty", 12.5, 2).getField("qty"));
		} finally {
			Locale.setDefault(locale);
		}
		// price is not a field of this record, so setting it as text or as a number and reading it
		// must all throw, as must the seven-decimal qty.
		Runnable[] refused = {
			() -> record.setField("qty", 1.5, 7),
			() -> record.setField("price", "1"),
			() -> record.setField("price", 1),
			() -> record.getField("price"),
		};
		for (Runnable call : refused) {
			try {
				call.run();
				// Reached only if the call returned normally, and the AssertionError it throws is
				// not caught below.
				fail();
			} catch (RecordBuffer.RecordBufferException expected) {
			}
		}
	}
}
