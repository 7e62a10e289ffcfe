package com.beltanor.peykart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.Day;
import com.beltanor.peykart.beans.Event;
import com.beltanor.peykart.beans.NearbyEvent;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.fragments.NearestEventsFragment;
import com.beltanor.peykart.fragments.PersonalCalendarFragment;
import com.beltanor.peykart.fragments.PopularEventsFragment;
import com.beltanor.peykart.fragments.TimeLineFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;
import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class MainActivityTest extends AppTest {

	/**
	 * These are the pager positions of the five pages, and the tests below rely on this order.
	 * TIMELINE is the page the activity opens on.
	 */
	static final int NOTIFICATIONS = 0, NEAREST = 1, TIMELINE = 2, POPULAR = 3, CALENDAR = 4;

	PeykArtDatabase db;
	MainActivity main;

	@Before
	public void logInAndStart() throws Exception {
		logIn();
		db = PeykArtDatabase.getInstance(app);
		main = start();
	}

	/**
	 * Waits for the pager adapter and for the background tasks, so the first sync has stored its
	 * data before a test reads the pages.
	 */
	MainActivity start() throws Exception {
		MainActivity activity = show(MainActivity.class, new Intent(app, MainActivity.class));
		waitFor(() -> activity.mPager.getAdapter() != null);
		waitForBackgroundTasks();
		return activity;
	}

	View page(int position) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". A page
		// the pager has not made yet is not found, and getView is then called on null.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
				.getView();
	}

	ListView list(int position, int id) {
		return (ListView) page(position).findViewById(id);
	}

	/**
	 * Every adapter item is cast to Event, so any other row type throws ClassCastException.
	 */
	static List<Long> ids(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			ids.add(((Event) list.getAdapter().getItem(i)).getId());
		return ids;
	}

	static int drawable(View image) {
		// This is the resource id the image's drawable was loaded from, as Robolectric records it.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theSyncStoresWhatThePagesShowAndOfflineTheStoredOnesShowLater() throws Exception {
		assertEquals(TIMELINE, main.mPager.getCurrentItem());
		assertNotNull(db.getEventById(112));
		assertNull(db.getEventById(113)); // finished, so cleaned up
		assertNull(db.getEventById(114)); // another city
		assertEquals(2.5f, db.getEventRateById(108), 0.001);
		assertEquals(108, db.getPlannedEvents(System.currentTimeMillis() / 1000).get(0).getId());
		assertEquals(2, db.getNotificationsByDate(System.currentTimeMillis() / 1000).size());
		assertTrue(db.getRandomSponsorIconUrl().startsWith("http://media.example/files/photo/"));
		assertEquals(3, db.getCities().size());
		// Holds 113 even though event 113 itself was dropped as finished.
		assertEquals(113, prefs.getLong("last event id", 0));

		goOffline();
		// Offline, a new screen first shows the loading dialog with no pages. It then builds them
		// from the stored data alone.
		MainActivity offline = show(MainActivity.class, new Intent(app, MainActivity.class));
		assertEquals(app.getString(R.string.message_loading), dialogMessage());
		assertNull(offline.mPager.getAdapter());
		waitFor(() -> offline.mPager.getAdapter() != null);
		assertEquals(TIMELINE, offline.mPager.getCurrentItem());
		assertNull(dialogMessage());
	}

	@Test
	public void theTimelineShowsTheComingDaysOpensAndAddsEvents() throws Exception {
		PinnedHeaderListView timeline = (PinnedHeaderListView) list(TIMELINE, R.id.pinnedListTimeLine);
		SectionedBaseAdapter days =
				(SectionedBaseAdapter) timeline.getAdapter();
		assertEquals(20, days.getSectionCount()); // event 102 runs all of the coming 20 days
		Day today = new Day(app, System.currentTimeMillis() / 1000);
		View header = days.getView(0, null, timeline);
		assertEquals(today.getPersianLongDate(), ((TextView) header.findViewById(R.id.textPersianDate)).getText());
		assertEquals(today.getChristianLongDate(), ((TextView) header.findViewById(R.id.textChristianDate)).getText());

		Event first = db.getEventsByDate(Calendar.getInstance()).get(0);
		// Position 0 is today's header, so position 1 is today's first event.
		timeline.performItemClick(days.getView(1, null, timeline), 1, 0);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(first.getId(), details.getLongExtra("event_id", -1));
		assertTrue(db.isEventDetailsExist(first.getId(), first.getCategory().getCategoryId()));

		// A long press asks to add the event, with today's short Persian date in the message. Yes
		// stores it under the timestamp the details intent carried.
		timeline.getOnItemLongClickListener().onItemLongClick(timeline, null, 1, 0);
		assertTrue(dialogMessage().contains(today.getPersianShortDate()));
		clickDialogYes();
		long day = details.getLongExtra("timestamp", 0);
		waitFor(() -> db.isEventInCalendar(first.getId(), day));

		db.setCategoryVisibility(2, false); // new media: the one event on every day
		main.sendBroadcast(new Intent("CATEGORIES_CHANGED"));
		// The reload sets a new adapter rather than refilling the old one, so the test waits for
		// the reference to change.
		waitFor(() -> timeline.getAdapter() != days);
		assertTrue(((SectionedBaseAdapter) timeline.getAdapter())
				.getSectionCount() < 20);
	}

	/** Turns the wheel down by the given number of items, as a finger drags it and lets go */
	static void turn(WheelView wheel, int items) throws Exception {
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		// Starting past the touch slop makes the first move count as a drag, not a tap.
		float start = y + ViewConfiguration.get(wheel.getContext()).getScaledTouchSlop() + 1;
		// One item is taken as a fifth of the wheel's height. For a 500 px wheel, one item is 100
		// px.
		float end = start + items * wheel.getHeight() / 5f;
		long time = SystemClock.uptimeMillis();
		// Each row is {ms after down, y, action}. The two late moves at the same y leave no speed
		// at release, so the wheel settles without a fling.
		float[][] moves = {{0, y, MotionEvent.ACTION_DOWN}, {50, start, MotionEvent.ACTION_MOVE},
				{300, end, MotionEvent.ACTION_MOVE}, {600, end, MotionEvent.ACTION_MOVE},
				{900, end, MotionEvent.ACTION_UP}};
		for (float[] move : moves)
			wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + (long) move[0], (int) move[2], x, move[1], 0));
	}

	@Test
	public void nearestEventsFollowTheDistancesPicked() throws Exception {
		main.mPager.setCurrentItem(NEAREST);
		View nearest = page(NEAREST);
		assertTrue(nearest.findViewById(R.id.distanceDialog).isShown());
		WheelView time = (WheelView) nearest.findViewById(R.id.timeDistanceWheel);
		turn(time, 1); // from 3 hours back round to no limit
		assertEquals(6, time.getCurrentItem());

		// 1 km needs a location
		nearest.findViewById(R.id.confirm_btn).performClick();
		assertEquals(app.getString(R.string.location_not_available_msg), dialogMessage());
		clickDialogYes();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// Still -1, since no distance was applied without a location.
		assertEquals(-1, MainActivity.spatialDistance);

		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(35.6990); // between the Vahdat hall and the Felestin cinema
		here.setLongitude(51.4060);
		// With an enabled provider and a simulated fix, the second confirm goes through.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).simulateLocation(here);
		nearest.findViewById(R.id.confirm_btn).performClick();
		waitFor(() -> !nearest.findViewById(R.id.distanceDialog).isShown());
		ListView results = (ListView) nearest.findViewById(R.id.listNearestEvents);
		assertEquals(List.of(101L, 105L, 108L), ids(results));
		// Event 101 is about 0.32 away, within the 1 km picked.
		assertEquals(0.32, ((NearbyEvent) results.getAdapter().getItem(0)).getSpatialDistance(), 0.01);

		// 5 km from the action bar's menu takes in the museum and the artists' house too
		ListView menu = (ListView) main.spatialDistanceWindow.getContentView().findViewById(R.id.listSpatialDistance);
		shadowOf(menu).performItemClick(4);
		// More than the three 1 km results means the wider radius has been applied.
		waitFor(() -> results.getAdapter().getCount() > 3);
		assertEquals(List.of(101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L, 109L, 110L, 111L, 112L), ids(results));
	}

	@Test
	public void popularEventsAreTheRatedOnesBestFirst() {
		// Only rated events are listed, highest rating first. 101 is rated 4.5, so 105 rates above
		// it.
		assertEquals(List.of(105L, 101L, 103L, 108L), ids(list(POPULAR, R.id.listPopularEvents)));
	}

	@Test
	public void popularRowsShowTheirHeartsUnderThePersianDefaultLocale() {
		ListView popular = list(POPULAR, R.id.listPopularEvents);
		Locale locale = Locale.getDefault();
		// Locale.setDefault is JVM-wide, so the old default is put back in finally for the other
		// tests.
		Locale.setDefault(new Locale("fa", "IR"));
		try {
			View row = popular.getAdapter().getView(1, null, popular); // event 101, rated 4.5
			assertEquals(R.drawable.heart_rate_4_5_bcg, drawable(row.findViewById(R.id.image)));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aPopularRowOpensItsEventAfterTheCategoriesChange() throws Exception {
		db.setCategoryVisibility(1, false); // theatre: event 101
		main.sendBroadcast(new Intent("CATEGORIES_CHANGED"));
		ListView popular = list(POPULAR, R.id.listPopularEvents);
		// Hiding theatre drops 101 and leaves 105, 103, 108, so position 1 is now 103.
		waitFor(() -> popular.getAdapter().getCount() == 3);
		shadowOf(popular).performItemClick(1);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(103, shadowOf(main).getNextStartedActivity().getLongExtra("event_id", -1));
	}

	@Test
	public void thePersonalCalendarOpensAndRemovesItsEvents() throws Exception {
		ListView calendar = list(CALENDAR, R.id.listCalendar);
		assertEquals(List.of(108L), ids(calendar));
		long day = db.getPlannedEvents(System.currentTimeMillis() / 1000).get(0).getDate().getTimeStamp();

		shadowOf(calendar).performItemClick(0);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(108, details.getLongExtra("event_id", -1));
		// The details intent carries the planned day, not the event's start.
		assertEquals(day, details.getLongExtra("timestamp", -1));

		calendar.getOnItemLongClickListener().onItemLongClick(calendar, null, 0, 0);
		clickDialogYes();
		waitFor(() -> calendar.getAdapter().getCount() == 0);
		assertFalse(db.isEventInCalendar(108, day));
		// The removal also reaches the server, whose user record then has an empty calendar.
		assertEquals(0, server.user(EMAIL).getJSONArray("calendar").length());
		// With the list empty, the page shows its message instead.
		assertTrue(page(CALENDAR).findViewById(R.id.textCalendarMessage).isShown());
	}

	@Test
	public void notificationsListAndOpen() {
		ListView notifications = list(NOTIFICATIONS, R.id.listNotifications);
		assertEquals(2, notifications.getAdapter().getCount());

		shadowOf(notifications).performItemClick(1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Position 1 is the notification with id 2.
		assertEquals(2, intent.getLongExtra("id", -1));
		NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, intent)
				.setup().get();
		assertEquals("تعطیلی موزه", ((TextView) details.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("موزه هنرهای معاصر برای تعمیرات دوشنبه بسته است.",
				((TextView) details.findViewById(R.id.textDescription)).getText().toString());
	}

	@Test
	public void bottomButtonsAndBackMoveBetweenThePages() throws Exception {
		// A bottom button switches page, selects its own icon, resets the others and swaps the
		// title image.
		main.findViewById(R.id.btn_heart).performClick();
		assertEquals(POPULAR, main.mPager.getCurrentItem());
		assertEquals(R.drawable.heart_selected, drawable(main.findViewById(R.id.btn_heart)));
		assertEquals(R.drawable.timeline, drawable(main.findViewById(R.id.btn_timeline)));
		assertEquals(R.drawable.title_popular, drawable(main.imageTitle));

		main.findViewById(R.id.btn_calendar).performClick();
		assertEquals(CALENDAR, main.mPager.getCurrentItem());
		main.findViewById(R.id.btn_notification).performClick();
		assertEquals(NOTIFICATIONS, main.mPager.getCurrentItem());
		main.findViewById(R.id.btn_distance).performClick();
		assertEquals(NEAREST, main.mPager.getCurrentItem());
		assertEquals(R.drawable.distance_selected, drawable(main.findViewById(R.id.btn_distance)));

		// Back from another page returns to the timeline. Only back on the timeline finishes the
		// activity.
		main.onBackPressed();
		assertEquals(TIMELINE, main.mPager.getCurrentItem());
		assertEquals(R.drawable.timeline_selected, drawable(main.findViewById(R.id.btn_timeline)));

		ListView timeline = list(TIMELINE, R.id.pinnedListTimeLine);
		// Tapping the timeline button while already on the timeline scrolls the list back to the
		// top.
		timeline.setSelection(10);
		waitFor(() -> timeline.getFirstVisiblePosition() == 10);
		main.findViewById(R.id.btn_timeline).performClick();
		waitFor(() -> timeline.getFirstVisiblePosition() == 0);

		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** Opened signed out, the screen hands on to login and closes before its sync or offline pages come */
	@Test
	public void aScreenClosedBeforeItsSyncEndsLetsTheSyncAndTheLocationGo() throws Exception {
		// Signed out, the screen goes to login and finishes.
		prefs.edit().putBoolean("logged in", false).commit();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Runs once online and once offline, since the pages load by a different path in each.
		for (boolean online : new boolean[] {true, false}) {
			if (!online)
				goOffline();
			List<Runnable> held = new ArrayList<Runnable>();
			// Background tasks are held, not run, so they can start only after the activity is
			// destroyed.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			// A location request is made while the screen is alive. After destroy, no listener may
			// remain.
			MainActivity.refreshLocation();
			controller.pause().stop().destroy();
			ShadowPausedAsyncTask.overrideExecutor(null);
			assertTrue(controller.get().isFinishing());
			// The held tasks now run against a destroyed activity and must not build the pager.
			for (Runnable task : held)
				AsyncTask.SERIAL_EXECUTOR.execute(task);
			waitForBackgroundTasks();
			// Three seconds of main-looper time let any delayed callbacks fire before the checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertNull(controller.get().mPager.getAdapter());
			assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		}
	}

	/** Sends CATEGORIES_CHANGED and does the background work it starts at once, the results still to come */
	static void changeCategories(Context sender) {
		List<Runnable> held = new ArrayList<Runnable>();
		// Held so the tasks run here, synchronously, instead of on the background executor.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		sender.sendBroadcast(new Intent("CATEGORIES_CHANGED"));
		// Idling delivers the broadcast, so the receivers queue their tasks.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The work is done on this thread, but the results each task posts stay on the main looper
		// until it next idles.
		for (Runnable task : held)
			task.run();
	}

	@Test
	public void aTimelineRowTappedWhileTheCategoriesReloadOpensItsEvent() throws Exception {
		PinnedHeaderListView timeline = (PinnedHeaderListView) list(TIMELINE, R.id.pinnedListTimeLine);
		SectionedBaseAdapter days = (SectionedBaseAdapter) timeline.getAdapter();
		List<Event> today = db.getEventsByDate(Calendar.getInstance());
		db.setCategoryVisibility(2, false); // new media: the one event on every day
		changeCategories(main); // the reload is done, the list not yet given it

		// Position today.size() is today's last row of the old adapter: the header plus
		// today.size() items. It must still open that event though the reloaded data differs.
		timeline.performItemClick(days.getView(today.size(), null, timeline), today.size(), 0);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(today.get(today.size() - 1).getId(),
				shadowOf(main).getNextStartedActivity().getLongExtra("event_id", -1));
	}

	@Test
	public void theTimelineTakesTheActionBarHeightOnceLaidOutAfterARotationToo() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		waitFor(() -> controller.get().mPager.getAdapter() != null);
		// recreate stands for the rotation. The new activity must take the height again once laid
		// out.
		controller.recreate();
		waitFor(() -> controller.get().mPager.getAdapter() != null);
		main = controller.get();
		int[] at = new int[2];
		list(TIMELINE, R.id.pinnedListTimeLine).getLocationOnScreen(at);
		assertTrue(at[1] > 0);
		// Fully qualified because android.provider.Settings is imported.
		assertEquals(at[1], com.beltanor.peykart.Settings.actionBarHeight);
	}

	@Test
	public void aListChangeBeforeAPageHasItsViewsWaitsForThem() throws Exception {
		// Each page goes into a host that is only created, so its views do not exist when the two
		// broadcasts arrive. Starting the host must still give the page its view.
		for (Fragment page : new Fragment[] {new NearestEventsFragment(), new TimeLineFragment(),
				new PopularEventsFragment(), new PersonalCalendarFragment()}) {
			ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
			host.get().getSupportFragmentManager().beginTransaction().add(page, "page").commit();
			host.get().getSupportFragmentManager().executePendingTransactions();
			changeCategories(host.get());
			host.get().sendBroadcast(new Intent("CALENDAR_CHANGED"));
			shadowOf(Looper.getMainLooper()).idle();
			host.start();
			assertNotNull(page.getView());
		}
	}

	@Test
	public void theOptionsPopupOpensTheOtherScreensAndSignsOut() {
		main.findViewById(R.id.action_popup).performClick();
		assertTrue(main.popupWindow.isShowing());
		popupOpensTheScreensAndSignsOut(main, main.popupWindow.getContentView());
		// After the popup's screens, the sign-out opens the login screen.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
