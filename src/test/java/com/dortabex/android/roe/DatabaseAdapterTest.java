/*
 * Tests DatabaseAdapter directly: the uniqueness rules on the PO and on a part within one order,
 * and how the transmit log is rebuilt from the stored headers. Both tests start from an empty
 * database and read results back through the adapter's fetch methods.
 */
package com.dortabex.android.roe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

	private final DatabaseAdapter db = App.db();

	private List<String> log() {
		List<String> rows = new ArrayList<String>();
		Cursor c = db.fetchAllTransmitLogs();
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndex("PO")) + " " + c.getLong(c.getColumnIndex("Records")) + " "
					+ c.getString(c.getColumnIndex("Status")));
		c.close();
		return rows;
	}

	@Test
	public void poIsUniqueAndAPartIsOnAnOrderOnce() {
		long a = db.createOrderHeader("A-1", "ACME", "JS", "", "");
		long b = db.createOrderHeader("B-1", "ACME", "JS", "", "");
		long line = db.createOrderDetail(a, "P1", 1L);
		long other = db.createOrderDetail(a, "P2", 1L);
		// A part may repeat across orders; only a second use within the same order is refused.
		assertTrue(db.createOrderDetail(b, "P1", 1L) > 0);
		Runnable[] refused = {
			() -> db.createOrderHeader("A-1", "BETA", "KL", "", ""),
			() -> db.updateOrderHeader(b, "A-1", "ACME", "JS", "", ""),
			() -> db.createOrderDetail(a, "P1", 5L),
			() -> db.updateOrderDetail(other, "P1", 5L),
		};
		for (Runnable change : refused) {
			try {
				// fail throws an AssertionError, which this catch doesn't take, so any change that
				// goes through fails the test.
				change.run();
				fail();
			} catch (SQLiteConstraintException expected) {
			}
		}
		assertEquals(2, db.fetchOrderHeadersCount());
		assertEquals(2, db.fetchAllOrderDetails(a).getCount());
		// Keeping a line's own part is not a conflict.
		assertTrue(db.updateOrderDetail(line, "P1", 9L));
	}

	@Test
	public void theLogIsRebuiltFromTheHeadersWithTheirLineCounts() {
		long a = db.createOrderHeader("A-1", "ACME", "JS", "", "");
		for (String part : new String[] {"P1", "P2", "P3"})
			db.createOrderDetail(a, part, 1L);
		db.createOrderHeader("B-1", "ACME", "JS", "", "");
		db.initializeTransmitLog();
		db.setTransmitLogPOStatus("A-1", "Ok");
		// Each header gets its line count, so A-1 has three and B-1 none. A PO whose status was
		// never set shows Fail.
		assertEquals(Arrays.asList("A-1 3 Ok", "B-1 0 Fail"), log());

		assertTrue(db.deleteAllOrderDetail(a));
		db.deleteOrderHeader(a);
		db.initializeTransmitLog();
		// Rebuilding drops A-1 once its header is gone.
		assertEquals(Arrays.asList("B-1 0 Fail"), log());
	}
}
