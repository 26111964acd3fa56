/*
 * Walks the order screens end to end: the Order tab, the header screen, the lines list and the
 * line screen. It checks what each shows, the dialogs and toasts they raise, and what reaches the
 * database. Rows are usually written through db before Main starts, so the Order tab's first fill
 * shows them. Each screen is reached through App.next after the tap or click that asks for it.
 * App.comeBack pauses and resumes a screen so that its onResume refills the list.
 */
package com.dortabex.android.roe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrderEntryTest {

	private DatabaseAdapter db;
	private Main main;
	private ListActivity orders;

	@Before
	public void openDatabase() {
		// Opened before Main starts, so rows written here appear in the Order tab's first fill.
		db = App.db();
	}

	private void startOnOrderTab() {
		main = App.start();
		orders = (ListActivity) main.getCurrentActivity();
	}

	private OrderEditActivity openOrder(int position) {
		App.tap(orders, position);
		return App.next(OrderEditActivity.class).get();
	}

	/** Opens the order's header and saves it, which goes on to its lines. */
	private ActivityController<OrderDetailsActivity> openLines(int position) {
		// Saving an unchanged header passes every check, since its PO is its own, and leads on to
		// the lines screen.
		App.click(openOrder(position), R.id.order_edit_buttonSave);
		return App.next(OrderDetailsActivity.class);
	}

	private void fillHeader(Activity header, String po, String customer, String taker, String fax, String email) {
		App.type(header, R.id.order_edit_editTextPo, po);
		App.type(header, R.id.order_edit_editTextCustomer, customer);
		App.type(header, R.id.order_edit_editTextTaker, taker);
		App.type(header, R.id.order_edit_editTextFax, fax);
		App.type(header, R.id.order_edit_editTextEmail, email);
		App.click(header, R.id.order_edit_buttonSave);
	}

	private void fillLine(Activity line, String part, String qty) {
		App.type(line, R.id.order_detail_edit_editTextPart, part);
		App.type(line, R.id.order_detail_edit_editTextQty, qty);
		App.click(line, R.id.order_detail_edit_buttonSave);
	}

	private static String title(Activity lines) {
		return ((TextView) lines.findViewById(R.id.order_details_list_textViewTitle)).getText().toString();
	}

	@Test
	public void orderTabListsOpensAndDeletesOrdersWithTheirLines() {
		long first = db.createOrderHeader("PO-1", "ACME", "JS", "", "");
		db.createOrderDetail(first, "P1", 2L);
		db.createOrderDetail(first, "P2", 1L);
		db.createOrderHeader("PO-2", "ACME", "JS", "", "");
		startOnOrderTab();
		assertEquals(Arrays.asList("PO-1", "PO-2"), App.rows(orders));

		// Tapping the second row opens the header loaded from that row's id.
		assertEquals("PO-2", App.text(openOrder(1), R.id.order_edit_editTextPo));

		// Deleting PO-1 removes its two lines as well as its header.
		App.longPress(orders, 0, R.string.delete_order_batch);
		assertEquals(App.string(R.string.orderEditDeleted), App.toast());
		assertEquals(Collections.singletonList("PO-2"), App.rows(orders));
		assertEquals(0, db.fetchAllOrderDetails(first).getCount());

		// PO-2 has no lines, but its header is still deleted, which leaves the list showing its
		// empty text.
		App.longPress(orders, 0, R.string.delete_order_batch);
		App.assertEmptyListShows(orders, R.string.no_orders);
	}

	@Test
	public void newOrderStartsWithTheProfileAndGoesOnToItsLines() {
		main = App.start();
		// Written before New is clicked, because OrderEditActivity reads the profile in onCreate.
		main.getSharedPreferences(Main.APP_PREFS_FILE, Context.MODE_PRIVATE).edit()
				.putString(Main.APP_PREFS_CUSTOMER, "ACME").putString(Main.APP_PREFS_TAKER, "JS")
				.putString(Main.APP_PREFS_FAX, "555-1234").putString(Main.APP_PREFS_EMAIL, "po@acme.example")
				.commit();
		orders = (ListActivity) main.getCurrentActivity();
		App.click(orders, R.id.orders_list_buttonNew);
		OrderEditActivity header = App.next(OrderEditActivity.class).get();
		assertEquals("", App.text(header, R.id.order_edit_editTextPo));
		assertEquals("ACME", App.text(header, R.id.order_edit_editTextCustomer));
		assertEquals("JS", App.text(header, R.id.order_edit_editTextTaker));
		assertEquals("555-1234", App.text(header, R.id.order_edit_editTextFax));
		assertEquals("po@acme.example", App.text(header, R.id.order_edit_editTextEmail));

		App.type(header, R.id.order_edit_editTextPo, "A-100");
		App.click(header, R.id.order_edit_buttonSave);
		// No dialog means every check passed. The header screen then finishes and the lines screen
		// is pending.
		assertNull(App.dialog());
		assertEquals(App.string(R.string.orderEditSaved), App.toast());
		assertTrue(header.isFinishing());
		OrderDetailsActivity lines = App.next(OrderDetailsActivity.class).get();
		assertEquals("PO: A-100", title(lines));
		App.click(lines, R.id.order_details_list_buttonHome);
		assertTrue(lines.isFinishing());

		// Resuming Main has its Order tab refill the list, as happens when the screens above
		// close.
		App.comeBack(main);
		assertEquals(Collections.singletonList("A-100"), App.rows(orders));
		header = openOrder(0);
		// Changing the PO of an existing order is allowed, and the stored row shows the new
		// customer.
		fillHeader(header, "A-101", "BETA", "JS", "", "");
		assertEquals(App.string(R.string.orderEditSaved), App.toast());
		App.comeBack(main);
		assertEquals(Collections.singletonList("A-101"), App.rows(orders));
		Cursor stored = db.fetchOrderHeader("A-101");
		assertEquals("BETA", stored.getString(stored.getColumnIndex(DatabaseAdapter.ORDER_HEADER_CUSTOMER)));

		header = openOrder(0);
		// Home leaves without saving.
		App.click(header, R.id.order_edit_buttonHome);
		assertTrue(header.isFinishing());
	}

	@Test
	public void headerRefusesMissingFieldsBadFaxOrEmailAndAPoOfAnotherOrder() {
		db.createOrderHeader("A-1", "ACME", "JS", "", "");
		db.createOrderHeader("B-1", "ACME", "JS", "", "");
		startOnOrderTab();
		App.click(orders, R.id.orders_list_buttonNew);
		OrderEditActivity header = App.next(OrderEditActivity.class).get();
		// A PO of one space counts as missing. Each later call fixes the previous field and breaks
		// the next one, so every check is reached in turn.
		fillHeader(header, " ", "ACME", "JS", "", "");
		assertEquals(App.string(R.string.orderEditPoRequired), App.dialog());
		fillHeader(header, "N-1", "", "JS", "", "");
		assertEquals(App.string(R.string.orderEditCustomerRequired), App.dialog());
		fillHeader(header, "N-1", "ACME", " ", "", "");
		assertEquals(App.string(R.string.orderEditTakerRequired), App.dialog());
		fillHeader(header, "N-1", "ACME", "JS", "fax me", "");
		assertEquals(App.string(R.string.orderEditFaxInvalid), App.dialog());
		fillHeader(header, "N-1", "ACME", "JS", "", "po@");
		assertEquals(App.string(R.string.orderEditEmailInvalid), App.dialog());
		// A-1 belongs to another order, so a new order can't take it. None of the failed saves
		// stored anything.
		fillHeader(header, "A-1", "ACME", "JS", "", "");
		assertEquals(App.string(R.string.orderEditSaveExists), App.dialog());
		assertFalse(header.isFinishing());
		assertEquals(2, db.fetchOrderHeadersCount());

		header = openOrder(1);
		// While editing B-1, taking A-1 is refused, but keeping B-1 with a new customer saves and
		// moves on.
		fillHeader(header, "A-1", "ACME", "JS", "", "");
		assertEquals(App.string(R.string.orderEditSaveExists), App.dialog());
		fillHeader(header, "B-1", "ZETA", "JS", "", "");
		assertNull(App.dialog());
		assertTrue(header.isFinishing());
	}

	@Test
	public void linesAreAddedEditedAndDeleted() {
		db.createOrderHeader("A-1", "ACME", "JS", "", "");
		startOnOrderTab();
		ActivityController<OrderDetailsActivity> linesScreen = openLines(0);
		OrderDetailsActivity lines = linesScreen.get();
		assertEquals("PO: A-1", title(lines));
		// A new order starts with no lines, so the lines list shows its empty text.
		App.assertEmptyListShows(lines, R.string.no_order_details);

		App.click(lines, R.id.order_details_list_buttonNew);
		OrderDetailEditActivity line = App.next(OrderDetailEditActivity.class).get();
		// After each new line the fields are cleared, ready for the next line on the same screen.
		fillLine(line, "P1", "2");
		assertEquals(App.string(R.string.orderDetailSaved), App.toast());
		assertEquals("", App.text(line, R.id.order_detail_edit_editTextPart));
		assertEquals("", App.text(line, R.id.order_detail_edit_editTextQty));
		fillLine(line, "P2", "1");
		App.click(line, R.id.order_detail_edit_buttonDone);
		assertTrue(line.isFinishing());
		// Done returns to the lines list, which refills on resume to show both lines as part and
		// quantity.
		App.comeBack(lines);
		assertEquals(Arrays.asList("P1 2", "P2 1"), App.rows(lines));

		App.tap(lines, 0);
		ActivityController<OrderDetailEditActivity> lineScreen = App.next(OrderDetailEditActivity.class);
		line = lineScreen.get();
		assertEquals("P1", App.text(line, R.id.order_detail_edit_editTextPart));
		// Saving P1 under its own line is not a duplicate, and an edited line keeps its fields.
		fillLine(line, "P1", "7");
		assertEquals(App.string(R.string.orderDetailSaved), App.toast());
		assertEquals("7", App.text(line, R.id.order_detail_edit_editTextQty));
		App.comeBack(lines);
		assertEquals(Arrays.asList("P1 7", "P2 1"), App.rows(lines));

		App.longPress(lines, 1, R.string.delete_order_detail);
		assertEquals(App.string(R.string.orderDetailDeleted), App.toast());
		assertEquals(Collections.singletonList("P1 7"), App.rows(lines));

		// This line screen is still open from the edit, and its Home answers RESULT_FIRST_USER.
		App.click(line, R.id.order_detail_edit_buttonHome);
		assertTrue(line.isFinishing());
		// Robolectric doesn't pass results between screens that were built separately, so the
		// result is handed to the lines list by hand, which then finishes.
		shadowOf(lines).receiveResult(lineScreen.getIntent(), shadowOf(line).getResultCode(), null);
		assertTrue(lines.isFinishing());
	}

	@Test
	public void lineRefusesMissingPartBadQuantityAndAPartAlreadyOnTheOrder() {
		long a = db.createOrderHeader("A-1", "ACME", "JS", "", "");
		db.createOrderDetail(a, "P1", 1L);
		db.createOrderDetail(a, "P2", 1L);
		long b = db.createOrderHeader("B-1", "ACME", "JS", "", "");
		db.createOrderDetail(b, "P3", 1L);
		startOnOrderTab();
		OrderDetailsActivity lines = openLines(0).get();
		App.click(lines, R.id.order_details_list_buttonNew);
		OrderDetailEditActivity line = App.next(OrderDetailEditActivity.class).get();
		// Each failing save shows one dialog, and App.dialog dismisses it, so the next assertion
		// sees only the new one.
		fillLine(line, " ", "1");
		assertEquals(App.string(R.string.orderDetailPartRequired), App.dialog());
		fillLine(line, "P9", "");
		assertEquals(App.string(R.string.orderDetailQtyRequired), App.dialog());
		fillLine(line, "P9", "0");
		assertEquals(App.string(R.string.orderDetailQtyInvalid), App.dialog());
		// A decimal quantity doesn't parse as a whole number and is refused like zero.
		fillLine(line, "P9", "1.5");
		assertEquals(App.string(R.string.orderDetailQtyInvalid), App.dialog());
		fillLine(line, "P1", "4");
		assertEquals(App.string(R.string.orderDetailSaveExists), App.dialog());
		// P3 is only on order B-1, so order A-1 may take it.
		fillLine(line, "P3", "4");
		assertNull(App.dialog());

		// Row 1 is P2, and renaming it to P1, which row 0 holds, is refused.
		App.tap(lines, 1);
		line = App.next(OrderDetailEditActivity.class).get();
		fillLine(line, "P1", "1");
		assertEquals(App.string(R.string.orderDetailSaveExists), App.dialog());
		App.comeBack(lines);
		// The refused rename left P2 in place, and the new P3 line follows it.
		assertEquals(Arrays.asList("P1 1", "P2 1", "P3 4"), App.rows(lines));
	}
}
