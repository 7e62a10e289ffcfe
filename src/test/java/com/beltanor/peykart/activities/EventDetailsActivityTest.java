/*
 * Tests the event details screen and the tasks that open it. Before each test the user is logged
 * in and the city's events are stored; a bare activity serves as the page that each Fetch task
 * starts the details screen from. A Fetch task fetches one category's details from the server,
 * stores them under the event's category id and starts the screen with the event id and a
 * timestamp; open builds the screen from such an Intent and waits for its comments fetch. The
 * other tests cover comments, rating, the calendar menu item, share, map, full image and trailer
 * download, with offline fallbacks and lifecycle cases.
 */
package com.beltanor.peykart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.R;
import com.beltanor.peykart.asynctasks.FetchBookDetailsTask;
import com.beltanor.peykart.asynctasks.FetchConcertDetailsTask;
import com.beltanor.peykart.asynctasks.FetchDigitalArtsDetailsTask;
import com.beltanor.peykart.asynctasks.FetchDrawingDetailsTask;
import com.beltanor.peykart.asynctasks.FetchExperimentalDetailsTask;
import com.beltanor.peykart.asynctasks.FetchGraphicDesignDetailsTask;
import com.beltanor.peykart.asynctasks.FetchMovieDetailsTask;
import com.beltanor.peykart.asynctasks.FetchNewMediaDetailsTask;
import com.beltanor.peykart.asynctasks.FetchPhotographyDetailsTask;
import com.beltanor.peykart.asynctasks.FetchSculptureDetailsTask;
import com.beltanor.peykart.asynctasks.FetchTheaterDetailsTask;
import com.beltanor.peykart.asynctasks.FetchVideoDetailsTask;
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.database.DatabaseHelper;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.services.DownloadService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class EventDetailsActivityTest extends AppTest {

	/**
	 * The host for Fetch tasks; the Intents it starts are read back through its shadow.
	 */
	Activity page;
	/**
	 * Shared with the screens under test, so rows they store can be checked here.
	 */
	PeykArtDatabase db;

	@Before
	public void storeTheEvents() throws Exception {
		logIn();
		storeEvents();
		db = PeykArtDatabase.getInstance(app);
		// A plain Activity with no layout of its own: it only gives the Fetch tasks a context to
		// start screens from.
		page = Robolectric.buildActivity(Activity.class).setup().get();
		// each test has its own external storage, while DownloadService keeps its folder in a static
		Field folder = DownloadService.class.getDeclaredField("DOWNLOAD_PATH");
		folder.setAccessible(true);
		folder.set(null, Environment.getExternalStorageDirectory() + "/PeykArt/");
	}

	/** Opens the details screen with the Intent that a page or a Fetch task starts */
	EventDetailsActivity open(long eventId, long timeStamp) throws Exception {
		// Most tests pass 0 as the timestamp; the calendar tests pass a day so the add and remove
		// item refers to that day.
		Intent intent = new Intent(app, EventDetailsActivity.class).putExtra("event_id", eventId)
				.putExtra("timestamp", timeStamp);
		ActivityController<EventDetailsActivity> controller = Robolectric.buildActivity(EventDetailsActivity.class,
				intent);
		EventDetailsActivity activity = controller.setup().get();
		// The screen fetches comments on start; waiting for the flag to clear lets assertions on
		// the list and its message see the result.
		waitFor(() -> !activity.fetchCommentsTaskRunning);
		return activity;
	}

	static String text(Activity activity, int id) {
		// Runs of whitespace, line breaks included, become one space and the ends are trimmed, so
		// multi-line view text compares to one-line expected strings.
		return ((TextView) activity.findViewById(id)).getText().toString().replaceAll("\\s+", " ").trim();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachCategoryIsFetchedStoredAndShown() throws Exception {
		// Each row holds a task, its event id, a view id and the text that view must show; events
		// 101 to 112 cover one category each.
		Object[][] pages = {
				{new FetchTheaterDetailsTask(page, 101, 0), 101L, R.id.textDirectorName, "مریم کاظمی"},
				{new FetchNewMediaDetailsTask(page, 102, 0), 102L, R.id.textArtists, "گروه نور و صدا"},
				{new FetchGraphicDesignDetailsTask(page, 103, 0), 103L, R.id.textArtists, "قباد شیوا، مرتضی ممیز"},
				{new FetchPhotographyDetailsTask(page, 104, 0), 104L, R.id.textArtists, "کاوه گلستان"},
				{new FetchMovieDetailsTask(page, 105, 0), 105L, R.id.textDirectorName, "اصغر فرهادی"},
				{new FetchBookDetailsTask(page, 106, 0), 106L, R.id.textMainAuthor, "صادق هدایت"},
				{new FetchSculptureDetailsTask(page, 107, 0), 107L, R.id.textArtists, "پرویز تناولی"},
				{new FetchConcertDetailsTask(page, 108, 0), 108L, R.id.textReservePhone, "۰۲۱۶۶۴۶۰۷۱۲"},
				{new FetchDrawingDetailsTask(page, 109, 0), 109L, R.id.textArtists, "گروه آبرنگ"},
				{new FetchVideoDetailsTask(page, 110, 0), 110L, R.id.textArtists, "شیرین نشاط"},
				{new FetchExperimentalDetailsTask(page, 111, 0), 111L, R.id.textArtists, "گروه تجربه"},
				{new FetchDigitalArtsDetailsTask(page, 112, 0), 112L, R.id.textArtists, "گروه پیکسل"}};
		for (Object[] item : pages) {
			long eventId = (Long) item[1];
			((AsyncTask<Void, Void, Boolean>) item[0]).execute();
			AtomicReference<Intent> started = new AtomicReference<Intent>();
			// getNextStartedActivity removes the Intent it returns, so each pass sees only the
			// screen its own task started.
			waitFor(() -> {
				started.set(shadowOf(page).getNextStartedActivity());
				return started.get() != null;
			});
			assertEquals(eventId, started.get().getLongExtra("event_id", -1));
			// Details are stored under the event's own category id, read back from the stored
			// event.
			assertTrue(db.isEventDetailsExist(eventId, db.getEventById(eventId).getCategory().getCategoryId()));

			EventDetailsActivity details = open(eventId, 0);
			assertEquals("category " + eventId, item[3], text(details, (Integer) item[2]));
		}

		// Offline, event 112 is opened twice and shows the location and artists read from the
		// database alone.
		goOffline();
		assertEquals("موزه هنرهای معاصر", text(open(112, 0), R.id.textLocation));
		assertEquals("گروه پیکسل", text(open(112, 0), R.id.textArtists));
	}

	@Test
	public void theCategoryViewFetchesMissingDetailsItselfAndHidesEmptyFields() throws Exception {
		EventDetailsActivity concert = open(108, 0);
		// Nothing was stored for concert 108, so the screen starts its own fetch; the wait needs
		// both the flag cleared and the row stored under category 8.
		waitFor(() -> !concert.fetchDetailsTaskRunning && db.isEventDetailsExist(108, 8));
		assertEquals("02166460712", text(concert, R.id.textReservePhone));
		assertEquals("symphony.example", text(concert, R.id.textReserveWebSite));

		// Book details stored by hand with an empty main author: the screen hides that field's
		// title and shows the rest without fetching.
		db.insertBookData(106, "", "", "نشر چشمه", "۱۴۰۳", "۲۵۰۰۰۰", "");
		EventDetailsActivity book = open(106, 0);
		assertFalse(book.findViewById(R.id.textMainAuthorTitle).isShown());
		assertEquals("نشر چشمه", text(book, R.id.textPublisher));
	}

	@Test
	public void theGraphicDesignViewShowsTheVisitTimesItFetches() throws Exception {
		EventDetailsActivity activity = open(103, 0);
		waitFor(() -> !activity.fetchDetailsTaskRunning);
		// The visit times text is built from the details fetched for event 103.
		assertEquals("16 تا 20", text(activity, R.id.textVisitTimes));
	}

	@Test
	public void aCategoryViewWhoseFetchFindsNoServerEndsItsFetch() throws Exception {
		// With the server stopped each category screen's fetch fails; its running flag must still
		// clear, or waitFor fails after 15 seconds.
		server.stop();
		for (long eventId : new long[] {101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112}) {
			EventDetailsActivity activity = open(eventId, 0);
			waitFor(() -> !activity.fetchDetailsTaskRunning);
		}
	}

	@Test
	public void leavingTheScreenBeforeOrAfterACategoryViewFetchesCrashesNothing() throws Exception {
		// Twelve events times two orders gives 24 screens, each built, left and checked.
		for (long eventId : new long[] {101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112})
			for (boolean fetchedBeforeLeaving : new boolean[] {false, true}) {
				List<Runnable> held = new ArrayList<Runnable>();
				// Tasks are held during setup, then run on the main thread either before the
				// screen is paused, stopped and destroyed, or after.
				ShadowPausedAsyncTask.overrideExecutor(held::add);
				ActivityController<EventDetailsActivity> screen;
				try {
					screen = Robolectric.buildActivity(EventDetailsActivity.class,
							new Intent(app, EventDetailsActivity.class).putExtra("event_id", eventId)).setup();
				} finally {
					ShadowPausedAsyncTask.overrideExecutor(null);
				}
				// the screen's tasks run here, on the main thread, before the screen is left or after
				if (fetchedBeforeLeaving)
					held.forEach(Runnable::run);
				screen.pause().stop().destroy();
				if (!fetchedBeforeLeaving)
					held.forEach(Runnable::run);
				// Runs the results the tasks posted, so any store or view update they make has
				// happened before the check.
				shadowOf(Looper.getMainLooper()).idle();
				// Details are stored only when the fetch ran before leaving; a fetch run after
				// destroy stores nothing.
				assertEquals(fetchedBeforeLeaving,
						db.isEventDetailsExist(eventId, db.getEventById(eventId).getCategory().getCategoryId()));
			}
	}

	@Test
	public void commentsAreFetchedStoredAndListedOrTheirAbsenceSaid() throws Exception {
		EventDetailsActivity activity = open(101, 0);
		ListView list = (ListView) activity.findViewById(R.id.listComments);
		// Event 101 has two comments on the server; the adapter lists both and the database keeps
		// both.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, db.getCommentsByEventId(101).size());
		assertFalse(activity.findViewById(R.id.textCommentsMessage).isShown());

		// Offline, the reopened screen lists the comments stored by the first open, first row read
		// through the adapter.
		goOffline();
		activity = open(101, 0);
		list = (ListView) activity.findViewById(R.id.listComments);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("اجرای بسیار خوبی بود.", ((TextView) row.findViewById(R.id.textComment)).getText().toString());

		// Event 102 has no comments, so the message view is visible in their place.
		activity = open(102, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textCommentsMessage).getVisibility());
	}

	void rate(EventDetailsActivity activity, float rating) {
		RatingBar bar = (RatingBar) activity.findViewById(R.id.ratingBar);
		bar.setRating(rating);
		// setRating alone reports fromUser false, so the listener is called by hand as a touch
		// would call it.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, rating, true);
	}

	@Test
	public void rateStoresTheNewAverageAndShowsItToHalfAStar() throws Exception {
		EventDetailsActivity activity = open(101, 0);
		RatingBar bar = (RatingBar) activity.findViewById(R.id.ratingBar);
		// The bar starts from the ave_rate stored by storeEvents for event 101.
		assertEquals(4.5f, bar.getRating(), 0);

		rate(activity, 4);
		waitFor(() -> !activity.rateTaskRunning);
		// The server answers with a new average that is stored, while the bar shows 4.0, a
		// half-star step below the stored 4.25.
		assertEquals(4.25f, db.getEventRateById(101), 0.001);
		assertEquals(4.0f, bar.getRating(), 0);

		goOffline();
		rate(activity, 1);
		// The offline check refuses the rating with a dialog, puts the bar back to 4.0 and leaves
		// the stored average as it was.
		assertEquals(app.getString(R.string.message_no_internet_connection), dialogMessage());
		assertEquals(4.0f, bar.getRating(), 0);
		assertEquals(4.25f, db.getEventRateById(101), 0.001);
	}

	@Test
	public void theScoreShowsAndRatesUnderThePersianDefaultLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// With fa-IR as the default, locale-sensitive formatting produces other digits; the screen
		// must still show and send the rating.
		Locale.setDefault(new Locale("fa", "IR"));
		try {
			EventDetailsActivity activity = open(101, 0);
			RatingBar bar = (RatingBar) activity.findViewById(R.id.ratingBar);
			assertEquals(4.5f, bar.getRating(), 0);
			rate(activity, 4);
			waitFor(() -> !activity.rateTaskRunning);
			assertEquals(4.0f, bar.getRating(), 0);
		} finally {
			// The default locale is global to the JVM and would carry over into later tests.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void theMenuItemAddsAndRemovesTheEventFromTheCalendar() throws Exception {
		// The calendar entry is keyed by event and day; the event's start timestamp is used as the
		// day.
		long day = db.getEventById(101).getStartDate().getTimeStamp();
		EventDetailsActivity activity = open(101, day);
		Menu menu = optionsMenu(activity);
		// Item 0 is the calendar item, titled add until the event is in the calendar for that day.
		MenuItem item = menu.getItem(0);
		assertEquals(app.getString(R.string.action_add), item.getTitle().toString());

		activity.onOptionsItemSelected(item);
		waitFor(() -> db.isEventInCalendar(101, day));
		assertEquals(app.getString(R.string.event_added_to_calendar_msg), dialogMessage());
		assertEquals(app.getString(R.string.action_remove), item.getTitle().toString());
		// Adding sends CALENDAR_CHANGED as the first broadcast of the test, and the item's title
		// turns to remove.
		assertEquals("CALENDAR_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());

		activity.onOptionsItemSelected(item);
		// The item must also be visible again before the checks go on.
		waitFor(() -> !db.isEventInCalendar(101, day) && item.isVisible());
		assertEquals(app.getString(R.string.event_removed_from_calendar_msg), dialogMessage());
		assertEquals(app.getString(R.string.action_add), item.getTitle().toString());
		// After adding and removing event 101, only the seeded entry remains in the user's
		// calendar on the server.
		assertEquals(1, server.user(EMAIL).getJSONArray("calendar").length());
	}

	@Test
	public void aFirstOpenFromThePopularOrNearestPageHidesTheCalendarItem() throws Exception {
		// A timestamp of -1 marks an open from the popular or nearest page; the timestamp in the
		// Intent the task starts is passed on to open.
		new FetchTheaterDetailsTask(page, 101, -1).execute();
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		EventDetailsActivity activity = open(101, shadowOf(page).getNextStartedActivity().getLongExtra("timestamp", 0));
		assertFalse(optionsMenu(activity).getItem(0).isVisible());
	}

	@Test
	public void addingAnEventTheServerHasSaysItIsThereAlready() throws Exception {
		// the seed puts event 108 in the user's calendar for tomorrow
		long tomorrow = server.user(EMAIL).getJSONArray("calendar").getJSONObject(0).getLong("day") * 86400
				+ db.getEventById(101).getStartDate().getTimeStamp();
		// The day field counts days, so multiplying by 86400 seconds and adding event 101's start
		// gives that day; a day of 1 gives one day after that start.
		EventDetailsActivity activity = open(108, tomorrow);
		activity.onOptionsItemSelected(optionsMenu(activity).getItem(0));
		waitFor(() -> db.isEventInCalendar(108, tomorrow));
		// The server reports the duplicate, and the entry is still stored locally.
		assertEquals(app.getString(R.string.message_event_already_exists_in_calendar), dialogMessage());
	}

	@Test
	public void shareOffersTheEventText() throws Exception {
		EventDetailsActivity activity = open(105, 0);
		// The share item is found by its id, not by position, as item 0 is the calendar item.
		activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.action_share));

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the share Intent itself in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text starts with the event's title lines and ends with its place name.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("فیلم درباره الی\nنمایش دوباره\n"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("سینما فلسطین"));
	}

	@Test
	public void theMapShowsTheEventsPlace() throws Exception {
		EventDetailsActivity activity = open(101, 0);
		activity.findViewById(R.id.imageMap).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals("تالار وحدت", googleMap.markers.get(0).getTitle());
		// The camera is centred on the stored location, and the Intent's EventLocation carries the
		// same latitude.
		assertEquals(35.6961, googleMap.camera.target.latitude, 1e-9);
		assertEquals(51.4057, googleMap.camera.target.longitude, 1e-9);
		assertEquals(35.6961, ((EventLocation) intent.getParcelableExtra("event_location")).getLatitude(), 1e-9);
	}

	@Test
	public void theFullImageIsTheVeryLargeOneOrElseTheLargeOne() throws Exception {
		EventDetailsActivity activity = open(105, 0);
		activity.findViewById(R.id.imageEvent).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Event 105 has a very large image, so its URL is used, with the space in the file name
		// written as %20 as storeEvents stores it.
		assertEquals(app.getString(R.string.server_address) + "files/very_large_image/105/elly%20xl.jpg",
				intent.getStringExtra("url"));
		ImageView image = (ImageView) Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get()
				.findViewById(R.id.imageFull);
		waitFor(() -> image.getDrawable() != null);
		// The full image is the served placeholder file, compared pixel by pixel once it has
		// loaded.
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeFile("stubs/server/files/placeholder.png")));

		// Event 102's very large image is empty, so the full image falls back to the large one.
		activity = open(102, 0);
		activity.findViewById(R.id.imageEvent).performClick();
		assertEquals(app.getString(R.string.server_address) + "files/large_image/102/newmedia.jpg",
				shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void theTrailerDownloadsThenPlays() throws Exception {
		// Running the movie task first stores the details with the trailer, which makes the
		// download button show.
		new FetchMovieDetailsTask(page, 105, 0).execute();
		waitFor(() -> shadowOf(page).getNextStartedActivity() != null);
		EventDetailsActivity activity = open(105, 0);
		assertTrue(activity.findViewById(R.id.buttonDownloadTrailer).isShown());

		activity.findViewById(R.id.buttonDownloadTrailer).performClick();
		// The click starts DownloadService with the trailer URL; the service is then created and
		// its Intent handled here, since nothing else runs it.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(app.getString(R.string.server_address) + "files/trailers/elly.mp4", download.getStringExtra("url"));
		Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
		waitFor(() -> activity.findViewById(R.id.buttonPlayTrailer).isShown());
		// The play button shows once the file is saved, and the database then records the trailer
		// for event 105.
		assertTrue(db.hasDownloadedTrailer(105));

		activity.findViewById(R.id.buttonPlayTrailer).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(db.getTrailerLocalPathByEventId(105), play.getStringExtra("path"));
		// The played path is the stored local path, and a non-empty file exists there.
		assertTrue(new File(play.getStringExtra("path")).length() > 0);
		VideoView video = (VideoView) Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get()
				.findViewById(R.id.videoView);
		assertEquals(play.getStringExtra("path"), shadowOf(video).getVideoPath());
	}

	@Test
	public void aCancelledTrailerDownloadIsNotKept() throws Exception {
		new FetchMovieDetailsTask(page, 105, 0).execute();
		waitFor(() -> shadowOf(page).getNextStartedActivity() != null);
		EventDetailsActivity activity = open(105, 0);
		activity.findViewById(R.id.buttonDownloadTrailer).performClick();
		// Cancel comes before the service handles its Intent, so the download that follows must
		// not be kept.
		activity.findViewById(R.id.buttonCancelDownload).performClick();
		Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
		// Lets the work that follows the download finish before the state is checked.
		waitForBackgroundTasks();

		assertFalse(db.hasDownloadedTrailer(105));
		assertTrue(activity.findViewById(R.id.buttonDownloadTrailer).isShown());
	}

	@Test
	public void aFailedTrailerDownloadSaysSo() throws Exception {
		new FetchConcertDetailsTask(page, 108, 0).execute();
		waitFor(() -> shadowOf(page).getNextStartedActivity() != null);
		EventDetailsActivity activity = open(108, 0);
		activity.findViewById(R.id.buttonDownloadTrailer).performClick();
		// The server stops after the click but before the service runs, so the download fails and
		// the error dialog shows.
		server.stop();
		Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
		waitFor(() -> dialogMessage() != null);
		assertEquals(app.getString(R.string.connection_problem_msg_persian), dialogMessage());
		assertTrue(activity.findViewById(R.id.buttonDownloadTrailer).isShown());
		assertFalse(db.hasDownloadedTrailer(108));
	}

	@Test
	public void theConcertAndMovieViewsHideTheFieldsStoredAsNull() throws Exception {
		DatabaseHelper sql = DatabaseHelper.getInstance(app);
		// Location phone and website become null, and bare rows for concert 108 and movie 105
		// leave every detail column null.
		sql.execNonQuery("update locations set phone = null, website = null");
		sql.execNonQuery("insert into concertevents (_id) values (108)");
		sql.execNonQuery("insert into movieevents (_id) values (105)");
		for (long eventId : new long[] {108, 105}) {
			EventDetailsActivity activity = open(eventId, 0);
			for (int id : new int[] {R.id.textArtistsTitle, R.id.textNoteTitle, R.id.textPhoneTitle,
					R.id.textWebSiteTitle, R.id.buttonDownloadTrailer})
				assertFalse("event " + eventId, activity.findViewById(id).isShown());
		}
	}

	@Test
	public void theTheaterViewFetchesItsDetailsWithTheTicketPrice() throws Exception {
		EventDetailsActivity theater = open(101, 0);
		waitFor(() -> !theater.fetchDetailsTaskRunning && db.isEventDetailsExist(101, 1));
		assertEquals("300000", text(theater, R.id.textTicketPrice));
	}

	@Test
	public void pausingWhileAnotherEventsTrailerDownloadsCrashesNothing() throws Exception {
		// A DownloadService is reported as running, for a trailer URL that belongs to no event
		// opened here.
		ActivityManager.RunningServiceInfo download = new ActivityManager.RunningServiceInfo();
		download.service = new ComponentName(app, DownloadService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(download));
		DownloadService.urlToDownload = app.getString(R.string.server_address) + "files/trailers/other.mp4";
		// Each screen is set up and paused while that other download looks active; the test passes
		// when none of them throws.
		for (long eventId : new long[] {101, 105, 108, 110})
			Robolectric.buildActivity(EventDetailsActivity.class,
					new Intent(app, EventDetailsActivity.class).putExtra("event_id", eventId)).setup().pause();
	}

	@Test
	public void thePopupOpensTheOtherScreensAndSignsOut() throws Exception {
		EventDetailsActivity activity = open(102, 0);
		activity.findViewById(R.id.action_popup).performClick();
		// Clicking the popup action shows the popup window whose rows the shared check then
		// clicks.
		assertTrue(activity.popupWindow.isShowing());
		popupOpensTheScreensAndSignsOut(activity, activity.popupWindow.getContentView());
	}
}
