/*
 * Drives the account settings screen through its change forms (name, password, city, phone)
 * against the backend server started by AppTest. Each form opens by clicking its layout, is filled
 * in, then is submitted through the action bar's confirm item. The tests then wait for the success
 * dialog and check both the server's user record and the shared prefs. Refusals are checked right
 * after confirm, since they show their dialog without any request.
 */
package com.beltanor.peykart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.R;
import com.beltanor.peykart.database.PeykArtDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountSettingActivityTest extends AppTest {

	/**
	 * Built fresh before each test with a logged-in user, so every form starts from the stored
	 * name, phone, password and city id 1.
	 */
	AccountSettingActivity activity;

	@Before
	public void open() {
		logIn();
		// Two cities are stored so the city dialog's list has rows at positions 0 and 1; the city
		// test picks position 1, which becomes city id 2.
		PeykArtDatabase.getInstance(app).insertCity(1, "تهران");
		PeykArtDatabase.getInstance(app).insertCity(2, "اصفهان");
		activity = Robolectric.buildActivity(AccountSettingActivity.class,
				new Intent(app, AccountSettingActivity.class)).setup().get();
	}

	/** The confirm item of the action bar, which a change shows */
	void confirm() {
		// The item is selected directly rather than through the action bar, so this check is what
		// proves that opening a form and typing made it visible.
		assertTrue(activity.confirmItem.isVisible());
		activity.onOptionsItemSelected(activity.confirmItem);
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void nameChangesOnTheServerThenInThePrefs() throws Exception {
		activity.findViewById(R.id.layoutChangeName).performClick();
		type(R.id.editTextName, "سارا احمدی");
		confirm();
		// The dialog appears only after the request returns, so the looper must run; the server
		// record and prefs are read after it.
		waitFor(() -> "نام با موفقیت تغییر کرد.".equals(dialogMessage()));
		assertEquals("سارا احمدی", server.user(EMAIL).getString("name"));
		assertEquals("سارا احمدی", prefs.getString("user name", null));
	}

	@Test
	public void passwordChangesOnTheServerThenInThePrefs() throws Exception {
		activity.findViewById(R.id.layoutChangePass).performClick();
		type(R.id.editTextPass, "new-secret");
		type(R.id.editTextConfirmPass, "new-secret");
		confirm();
		waitFor(() -> app.getString(R.string.message_password_change_successful).equals(dialogMessage()));
		assertEquals("new-secret", server.user(EMAIL).getString("password"));
		assertEquals("new-secret", prefs.getString("user password", null));
	}

	@Test
	public void emptyOrMismatchingPasswordsAreRefused() {
		activity.findViewById(R.id.layoutChangePass).performClick();
		// Both password fields are still empty here, so the first check refuses at once and its
		// dialog can be read without waiting.
		confirm();
		assertEquals("گذرواژه وارد نشده است.", dialogMessage());

		type(R.id.editTextPass, "one");
		type(R.id.editTextConfirmPass, "two");
		confirm();
		assertEquals("گذرواژه با تکرار آن همخوانی ندارد.", dialogMessage());
		// Neither refusal reached the prefs: the stored password is still the one logIn wrote.
		assertEquals(PASSWORD, prefs.getString("user password", null));
	}

	@Test
	public void cityPickedFromTheListChangesAndResetsTheEvents() throws Exception {
		// A non-zero last event id lets the test see the city change reset it to 0, so the next
		// sync starts over.
		prefs.edit().putLong("last event id", 112).commit();
		activity.findViewById(R.id.layoutChangeCity).performClick();
		activity.findViewById(R.id.layoutSelectCity).performClick();
		Dialog cities = ShadowDialog.getLatestDialog();
		ListView list = (ListView) cities.findViewById(R.id.listCities);
		// Clicking row 1 sets the button text to the second city and closes nothing else; the
		// change is only sent on confirm.
		shadowOf(list).performItemClick(1);
		assertEquals("اصفهان", ((TextView) activity.findViewById(R.id.btnSelectCity)).getText().toString());

		confirm();
		waitFor(() -> "شهر با موفقیت تغییر کرد.".equals(dialogMessage()));
		assertEquals(2, server.user(EMAIL).getInt("city_id"));
		assertEquals(2, prefs.getInt("city id", -1));
		assertEquals(0, prefs.getLong("last event id", -1));
		// Index 0 is the first broadcast sent during this test; the city change announces it with
		// the CATEGORIES_CHANGED action.
		assertEquals("CATEGORIES_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void phoneChangesOnTheServerThenInThePrefs() throws Exception {
		activity.findViewById(R.id.layoutChangePhone).performClick();
		type(R.id.editTextPhone, "09350000000");
		confirm();
		waitFor(() -> "شماره تلفن با موفقیت تغییر کرد.".equals(dialogMessage()));
		assertEquals("09350000000", server.user(EMAIL).getString("phone"));
		assertEquals("09350000000", prefs.getString("user phone", null));
		// After a successful phone change the phone entry layout is still on screen.
		assertTrue(activity.findViewById(R.id.layoutEnterPhone).isShown());
	}
}
