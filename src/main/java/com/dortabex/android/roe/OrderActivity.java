/*
 * Shows every stored order header by its PO in a list backed by a cursor from DatabaseAdapter,
 * which is opened in onCreate and closed in onDestroy. onResume swaps in a fresh cursor through
 * fillData. New and a tap start OrderEditActivity, and a tap also passes the row id. The context
 * menu deletes an order's lines, then its header, and then refills the list.
 */
package com.dortabex.android.roe;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * The Order tab: lists the stored orders by PO. New starts an order, a tap opens one, and a long
 * press offers to delete it with its lines.
 */
public class OrderActivity extends ListActivity {

	private static final int DELETE_ID = Menu.FIRST;

	protected DatabaseAdapter mDbAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_list);

		mDbAdapter = new DatabaseAdapter(this);
		mDbAdapter.open();

		// The cursor is set in onResume, so the list shows what is stored each time the tab or
		// this screen comes back.
		setListAdapter(new SimpleCursorAdapter(this, R.layout.orders_row, null,
				new String[] {DatabaseAdapter.ORDER_HEADER_PO},
				new int[] {R.id.orders_row_textViewPo}));
		registerForContextMenu(getListView());

		findViewById(R.id.orders_list_buttonNew).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OrderActivity.this, OrderEditActivity.class));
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
	 * changeCursor closes the cursor it replaces, so each refill releases the previous query.
	 */
	private void fillData() {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(mDbAdapter.fetchAllOrderHeaders());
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
		// id is the row id that the cursor adapter reports for the tapped row, and
		// OrderEditActivity loads the header with that id.
		startActivity(new Intent(this, OrderEditActivity.class)
				.putExtra(DatabaseAdapter.ORDER_HEADER_ID, id));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.delete_order_batch);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != DELETE_ID)
			return super.onContextItemSelected(item);
		long rowId = ((AdapterContextMenuInfo) item.getMenuInfo()).id;
		// The lines go first; an order without lines deletes just its header.
		mDbAdapter.deleteAllOrderDetail(rowId);
		// The toast follows only the result of the header delete.
		Toast.makeText(getApplicationContext(),
				mDbAdapter.deleteOrderHeader(rowId) ? R.string.orderEditDeleted : R.string.orderEditDeleteFailed,
				Toast.LENGTH_SHORT).show();
		fillData();
		return true;
	}
}
