/*
 * Checks Main's tab layout and its menu, and that the settings tab masks the password again after
 * switching away. Tabs are selected by tag through App.tab, which returns the activity each tab
 * runs.
 */
package com.dortabex.android.roe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void opensOnFourTabsAndExitsFromTheMenu() {
		Main main = App.start();
		assertEquals(4, main.getTabWidget().getTabCount());
		assertTrue(main.getCurrentActivity() instanceof OrderActivity);
		assertTrue(App.tab(main, "transmit") instanceof TransmitDataActivity);
		assertTrue(App.tab(main, "profile") instanceof DefaultProfileEditActivity);
		assertTrue(App.tab(main, "settings") instanceof ConnectionPropertiesEditActivity);
		assertTrue(App.tab(main, "order") instanceof OrderActivity);

		// A RoboMenu stands in for the options menu so its first item can be selected directly;
		// choosing Exit finishes Main.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		MenuItem exit = menu.getItem(0);
		assertEquals("Exit", exit.getTitle().toString());
		main.onOptionsItemSelected(exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void changingOntoSettingsMasksThePassword() {
		Main main = App.start();
		Activity settings = App.tab(main, "settings");
		CheckBox visible = (CheckBox) settings.findViewById(R.id.connection_edit_checkBoxVisible);
		EditText password = (EditText) settings.findViewById(R.id.connection_edit_editTextPassword);
		// Ticking Visible switches the field to a visible-password input type.
		App.click(settings, R.id.connection_edit_checkBoxVisible);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				password.getInputType());

		// Leaving the settings tab and coming back unticks Visible and restores the masked input
		// type.
		App.tab(main, "profile");
		App.tab(main, "settings");
		assertFalse(visible.isChecked());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				password.getInputType());
	}
}
