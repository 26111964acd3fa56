/*
 * Lists one order's lines, each with part and quantity, from a cursor refreshed on every onResume,
 * under a title showing the order's PO. New and a tap go through editDetail, which starts
 * OrderDetailEditActivity for a result with the header row id; a tap also passes the line's row
 * id. onActivityResult closes this screen too when the line screen answers RESULT_FIRST_USER. The
 * context menu deletes one line and refills the list.
 */
package com.dortabex.android.roe;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the lines of the order whose header row id the Intent carries, under a title that names
 * its PO. New adds a line, a tap edits one, and a long press offers to delete it. Home, here or on
 * the line screen, goes back to the orders list.
 */
public class OrderDetailsActivity extends ListActivity {

	private static final int DELETE_ID = Menu.FIRST;

	protected DatabaseAdapter mDbAdapter;
	protected long mHeaderRowId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details_list);

		mDbAdapter = new DatabaseAdapter(this);
		mDbAdapter.open();
		mHeaderRowId = getIntent().getLongExtra(DatabaseAdapter.ORDER_DETAIL_HEADER_ID, -1);

		Cursor c = mDbAdapter.fetchOrderHeader(mHeaderRowId);
		// Without a header row, the title keeps its text from the layout.
		if (c.getCount() > 0) {
			((TextView) findViewById(R.id.order_details_list_textViewTitle)).setText(
					getString(R.string.po) + ": " + c.getString(c.getColumnIndex(DatabaseAdapter.ORDER_HEADER_PO)));
		}
		c.close();

		// The cursor is set in onResume, so the list shows what is stored on every return.
		setListAdapter(new SimpleCursorAdapter(this, R.layout.order_details_row, null,
				new String[] {DatabaseAdapter.ORDER_DETAIL_PART, DatabaseAdapter.ORDER_DETAIL_QTY},
				new int[] {R.id.order_details_row_textViewPart, R.id.order_details_row_textViewQty}));
		registerForContextMenu(getListView());

		findViewById(R.id.order_details_list_buttonNew).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					editDetail(null);
				}
			}
		);
		findViewById(R.id.order_details_list_buttonHome).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			}
		);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillData();
	}

	/**
	 * changeCursor closes the replaced cursor, so each return releases the last query.
	 */
	private void fillData() {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(mDbAdapter.fetchAllOrderDetails(mHeaderRowId));
	}

	@Override
	protected void onDestroy() {
		// The list's cursor is dropped, and so closed, before mDbAdapter.close, while the database
		// is still open.
		super.onDestroy();
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		mDbAdapter.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the line's row id from the cursor, so the line screen edits that row.
		editDetail(id);
	}

	/**
	 * Opens the line screen on a line, or on a new line when rowId is null.
	 */
	private void editDetail(Long rowId) {
		Intent i = new Intent(this, OrderDetailEditActivity.class)
				.putExtra(DatabaseAdapter.ORDER_DETAIL_HEADER_ID, mHeaderRowId);
		if (rowId != null)
			i.putExtra(DatabaseAdapter.ORDER_DETAIL_ID, rowId);
		// Request code 0 is never checked; only the result code matters in onActivityResult.
		startActivityForResult(i, 0);
	}

	/**
	 * The line screen's Home answers RESULT_FIRST_USER, which goes on back to the orders list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Done finishes the line screen with no result set, which leaves this screen open;
		// onResume then refills the list.
		if (resultCode == RESULT_FIRST_USER)
			finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.delete_order_detail);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != DELETE_ID)
			return super.onContextItemSelected(item);
		long rowId = ((AdapterContextMenuInfo) item.getMenuInfo()).id;
		// The list is refilled whether or not the delete succeeded, so it shows what is stored.
		Toast.makeText(getApplicationContext(),
				mDbAdapter.deleteOrderDetail(rowId) ? R.string.orderDetailDeleted : R.string.orderDetailDeleteFailed,
				Toast.LENGTH_SHORT).show();
		fillData();
		return true;
	}
}
