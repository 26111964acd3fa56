/*
 * Hosts the app's four screens as tabs, each running its own activity, and opens on the order tab.
 * It also defines the preference file name and keys that the settings screen reads and writes. A
 * tab-change listener masks the password again whenever the settings tab is shown. The options
 * menu offers an exit that finishes this activity.
 */
package com.dortabex.android.roe;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

public class Main extends TabActivity {
    
    public static final String APP_PREFS_FILE = "AppPrefs";
    public static final String APP_PREFS_SERVER = "Server";
    public static final String APP_PREFS_PORT = "Port";
    public static final String APP_PREFS_USER = "User";
    public static final String APP_PREFS_PASSWORD = "Password";

    public static final String APP_PREFS_CUSTOMER = "Customer";
    public static final String APP_PREFS_TAKER = "Taker";
    public static final String APP_PREFS_FAX = "Fax";
    public static final String APP_PREFS_EMAIL = "Email";

    private static final int ABOUT_ID = Menu.FIRST;
    private static final int EXIT_ID	= Menu.FIRST+1;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        TabHost tabHost = getTabHost();

        Intent orderIntent = new Intent().setClass(this, OrderActivity.class);
        TabHost.TabSpec orderSpec = tabHost.newTabSpec("order").setIndicator("Order").setContent(orderIntent);
        tabHost.addTab(orderSpec);

        Intent uploadIntent = new Intent().setClass(this, TransmitDataActivity.class);
        TabHost.TabSpec uploadSpec = tabHost.newTabSpec("transmit").setIndicator("Transmit").setContent(uploadIntent);
        tabHost.addTab(uploadSpec);

        Intent profileIntent = new Intent().setClass(this, DefaultProfileEditActivity.class);
        TabHost.TabSpec profileSpec = tabHost.newTabSpec("profile").setIndicator("Profile").setContent(profileIntent);
        tabHost.addTab(profileSpec);
        
        Intent connectionIntent = new Intent().setClass(this, ConnectionPropertiesEditActivity.class);
        TabHost.TabSpec connectionSpec = tabHost.newTabSpec("settings").setIndicator("Settings").setContent(connectionIntent);
        tabHost.addTab(connectionSpec);
        
        // The tag strings given to newTabSpec are what setCurrentTabByTag and the listener below
        // compare against, so they must match exactly.
        tabHost.setCurrentTabByTag("order");
        tabHost.setOnTabChangedListener(
            new TabHost.OnTabChangeListener() {
                public void onTabChanged( String tagName ) {
                	// force the password to be hidden when changing tabs onto connection edit
            		if( tagName.equals("settings") ) {
                        // After a change, getCurrentActivity returns the newly selected tab's
                        // activity, which for the settings tag is the connection editor.
                        // Unchecking the box hides a password that was left visible on an earlier
                        // visit. setChecked does not fire the box's click listener, so the input
                        // type is reset here as well.
                        ConnectionPropertiesEditActivity ea = (ConnectionPropertiesEditActivity)getCurrentActivity();
            			CheckBox cb = (CheckBox)ea.findViewById(R.id.connection_edit_checkBoxVisible);
            			cb.setChecked(false);
                        EditText et = (EditText)ea.findViewById(R.id.connection_edit_editTextPassword);
            			et.setInputType( InputType.TYPE_CLASS_TEXT |
	            						InputType.TYPE_TEXT_VARIATION_PASSWORD);
            		}
            	}
            }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only the exit item is added, with order 3; returning true lets the menu be shown.
        menu.add(0, EXIT_ID, 3, R.string.exit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case ABOUT_ID:
        	return true;
        case EXIT_ID:
        	finish();
            return true;
        }
        // Item ids not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
