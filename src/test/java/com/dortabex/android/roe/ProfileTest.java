/*
 * Drives the Profile tab as a user would: it types the four defaults through the App helpers, taps
 * Save, then checks the message shown and what reached the preferences file that Main names. Each
 * test starts a fresh app, so every test sees only its own saves.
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
public class ProfileTest {

	private Activity profile;
	private SharedPreferences prefs;

	@Before
	public void openProfileTab() {
		profile = App.tab(App.start(), "profile");
		prefs = profile.getSharedPreferences(Main.APP_PREFS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Always ends by tapping Save, so each call is one whole save attempt with all four fields
	 * set, empty strings included.
	 */
	private void fill(String customer, String taker, String fax, String email) {
		App.type(profile, R.id.profile_edit_editTextCustomer, customer);
		App.type(profile, R.id.profile_edit_editTextTaker, taker);
		App.type(profile, R.id.profile_edit_editTextFax, fax);
		App.type(profile, R.id.profile_edit_editTextEmail, email);
		App.click(profile, R.id.profile_edit_buttonSave);
	}

	@Test
	public void savesTheDefaults() {
		fill("ACME", "JS", "(555) 123-4567", "buyer@acme.example");
		assertNull(App.dialog());
		assertEquals(App.string(R.string.profileEditSaved), App.toast());
		assertEquals("ACME", prefs.getString(Main.APP_PREFS_CUSTOMER, null));
		assertEquals("JS", prefs.getString(Main.APP_PREFS_TAKER, null));
		assertEquals("(555) 123-4567", prefs.getString(Main.APP_PREFS_FAX, null));
		assertEquals("buyer@acme.example", prefs.getString(Main.APP_PREFS_EMAIL, null));
	}

	@Test
	public void checksFaxAndEmailOnlyWhenGiven() {
		fill("ACME", "JS", "fax me", "buyer@acme.example");
		assertEquals(App.string(R.string.profileEditFaxInvalid), App.dialog());
		fill("ACME", "JS", "5551234567", "buyer at acme");
		assertEquals(App.string(R.string.profileEditEmailInvalid), App.dialog());
		// Neither rejected attempt wrote anything, not even the customer, which was valid both
		// times.
		assertFalse(prefs.contains(Main.APP_PREFS_CUSTOMER));

		// Empty fax and email pass because both are checked only when given, and the empty fax is
		// stored as an empty string rather than left out.
		fill("", "", "", "");
		assertNull(App.dialog());
		assertEquals("", prefs.getString(Main.APP_PREFS_FAX, null));
	}

	@Test
	public void backAsksWhetherToExit() {
		profile.onBackPressed();
		// Kept before the second back press, so the Yes clicked below is the first question's
		// button.
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(App.string(R.string.exitQuestion), App.dialog());
		profile.onBackPressed();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets work queued by the click run before finishing is checked.
		App.idle();
		assertTrue(profile.isFinishing());
	}
}
