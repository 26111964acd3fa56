/*
 * Loads one order header into five fields and saves it through DatabaseAdapter. The fields come
 * from the database when the Intent names a row, and otherwise from the profile defaults in shared
 * preferences. onCreate reads the row id before populateFields, which depends on it to choose its
 * source. save validates, asks isPoTaken, then creates or updates the row. A successful save hands
 * over to OrderDetailsActivity with the header row id and finishes, so going back from the lines
 * lands on the orders list.
 */
package com.dortabex.android.roe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits one order header: the order whose row id the Intent carries, or a new order that starts
 * with the profile's defaults. Save goes on to the order's lines, Home back to the orders list.
 */
public class OrderEditActivity extends Activity {

	private EditText mEditTextPo;
	private EditText mEditTextCustomer;
	private EditText mEditTextTaker;
	private EditText mEditTextFax;
	private EditText mEditTextEmail;

	protected DatabaseAdapter mDbAdapter;
	/** The header's row id, or null until a new order is first saved. */
	protected Long mRowId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_edit);

		mEditTextPo = (EditText) findViewById(R.id.order_edit_editTextPo);
		mEditTextCustomer = (EditText) findViewById(R.id.order_edit_editTextCustomer);
		mEditTextTaker = (EditText) findViewById(R.id.order_edit_editTextTaker);
		mEditTextFax = (EditText) findViewById(R.id.order_edit_editTextFax);
		mEditTextEmail = (EditText) findViewById(R.id.order_edit_editTextEmail);

		findViewById(R.id.order_edit_buttonSave).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					save();
				}
			}
		);
		findViewById(R.id.order_edit_buttonHome).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			}
		);

		mDbAdapter = new DatabaseAdapter(this);
		mDbAdapter.open();
		// mRowId is set only when the extra is present, so populateFields and save treat a missing
		// extra as a new order.
		if (getIntent().hasExtra(DatabaseAdapter.ORDER_HEADER_ID))
			mRowId = getIntent().getLongExtra(DatabaseAdapter.ORDER_HEADER_ID, -1);
		populateFields();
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

	protected void populateFields() {
		if (mRowId == null) {
			// The profile holds no PO, so a new order's PO field starts empty and must be typed.
			SharedPreferences prefs = getSharedPreferences(Main.APP_PREFS_FILE, MODE_PRIVATE);
			mEditTextCustomer.setText(prefs.getString(Main.APP_PREFS_CUSTOMER, null));
			mEditTextTaker.setText(prefs.getString(Main.APP_PREFS_TAKER, null));
			mEditTextFax.setText(prefs.getString(Main.APP_PREFS_FAX, null));
			mEditTextEmail.setText(prefs.getString(Main.APP_PREFS_EMAIL, null));
			return;
		}
		Cursor c = mDbAdapter.fetchOrderHeader(mRowId);
		// The cursor is read without being moved, so fetchOrderHeader must return it on its first
		// row. An unknown id leaves every field empty.
		if (c.getCount() > 0) {
			mEditTextPo.setText(c.getString(c.getColumnIndex(DatabaseAdapter.ORDER_HEADER_PO)));
			mEditTextCustomer.setText(c.getString(c.getColumnIndex(DatabaseAdapter.ORDER_HEADER_CUSTOMER)));
			mEditTextTaker.setText(c.getString(c.getColumnIndex(DatabaseAdapter.ORDER_HEADER_TAKER)));
			mEditTextFax.setText(c.getString(c.getColumnIndex(DatabaseAdapter.ORDER_HEADER_FAX)));
			mEditTextEmail.setText(c.getString(c.getColumnIndex(DatabaseAdapter.ORDER_HEADER_EMAIL)));
		}
		c.close();
	}

	/**
	 * Checks run in field order and stop at the first failure, which shows its dialog and focuses
	 * that field. A PO held by another order is refused; otherwise the header is created or
	 * updated, and on success the order's lines are shown in place of this screen.
	 */
	protected boolean save() {
		boolean saved = false;
		String po = mEditTextPo.getText().toString();
		String customer = mEditTextCustomer.getText().toString();
		String taker = mEditTextTaker.getText().toString();
		String fax = mEditTextFax.getText().toString();
		String email = mEditTextEmail.getText().toString();
		// Blank means empty after trimming, so a PO of one space is refused. The stored values
		// keep any spaces as typed.
		if (po.trim().isEmpty()) {
			showDialog(R.string.orderEditPoRequired);
			mEditTextPo.requestFocus();
		} else
		if (customer.trim().isEmpty()) {
			showDialog(R.string.orderEditCustomerRequired);
			mEditTextCustomer.requestFocus();
		} else
		if (taker.trim().isEmpty()) {
			showDialog(R.string.orderEditTakerRequired);
			mEditTextTaker.requestFocus();
		} else
		if (!fax.trim().isEmpty() && !Patterns.PHONE.matcher(fax).matches()) {
			// Fax and e-mail are optional: only text that isn't blank must match Patterns.PHONE or
			// Patterns.EMAIL_ADDRESS.
			showDialog(R.string.orderEditFaxInvalid);
			mEditTextFax.requestFocus();
		} else
		if (!email.trim().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showDialog(R.string.orderEditEmailInvalid);
			mEditTextEmail.requestFocus();
		} else
		if (isPoTaken(po)) {
			// This is reached only when every field check has passed, so the PO query runs only
			// for valid input.
			showDialog(R.string.orderEditSaveExists);
			mEditTextPo.requestFocus();
		} else {
			if (mRowId == null) {
				long rowId = mDbAdapter.createOrderHeader(po, customer, taker, fax, email);
				// mRowId takes the new id before the lines screen starts, because that Intent
				// carries it. A negative id means the insert failed.
				if (rowId >= 0) { mRowId = rowId; saved = true; }
			} else {
				saved = mDbAdapter.updateOrderHeader(mRowId, po, customer, taker, fax, email);
			}
			if (saved) {
				Toast.makeText(getApplicationContext(), R.string.orderEditSaved, Toast.LENGTH_SHORT).show();
				// The lines screen reads the header row id under ORDER_DETAIL_HEADER_ID.
				startActivity(new Intent(this, OrderDetailsActivity.class)
						.putExtra(DatabaseAdapter.ORDER_DETAIL_HEADER_ID, mRowId));
				// Finishing here keeps the header screen off the back stack, so Home on the lines
				// returns to the orders list.
				finish();
			} else {
				showDialog(R.string.orderEditSaveFailed);
			}
		}
		return saved;
	}

	/**
	 * True when another order than this one holds the PO.
	 */
	private boolean isPoTaken(String po) {
		Cursor c = mDbAdapter.fetchOrderHeader(po);
		// Keeping an order's own PO is allowed, because the found row's id equals mRowId. For
		// example, order 2 saved as B-1 again passes, while order 2 saved as A-1, held by order 1,
		// is refused.
		boolean taken = c.getCount() > 0 &&
				(mRowId == null || c.getLong(c.getColumnIndex(DatabaseAdapter.ORDER_HEADER_ID)) != mRowId);
		c.close();
		return taken;
	}
}
