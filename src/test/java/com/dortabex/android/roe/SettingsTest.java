/*
 * Drives the Settings tab's connection form: it types server, port, user and password, taps Save,
 * and checks the error dialog, the toast and the preferences file. Validation reports only the
 * first failing field in screen order, so each step of the failure test fixes one more field and
 * expects the next field's message. Every test starts from a fresh app and so from empty
 * preferences.
 */
package com.dortabex.android.roe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Activity settings;
	private SharedPreferences prefs;

	@Before
	public void openSettingsTab() {
		settings = App.tab(App.start(), "settings");
		prefs = settings.getSharedPreferences(Main.APP_PREFS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Each call is one complete Save attempt with all four fields typed.
	 */
	private void fill(String server, String port, String user, String password) {
		App.type(settings, R.id.connection_edit_editTextServer, server);
		App.type(settings, R.id.connection_edit_editTextPort, port);
		App.type(settings, R.id.connection_edit_editTextUser, user);
		App.type(settings, R.id.connection_edit_editTextPassword, password);
		App.click(settings, R.id.connection_edit_buttonSave);
	}

	@Test
	public void savesTheFourValues() {
		// On a fresh start with no saved server, the field already shows this value.
		assertEquals("server.example", App.text(settings, R.id.connection_edit_editTextServer));
		fill("127.0.0.1", "5000", "user1", "secret");
		assertNull(App.dialog());
		// Compared with literal English text here, while the errors are compared with string
		// resources.
		assertEquals("Settings saved.", App.toast());
		assertEquals("127.0.0.1", prefs.getString(Main.APP_PREFS_SERVER, null));
		assertEquals("5000", prefs.getString(Main.APP_PREFS_PORT, null));
		assertEquals("user1", prefs.getString(Main.APP_PREFS_USER, null));
		assertEquals("secret", prefs.getString(Main.APP_PREFS_PASSWORD, null));
	}

	@Test
	public void showsTheFirstFailureInFieldOrderAndWritesNothing() {
		// A single space counts as missing, not as an invalid name.
		fill(" ", "", "", "");
		assertEquals(App.string(R.string.connectionEditServerRequired), App.dialog());
		// Spaces and the exclamation mark make this host fail the format check once it is present.
		fill("no such host!", "", "", "");
		assertEquals(App.string(R.string.connectionEditServerInvalid), App.dialog());
		fill("orders.example.com", " ", "", "");
		assertEquals(App.string(R.string.connectionEditPortRequired), App.dialog());
		fill("orders.example.com", "5000", "", "");
		assertEquals(App.string(R.string.connectionEditUserRequired), App.dialog());
		// The underscore alone makes this user invalid.
		fill("orders.example.com", "5000", "user_1", "");
		assertEquals(App.string(R.string.connectionEditUserInvalid), App.dialog());
		fill("orders.example.com", "5000", "user1", " ");
		assertEquals(App.string(R.string.connectionEditPasswordRequired), App.dialog());
		// A password holding a space is invalid, while a lone space was reported as missing above.
		fill("orders.example.com", "5000", "user1", "two words");
		assertEquals(App.string(R.string.connectionEditPasswordInvalid), App.dialog());
		// None of the seven attempts stored the server, though most had a valid one, so a failing
		// save writes nothing.
		assertFalse(prefs.contains(Main.APP_PREFS_SERVER));
	}

	@Test
	public void backAsksWhetherToExit() {
		settings.onBackPressed();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(App.string(R.string.exitQuestion), App.dialog());
		settings.onBackPressed();
		// No must leave the activity running, and the dialog caught after the first press still
		// takes this click after a second press.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertFalse(settings.isFinishing());
		settings.onBackPressed();
		// A third back press followed by Yes on the same dialog is what finishes the activity.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertTrue(settings.isFinishing());
	}
}
