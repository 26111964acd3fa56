/*
 * Drives the app under Robolectric for the UI tests. It starts Main, switches tabs, starts each
 * activity the code under test asked for, and reads back lists, fields, dialogs and toasts. Every
 * action that posts work to the main looper ends with idle, so later assertions see its effects.
 * Requested screens don't start on their own: next takes the next pending Intent and builds that
 * screen, so tests call it in the order the screens were requested.
 */
package com.dortabex.android.roe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as its host does: starts Main, taps its tabs, and starts each screen that a
 * screen asks for.
 */
class App {

	static Main start() {
		// setup runs create, start, post-create, resume and visible, so the Order tab's activity
		// is running on return.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Makes the tab current, as a tap on it does, and returns its activity. */
	static Activity tab(Main main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		// Switching tabs posts work to the main looper, so the tab's activity exists only after
		// idle.
		idle();
		return main.getCurrentActivity();
	}

	/** Starts the screen that the app last asked for, which must be of the class given. */
	static <T extends Activity> ActivityController<T> next(Class<T> cls) {
		// Each call consumes the Intent, so two calls in a row see two different requests.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The screen goes to the background and comes back, as when a screen above it finishes. */
	static void comeBack(Activity screen) {
		new Instrumentation().callActivityOnPause(screen);
		new Instrumentation().callActivityOnResume(screen);
		idle();
	}

	static DatabaseAdapter db() {
		// A separate adapter on the same application context, so rows it writes are the rows the
		// screens read.
		return new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** What each row of the list shows, its texts joined by a space. */
	static List<String> rows(ListActivity screen) {
		ListView list = screen.getListView();
		List<String> rows = new ArrayList<String>();
		// A null convertView makes the adapter build a fresh row view for each position.
		for (int i = 0; i < list.getCount(); i++)
			rows.add(shown(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static String shown(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		ViewGroup group = (ViewGroup) view;
		StringBuilder text = new StringBuilder();
		// Texts are joined depth first, so a row holding part P1 and quantity 2 reads "P1 2".
		for (int i = 0; i < group.getChildCount(); i++)
			text.append(i == 0 ? "" : " ").append(shown(group.getChildAt(i)));
		return text.toString();
	}

	static void assertEmptyListShows(ListActivity screen, int text) {
		assertEquals(0, screen.getListView().getCount());
		TextView empty = (TextView) screen.getListView().getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(string(text), empty.getText().toString());
	}

	static void tap(ListActivity screen, int position) {
		ListView list = screen.getListView();
		// Lays out the list's children so getChildAt can find the row. Because position is also
		// used as a child index, the row must be on screen.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses the row, checks that its menu offers the one choice given, and takes it. */
	static void longPress(ListActivity screen, int position, int choice) {
		ListView list = screen.getListView();
		shadowOf(list).populateItems();
		list.getChildAt(position).showContextMenu();
		idle();
		// Robolectric shows a context menu as an AlertDialog whose list holds the menu items.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, menu.getListView().getCount());
		assertEquals(string(choice), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The message of the dialog now showing, which is then dismissed; null when none shows. */
	static String dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Because this dismisses the dialog, a second call returns null unless a new dialog was
		// shown.
		if (dialog == null || !dialog.isShowing())
			return null;
		dialog.dismiss();
		idle();
		return shadowOf(dialog).getMessage().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
