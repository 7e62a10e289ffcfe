/*
 * Starts the app as the launcher does and follows where LoginActivity sends it. On a first run it
 * finishes and hands on to the EULA screen, whose confirm button loads the cities and leads back
 * to login. Once logged in, it hands on to the main screen. The tests also check that being
 * offline on a first run, a wrong password and an empty field each show a dialog and leave the
 * user logged out.
 */
package com.beltanor.peykart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.R;
import com.beltanor.peykart.database.PeykArtDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EulaAndLoginTest extends AppTest {

	/** Starts the launcher as Android does, and the screen it hands on to */
	Activity launch() {
		// A launcher that is finishing has redirected; the next started Intent then tells whether
		// it went to the EULA or the main screen.
		LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity.class))
				.setup().get();
		if (!launcher.isFinishing())
			return launcher;
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (EulaActivity.class.getName().equals(next.getComponent().getClassName()))
			return Robolectric.buildActivity(EulaActivity.class, next).setup().get();
		// The main screen goes through show so its AsyncTasks start only after it is set up, as on
		// a device.
		return show(MainActivity.class, next);
	}

	@Test
	public void firstRunShowsTheEulaThenLoadsTheCitiesThenTheLoginForm() throws Exception {
		Activity eula = launch();
		assertTrue(eula instanceof EulaActivity);
		assertTrue(((TextView) eula.findViewById(R.id.textEula)).getText().toString().startsWith("توافق‌نامه کاربری"));

		eula.findViewById(R.id.buttonConfirm).performClick();
		waitFor(() -> eula.isFinishing());
		// Three cities come from the server and are stored before the EULA screen finishes.
		assertEquals(3, PeykArtDatabase.getInstance(app).getCities().size());
		assertFalse(prefs.getBoolean("first run", true));
		assertEquals(LoginActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());

		// With first run now false, a second launch stays on LoginActivity and shows its form.
		Activity login = launch();
		assertTrue(login instanceof LoginActivity);
		assertTrue(login.findViewById(R.id.editTextEmail).isShown());
	}

	@Test
	public void firstRunWithoutNetworkSaysSo() throws Exception {
		goOffline();
		Activity eula = launch();
		eula.findViewById(R.id.buttonConfirm).performClick();
		// The missing network is caught before any task starts, so the dialog shows at once and
		// the EULA screen stays open.
		assertEquals(app.getString(R.string.message_no_internet_connection), dialogMessage());
		assertFalse(eula.isFinishing());
	}

	/**
	 * Marks the first run done so launch returns the login screen, fills both fields and clicks
	 * login; it returns without waiting for any answer.
	 */
	Activity loginWith(String email, String password) throws Exception {
		prefs.edit().putBoolean("first run", false).commit();
		Activity login = launch();
		((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		return login;
	}

	@Test
	public void loggingInOpensTheMainScreenOnTheTimeline() throws Exception {
		Activity login = loginWith(EMAIL, PASSWORD);
		waitFor(() -> login.isFinishing());
		assertTrue(prefs.getBoolean("logged in", false));
		assertEquals("سارا رضایی", prefs.getString("user name", null));
		assertEquals("09121234567", prefs.getString("user phone", null));
		assertEquals(1, prefs.getInt("city id", -1));

		MainActivity main = (MainActivity) launch();
		// The pager gets its adapter only once the main screen has loaded; page 2 is the one it
		// opens on, the timeline.
		waitFor(() -> main.mPager.getAdapter() != null);
		assertEquals(2, main.mPager.getCurrentItem());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
		Activity login = loginWith(EMAIL, "wrong");
		waitFor(() -> "ایمیل یا گذرواژه نادرست است.".equals(dialogMessage()));
		assertFalse(prefs.getBoolean("logged in", false));

		// A fresh login screen is launched; the empty password is refused locally, and since the
		// earlier wrong login stored nothing, no email is in the prefs.
		login = loginWith(EMAIL, "");
		assertEquals("ایمیل و گذرواژه را وارد کنید.", dialogMessage());
		assertFalse(login.isFinishing());
		assertNull(prefs.getString("user email", null));
	}
}
