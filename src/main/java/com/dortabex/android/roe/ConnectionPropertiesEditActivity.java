/*
 * Lets the user edit the server, port, user name and password kept in the app's private
 * preferences file, and saves them only after they pass validation. onCreate binds the views and
 * wires the save button and the show-password check box. It then opens the preferences and fills
 * the fields from them. save checks the fields in a fixed order and stops at the first failure,
 * showing a modal dialog and focusing the field at fault. Only when every check passes does it
 * write all four values in one editor commit. Each message is a dialog built by onCreateDialog
 * from an integer id, and back asks for confirmation before finishing.
 */
package com.dortabex.android.roe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class ConnectionPropertiesEditActivity extends Activity {
	
	private EditText mEditTextServer;
	private EditText mEditTextPort;
	private EditText mEditTextUser;
	private EditText mEditTextPassword;
	private Button mButtonSave;
	private CheckBox mCheckBoxVisible;

	private SharedPreferences mPrefs;
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each value must stay
	 * distinct, or one message would be shown in place of another.
	 */
	private static final int DIALOG_SAVE_FAILED_ID = 0;
	private static final int DIALOG_SERVER_REQUIRED = 1;
	private static final int DIALOG_SERVER_INVALID = 2;
	private static final int DIALOG_PORT_REQUIRED = 3;
	private static final int DIALOG_USER_REQUIRED = 4;
	private static final int DIALOG_USER_INVALID = 5;
	private static final int DIALOG_PASSWORD_REQUIRED = 6;
	private static final int DIALOG_PASSWORD_INVALID = 7;
	private static final int DIALOG_EXIT_ID = 8;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_edit);
        
        mEditTextServer = (EditText) findViewById(R.id.connection_edit_editTextServer);
        mEditTextPort = (EditText) findViewById(R.id.connection_edit_editTextPort);
        mEditTextUser = (EditText) findViewById(R.id.connection_edit_editTextUser);
        mEditTextPassword = (EditText) findViewById(R.id.connection_edit_editTextPassword);
        mButtonSave = (Button) findViewById(R.id.connection_edit_buttonSave);
        mCheckBoxVisible = (CheckBox) findViewById(R.id.connection_edit_checkBoxVisible);
        
        mButtonSave.setOnClickListener(
        	new Button.OnClickListener() {
        		// setResult(RESULT_OK) follows only a successful save; the activity stays open
        		// either way, so the result reaches a caller only when the activity later
        		// finishes.
        		public void onClick(View v) {
        			// SAVE
        			if(save()){setResult(RESULT_OK);}
        		}
        	}
        );

        mCheckBoxVisible.setOnClickListener(
            	new Button.OnClickListener() {
            		// Rebuilds the input type from the check box state on each click: checked
            		// gives visible password text, unchecked gives masked text.
            		public void onClick(View v) {
            			// SHOW PASSWORD
            			mEditTextPassword.setInputType(
            				InputType.TYPE_CLASS_TEXT |
            				(mCheckBoxVisible.isChecked() ?
           					InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
           					InputType.TYPE_TEXT_VARIATION_PASSWORD));
            		}
    	        }
        	);
        
        // mPrefs must be set before populateFields, which reads from it; the file name and keys
        // come from Main, so both classes see the same stored values.
        mPrefs = getSharedPreferences(Main.APP_PREFS_FILE, MODE_PRIVATE);
        populateFields();
    }

    @Override
    public void onBackPressed() {
		// Replaces the default back action, so back never leaves directly; only the exit dialog's
		// yes button calls finish.
		showDialog(DIALOG_EXIT_ID);
    }
   
	/**
	 * The framework calls this the first time showDialog is used with an id and keeps the returned
	 * dialog for later calls with that id. Every message dialog here is non-cancelable and has a
	 * single neutral dismiss button, so back or a touch outside does not close it. Ids not listed
	 * go to the superclass.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
        case DIALOG_SAVE_FAILED_ID:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.connectionEditSaveFailed)
        		.setCancelable(false)
        		.setNeutralButton(
        				R.string.dismiss,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        					}
        				}
        			);
        	dialog = builder.create();
          	break;
        case DIALOG_SERVER_REQUIRED:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.connectionEditServerRequired)
        		.setCancelable(false)
        		.setNeutralButton(
        				R.string.dismiss,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        					}
        				}
        			);
        	dialog = builder.create();
          	break;
        case DIALOG_SERVER_INVALID:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.connectionEditServerInvalid)
        		.setCancelable(false)
        		.setNeutralButton(
        				R.string.dismiss,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        					}
        				}
        			);
        	dialog = builder.create();
          	break;
        case DIALOG_PORT_REQUIRED:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.connectionEditPortRequired)
        		.setCancelable(false)
        		.setNeutralButton(
        				R.string.dismiss,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        					}
        				}
        			);
        	dialog = builder.create();
          	break;
        case DIALOG_USER_REQUIRED:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.connectionEditUserRequired)
        		.setCancelable(false)
        		.setNeutralButton(
        				R.string.dismiss,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        					}
        				}
        			);
        	dialog = builder.create();
          	break;
        case DIALOG_USER_INVALID:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.connectionEditUserInvalid)
        		.setCancelable(false)
        		.setNeutralButton(
        				R.string.dismiss,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        					}
        				}
        			);
        	dialog = builder.create();
          	break;
        case DIALOG_PASSWORD_REQUIRED:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.connectionEditPasswordRequired)
        		.setCancelable(false)
        		.setNeutralButton(
        				R.string.dismiss,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        					}
        				}
        			);
        	dialog = builder.create();
          	break;
        case DIALOG_PASSWORD_INVALID:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.connectionEditPasswordInvalid)
        		.setCancelable(false)
        		.setNeutralButton(
        				R.string.dismiss,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        					}
        				}
        			);
        	dialog = builder.create();
          	break;
		// Yes finishes the activity without saving; no only closes the dialog and leaves the
		// unsaved edits on screen.
		case DIALOG_EXIT_ID:
        	builder = new AlertDialog.Builder(this);
        	builder
        		.setMessage(R.string.exitQuestion)
        		.setCancelable(false)
        		.setPositiveButton(R.string.yes,
        				new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { finish(); }})
				.setNegativeButton(R.string.no,
        				new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
			dialog = builder.create();
			break;
        default:
        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    protected void populateFields() {
        // Server falls back to a fixed default host when nothing is stored; port, user and
        // password fall back to null.
        mEditTextServer.setText(mPrefs.getString(Main.APP_PREFS_SERVER,"server.example"));
        mEditTextPort.setText(mPrefs.getString(Main.APP_PREFS_PORT,null));
        mEditTextUser.setText(mPrefs.getString(Main.APP_PREFS_USER,null));
        mEditTextPassword.setText(mPrefs.getString(Main.APP_PREFS_PASSWORD,null));
    }
    
    /**
     * Returns true only when every check passes and the commit succeeds; a failed check or a
     * failed commit returns false with a dialog shown, and a failed check writes nothing.
     */
    protected boolean save() {
    	boolean saved = false;
    	String server = mEditTextServer.getText().toString();
    	String port = mEditTextPort.getText().toString();
    	String user = mEditTextUser.getText().toString();
    	String password = mEditTextPassword.getText().toString();
		// validate fields
    	if( server.trim().isEmpty()) {
    		showDialog(DIALOG_SERVER_REQUIRED);
    		mEditTextServer.requestFocus();
    	} else
    	if( !( Patterns.IP_ADDRESS.matcher(server).matches() ||
    			Patterns.DOMAIN_NAME.matcher(server).matches() ) ) {
    		showDialog(DIALOG_SERVER_INVALID);
    		mEditTextServer.requestFocus();
    	} else
    	if(	port.trim().isEmpty()) {
    		showDialog(DIALOG_PORT_REQUIRED);
    		mEditTextPort.requestFocus();
    	} else
    	if(	user.trim().isEmpty()) {
    		showDialog(DIALOG_USER_REQUIRED);
        	mEditTextUser.requestFocus();
    	} else
    	if( !user.matches("[0-9a-zA-Z]+")) {
    		showDialog(DIALOG_USER_INVALID);
        	mEditTextUser.requestFocus();
    	} else
	   	if(	password.trim().isEmpty()) {
	   		showDialog(DIALOG_PASSWORD_REQUIRED);
	       	mEditTextPassword.requestFocus();
	   	} else
    	if( !password.matches("\\S+") ) {
    		showDialog(DIALOG_PASSWORD_INVALID);
       	mEditTextPassword.requestFocus();
    	} else {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(Main.APP_PREFS_SERVER, server);
			editor.putString(Main.APP_PREFS_PORT, port);
			editor.putString(Main.APP_PREFS_USER, user);
			editor.putString(Main.APP_PREFS_PASSWORD, password);
    		// commit writes synchronously and reports success, and that result picks between the
    		// saved toast and the save-failed dialog.
    		if( editor.commit() ) {
    			Toast.makeText(
    					getApplicationContext(),
    					R.string.connectionEditSaved,
    					Toast.LENGTH_SHORT)
    					.show();
    			saved = true;
    		} else {
    			showDialog(DIALOG_SAVE_FAILED_ID);
    		}
    	}
    	return saved;
    }
}
