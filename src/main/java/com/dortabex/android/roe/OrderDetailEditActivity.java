/*
 * Loads one order line into the part and quantity fields, or starts blank for a new line, then
 * validates the fields and stores them through DatabaseAdapter. onCreate takes the header row id
 * and the optional line row id from the Intent. save runs its checks, calls isPartTaken, then
 * creates or updates the row. mRowId stays null for a new line, so each Save on it creates another
 * line. The database stays open until onDestroy.
 */
package com.dortabex.android.roe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits one line of an order: the line whose row id the Intent carries, or a new line of the
 * order whose header row id it carries. Save stays for the next line, Done goes back to the
 * order's lines, and Home answers RESULT_FIRST_USER so that they go back to the orders list too.
 */
public class OrderDetailEditActivity extends Activity {

	private EditText mEditTextPart;
	private EditText mEditTextQty;

	protected DatabaseAdapter mDbAdapter;
	protected long mHeaderRowId;
	/** The line's row id, or null while a new line is entered. */
	protected Long mRowId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_edit);

		mEditTextPart = (EditText) findViewById(R.id.order_detail_edit_editTextPart);
		mEditTextQty = (EditText) findViewById(R.id.order_detail_edit_editTextQty);

		findViewById(R.id.order_detail_edit_buttonSave).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					save();
				}
			}
		);
		findViewById(R.id.order_detail_edit_buttonDone).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			}
		);
		findViewById(R.id.order_detail_edit_buttonHome).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_FIRST_USER);
					finish();
				}
			}
		);

		mDbAdapter = new DatabaseAdapter(this);
		mDbAdapter.open();
		// Stays -1 when the Intent lacks the extra.
		mHeaderRowId = getIntent().getLongExtra(DatabaseAdapter.ORDER_DETAIL_HEADER_ID, -1);
		if (getIntent().hasExtra(DatabaseAdapter.ORDER_DETAIL_ID)) {
			mRowId = getIntent().getLongExtra(DatabaseAdapter.ORDER_DETAIL_ID, -1);
			Cursor c = mDbAdapter.fetchOrderDetail(mRowId);
			// The cursor is read without being moved, so fetchOrderDetail must return it already
			// on its first row. An id with no row leaves both fields empty.
			if (c.getCount() > 0) {
				mEditTextPart.setText(c.getString(c.getColumnIndex(DatabaseAdapter.ORDER_DETAIL_PART)));
				mEditTextQty.setText(c.getString(c.getColumnIndex(DatabaseAdapter.ORDER_DETAIL_QTY)));
			}
			c.close();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbAdapter.close();
	}

	/**
	 * Each dialog is a message with a Dismiss button, shown under its message's string id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
			.setMessage(id)
			.setCancelable(false)
			.setNeutralButton(R.string.dismiss, null)
			.create();
	}

	/**
	 * Part is required, and quantity must be a whole number above zero. A part already on this
	 * order under another line is refused. After a new line is saved the fields are cleared for
	 * the next one.
	 */
	protected boolean save() {
		boolean saved = false;
		String part = mEditTextPart.getText().toString();
		String qtyText = mEditTextQty.getText().toString().trim();
		Long qty = null;
		// A failed parse leaves qty null, which the checks below turn into a message. For example,
		// "1.5", "abc" or a number beyond Long's range all give orderDetailQtyInvalid.
		try {
			qty = Long.valueOf(qtyText);
		} catch (NumberFormatException e) {
		}
		if (part.trim().isEmpty()) {
			showDialog(R.string.orderDetailPartRequired);
			mEditTextPart.requestFocus();
		} else
		if (qtyText.isEmpty()) {
			// Blank quantity text, including text of only spaces, gets its own message even though
			// the parse above also failed on it.
			showDialog(R.string.orderDetailQtyRequired);
			mEditTextQty.requestFocus();
		} else
		if (qty == null || qty <= 0) {
			showDialog(R.string.orderDetailQtyInvalid);
			mEditTextQty.requestFocus();
		} else
		if (isPartTaken(part)) {
			// The duplicate query runs only once part and quantity are valid.
			showDialog(R.string.orderDetailSaveExists);
			mEditTextPart.requestFocus();
		} else {
			if (mRowId == null) {
				// A negative row id from createOrderDetail counts as a failure.
				saved = mDbAdapter.createOrderDetail(mHeaderRowId, part, qty) >= 0;
				if (saved) {
					// Fields are cleared only after a new line is saved, and mRowId stays null so
					// the next Save adds another line. An edited line keeps its fields.
					mEditTextPart.setText(null);
					mEditTextQty.setText(null);
					mEditTextPart.requestFocus();
				}
			} else {
				saved = mDbAdapter.updateOrderDetail(mRowId, part, qty);
			}
			if (saved)
				Toast.makeText(getApplicationContext(), R.string.orderDetailSaved, Toast.LENGTH_SHORT).show();
			else
				showDialog(R.string.orderDetailSaveFailed);
		}
		return saved;
	}

	/**
	 * True when another line of this order holds the part.
	 */
	private boolean isPartTaken(String part) {
		Cursor c = mDbAdapter.fetchOrderDetail(mHeaderRowId, part);
		boolean taken = c.getCount() > 0 &&
				(mRowId == null || c.getLong(c.getColumnIndex(DatabaseAdapter.ORDER_DETAIL_ID)) != mRowId);
		c.close();
		return taken;
	}
}
