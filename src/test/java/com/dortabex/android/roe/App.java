package com.dortabex.android.roe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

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
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Makes the tab current, as a tap on it does, and returns its activity. */
	static Activity tab(Main main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		return main.getCurrentActivity();
	}

	/** Starts the screen that the app last asked for, which must be of the class given. */
	static <T extends Activity> ActivityController<T> next(Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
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
