/*
 * Shows the four profile defaults from the app's preferences and writes them back when Save passes
 * its checks. onCreate loads each field from mPrefs, and the Save listener calls save and sets
 * RESULT_OK only when the commit succeeds. Back goes through the exit dialog built in
 * onCreateDialog. Dialogs are keyed either by DIALOG_EXIT_ID or by a message's string id, so one
 * handler builds both kinds.
 */
package com.dortabex.android.roe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the default customer, taker, fax and e-mail that a new order starts with, stored in the
 * preferences file named by Main.APP_PREFS_FILE. Values are written only by the Save button, and
 * Back asks before leaving.
 */
public class DefaultProfileEditActivity extends Activity {

	private EditText mEditTextCustomer;
	private EditText mEditTextTaker;
	private EditText mEditTextFax;
	private EditText mEditTextEmail;

	private SharedPreferences mPrefs;

	/**
	 * Id of the exit dialog. Every other dialog is a message with a Dismiss button, shown under
	 * its message's string id.
	 */
	private static final int DIALOG_EXIT_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_edit);

		mEditTextCustomer = (EditText) findViewById(R.id.profile_edit_editTextCustomer);
		mEditTextTaker = (EditText) findViewById(R.id.profile_edit_editTextTaker);
		mEditTextFax = (EditText) findViewById(R.id.profile_edit_editTextFax);
		mEditTextEmail = (EditText) findViewById(R.id.profile_edit_editTextEmail);

		findViewById(R.id.profile_edit_buttonSave).setOnClickListener(
			new Button.OnClickListener() {
				// RESULT_OK is set only after a successful save; a failed save leaves the result
				// as it was.
				public void onClick(View v) {
					// SAVE
					if(save()){setResult(RESULT_OK);}
				}
			}
		);

		// A key that was never saved reads as null, which setText shows as an empty field.
		mPrefs = getSharedPreferences(Main.APP_PREFS_FILE, MODE_PRIVATE);
		mEditTextCustomer.setText(mPrefs.getString(Main.APP_PREFS_CUSTOMER, null));
		mEditTextTaker.setText(mPrefs.getString(Main.APP_PREFS_TAKER, null));
		mEditTextFax.setText(mPrefs.getString(Main.APP_PREFS_FAX, null));
		mEditTextEmail.setText(mPrefs.getString(Main.APP_PREFS_EMAIL, null));
	}

	/**
	 * Back never leaves directly. Only the Yes button of the exit dialog calls finish, so unsaved
	 * edits are dropped only after the user answers.
	 */
	@Override
	public void onBackPressed() {
		showDialog(DIALOG_EXIT_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog can't be cancelled, so the user must pick a button. Android resource ids are
		// never 0, so a string id can't collide with DIALOG_EXIT_ID.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		if (id == DIALOG_EXIT_ID) {
			builder
				.setMessage(R.string.exitQuestion)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { finish(); }})
				.setNegativeButton(R.string.no, null);
		} else {
			// showDialog keeps the dialog it builds for each id, so each message is built once and
			// shown again on later failures.
			builder.setMessage(id).setNeutralButton(R.string.dismiss, null);
		}
		return builder.create();
	}

	/**
	 * Fax and e-mail are checked only when given. When both pass, the four values are written in
	 * one commit, and only a successful commit returns true.
	 */
	protected boolean save() {
		boolean saved = false;
		String fax = mEditTextFax.getText().toString();
		String email = mEditTextEmail.getText().toString();
		// A blank fax or e-mail is stored as typed and skips the pattern check. For example, "fax
		// me" fails Patterns.PHONE and stops the save before anything is written.
		if (!fax.trim().isEmpty() && !Patterns.PHONE.matcher(fax).matches()) {
			showDialog(R.string.profileEditFaxInvalid);
			mEditTextFax.requestFocus();
		} else
		if (!email.trim().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showDialog(R.string.profileEditEmailInvalid);
			mEditTextEmail.requestFocus();
		} else {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(Main.APP_PREFS_CUSTOMER, mEditTextCustomer.getText().toString());
			editor.putString(Main.APP_PREFS_TAKER, mEditTextTaker.getText().toString());
			editor.putString(Main.APP_PREFS_FAX, fax);
			editor.putString(Main.APP_PREFS_EMAIL, email);
			// commit writes synchronously and reports whether it succeeded, which decides between
			// the toast and the failure dialog.
			if (editor.commit()) {
				Toast.makeText(getApplicationContext(), R.string.profileEditSaved, Toast.LENGTH_SHORT).show();
				saved = true;
			} else {
				showDialog(R.string.profileEditSaveFailed);
			}
		}
		return saved;
	}
}
