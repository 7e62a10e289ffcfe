package com.beltanor.peykart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.beltanor.peykart.activities.AccountSettingActivity;
import com.beltanor.peykart.activities.FeedbackActivity;
import com.beltanor.peykart.activities.ShowTextActivity;
import com.beltanor.peykart.activities.TimeLineSettingActivity;
import com.beltanor.peykart.database.DatabaseHelper;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.BackendServer;

/**
 * Base of the app's tests: fresh singletons, the backend stand-in on the port of
 * R.string.server_address, and a user logged in as the login screen leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String EMAIL = "sara@example.com";
	public static final String PASSWORD = "sara1234";

	protected Application app;
	protected SharedPreferences prefs;
	protected BackendServer server;

	@Before
	public void startApp() throws Exception {
		// A fixed zone makes dates formatted from stored timestamps come out the same on every
		// machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Robolectric keeps static fields between tests
		for (Class<?> c : new Class<?>[] {PeykArtDatabase.class, DatabaseHelper.class}) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);
		server = BackendServer.start(BackendServer.PORT);
	}

	@After
	public void stopServer() throws Exception {
		// results of tasks still running would reach the next test's main looper
		waitForBackgroundTasks();
		server.stop();
	}

	protected void logIn() {
		// commit writes synchronously, so these values are in place before the activity under test
		// reads them.
		prefs.edit().putString("user email", EMAIL).putString("user password", PASSWORD)
				.putString("user name", "سارا رضایی").putString("user phone", "09121234567")
				.putInt("city id", 1).putBoolean("logged in", true).putBoolean("first run", false).commit();
	}

	/** Stores the events of the user's city as the main screen's sync does */
	protected void storeEvents() throws Exception {
		String server = app.getString(R.string.server_address);
		JSONObject request = new JSONObject().put("email", EMAIL).put("password", PASSWORD).put("event_id", 0);
		JSONArray events = new JSONArray(NetworkUtils.talkToServer(request.toString(), server + "events/event_list/"));
		PeykArtDatabase db = PeykArtDatabase.getInstance(app);
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			JSONObject location = event.getJSONObject("Location");
			long id = event.getLong("event_id");
			// Events share locations; inserting only unseen ids keeps one row per location.
			if (!db.isLocationExist(location.getLong("id")))
				db.insertLocation(location.getLong("id"), location.getString("name"), location.getString("address"),
						location.getDouble("latitude"), location.getDouble("longitude"), location.getString("phone"),
						location.getString("website"));
			// An empty very_large_image stays empty rather than becoming a folder URL. Spaces
			// become %20, so "elly xl.jpg" for event 105 gives
			// files/very_large_image/105/elly%20xl.jpg.
			String veryLarge = event.getString("very_large_image");
			db.insertEvent(id, event.getString("title"), event.getLong("start_date"), event.getLong("finish_date"),
					server + "files/small_image/" + id + "/" + event.getString("small_image").replace(" ", "%20"),
					server + "files/large_image/" + id + "/" + event.getString("large_image").replace(" ", "%20"),
					veryLarge.equals("") ? "" : server + "files/very_large_image/" + id + "/" + veryLarge.replace(" ", "%20"),
					event.getInt("category_id"), event.getString("description"), location.getInt("city_id"),
					location.getLong("id"), (float) event.getDouble("ave_rate"), event.getString("start_time"),
					event.getString("finish_time"));
		}
	}

	protected void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both are cleared so that code checking either the network list or the active network
		// info sees no connection.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper, its clock going on, until the condition holds while background tasks go on */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// This is a 15 second cap in wall-clock time, because the server and the background
		// threads run in real time, not on the looper's clock.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Advancing the paused main looper by 20 ms runs posted results and due delayed
			// messages. The sleep below gives background threads time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Waits until the AsyncTasks started so far have run, results included (they run in turn) */
	protected static void waitForBackgroundTasks() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs this empty task after every task queued before it. Its
		// onPostExecute also comes after theirs, so done means their results were delivered.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done.set(true);
			}
		}.execute();
		waitFor(done::get);
	}

	/** The message of the dialog shown last, or null while none shows */
	protected static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This also gives null after the latest dialog is dismissed, so a closed dialog's message
		// is never returned.
		if (dialog == null || !dialog.isShowing())
			return null;
		// Only dialogs with R.id.textMessage have a message; any other dialog gives null.
		TextView text = (TextView) dialog.findViewById(R.id.textMessage);
		return text == null ? null : text.getText().toString();
	}

	/**
	 * Builds and shows the activity, holding back the AsyncTasks it starts until it shows, as on a
	 * phone, where Android makes the options menu before any network answer comes
	 */
	protected static <T extends Activity> T show(Class<T> type, Intent intent) {
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks started during setup are collected here instead of run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		T activity;
		try {
			activity = Robolectric.buildActivity(type, intent).setup().get();
		} finally {
			// Resetting in finally keeps a failing setup from leaving later tasks captured.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The tasks are released in order onto the serial executor, so they run one at a time,
		// after the activity has resumed.
		for (Runnable task : held)
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		return activity;
	}

	/** The activity's options menu, made as the framework makes it (Robolectric doesn't) */
	protected static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Each row of the options popup opens its screen; sign out asks, then logs out and closes */
	protected void popupOpensTheScreensAndSignsOut(Activity activity, View popup) {
		// Each row pairs a popup row id with the activity its click must start.
		// getNextStartedActivity consumes each intent, so every click is checked against its own
		// start.
		Object[][] rows = {{R.id.layoutAbout, ShowTextActivity.class}, {R.id.layoutEula, ShowTextActivity.class},
				{R.id.layoutFeedback, FeedbackActivity.class},
				{R.id.layoutTimeLineCustomize, TimeLineSettingActivity.class},
				{R.id.layoutAccountSetting, AccountSettingActivity.class}};
		for (Object[] row : rows) {
			popup.findViewById((Integer) row[0]).performClick();
			assertEquals(((Class<?>) row[1]).getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		popup.findViewById(R.id.layoutSignOut).performClick();
		assertEquals(app.getString(R.string.message_warning_sign_out), dialogMessage());
		// The warning dialog is up but nothing is signed out yet; only the yes button logs out.
		assertTrue(prefs.getBoolean("logged in", false));
		clickDialogYes();
		assertFalse(prefs.getBoolean("logged in", true));
		assertTrue(activity.isFinishing());
	}

	protected static void clickDialogYes() {
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
	}
}
