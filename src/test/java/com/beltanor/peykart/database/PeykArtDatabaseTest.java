package com.beltanor.peykart.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beltanor.peykart.AppTest;
import com.beltanor.peykart.beans.CalendarEvent;
import com.beltanor.peykart.beans.Day;
import com.beltanor.peykart.beans.Event;
import com.beltanor.peykart.beans.NearbyEvent;
import com.beltanor.peykart.beans.Notification;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PeykArtDatabaseTest extends AppTest {

	/**
	 * All timestamps in this class are Unix seconds, not milliseconds.
	 */
	static final long DAY = 86400;
	/** Wednesday 2025-03-26 12:00 UTC */
	static final long WED_NOON = 1742990400L;

	Context context;
	PeykArtDatabase db;

	@Before
	public void setUp() {
		context = app;
		// Queries are limited to the city in prefs, id 1, so events in city 2 are left out.
		prefs.edit().putInt("city id", 1).commit();
		db = PeykArtDatabase.getInstance(context);
		// Location 2 lies 1.8 degrees of latitude north of location 1.
		db.insertLocation(1, "Gallery", "Street 1", 35.70, 51.40, "021", "g.example");
		db.insertLocation(2, "Hall", "Street 2", 37.50, 51.40, "022", "h.example");
	}

	/**
	 * Every event made here is in location 1 and open 10:00 to 18:00.
	 */
	void event(long id, int category, int city, long start, long finish, float score) {
		db.insertEvent(id, "event " + id, start, finish, "s", "l", "v", category, "d", city, 1, score,
				"10:00", "18:00");
	}

	static List<Long> ids(List<? extends Event> events) {
		List<Long> ids = new ArrayList<Long>();
		for (Event e : events)
			ids.add(e.getId());
		return ids;
	}

	static Calendar at(long seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);
		return c;
	}

	@Test
	public void eventsByDateFollowCityCategoriesClosedDaysAndSpan() {
		event(1, 4, 1, WED_NOON - 2 * DAY, WED_NOON + 2 * DAY, 0); // spans Monday to Friday
		event(2, 4, 2, WED_NOON, WED_NOON, 0); // another city
		event(3, 5, 1, WED_NOON, WED_NOON, 0); // hidden category below
		event(4, 4, 1, WED_NOON - DAY, WED_NOON + DAY, 0); // closed on Wednesdays
		db.insertClosedDay(4, Calendar.WEDNESDAY);
		db.setCategoryVisibility(5, false);

		// On Wednesday, 4 is closed, 3 is hidden and 2 is in another city, leaving only 1.
		assertEquals(List.of(1L), ids(db.getEventsByDate(at(WED_NOON))));
		assertEquals(List.of(1L, 4L), ids(db.getEventsByDate(at(WED_NOON + DAY))));
		// The first day of a span counts.
		assertEquals(List.of(1L), ids(db.getEventsByDate(at(WED_NOON - 2 * DAY))));
		// The day after the last finish has nothing.
		assertEquals(List.of(), ids(db.getEventsByDate(at(WED_NOON + 3 * DAY))));
	}

	@Test
	public void popularEventsAreRatedUnfinishedAndBestFirst() {
		event(1, 4, 1, WED_NOON, WED_NOON + DAY, 3.5f);
		event(2, 4, 1, WED_NOON, WED_NOON + DAY, 0);
		event(3, 4, 1, WED_NOON, WED_NOON + DAY, 4.5f);
		event(4, 4, 1, WED_NOON - 3 * DAY, WED_NOON - DAY, 5);

		// Unrated (0) and finished events are left out. 3 (4.5) comes before 1 (3.5).
		assertEquals(List.of(3L, 1L), ids(db.getPopularEvents(WED_NOON)));
	}

	@Test
	public void nearestEventsAndEventsRunningNow() {
		event(1, 4, 1, WED_NOON - DAY, WED_NOON + DAY, 0);
		// Event 2 is in location 2 and open only 10:00 to 11:00.
		db.insertEvent(2, "far", WED_NOON, WED_NOON, "s", "l", "v", 4, "d", 1, 2, 0, "10:00", "11:00");

		// the radius is compared with the squared difference in degrees
		List<NearbyEvent> near = db.getNearestEvents(35.71, 51.41, 1);
		assertEquals(List.of(1L), ids(near));
		assertEquals("Gallery", near.get(0).getLocation().getName());
		assertEquals(List.of(1L, 2L), ids(db.getNearestEvents(35.71, 51.41, 4)));

		// at 12:00 only event 1 (10:00-18:00) runs; at 10:30 both do
		assertEquals(List.of(1L), ids(db.getEventsByTimeStamp(WED_NOON)));
		// 5400 s is 1.5 hours, so this is 10:30.
		assertEquals(List.of(1L, 2L), ids(db.getEventsByTimeStamp(WED_NOON - 5400)));
	}

	@Test
	public void futureEventsAreTheUnfinishedOnesWithTheirScores() {
		event(1, 4, 1, WED_NOON - DAY, WED_NOON + DAY, 3.5f);
		event(2, 4, 1, WED_NOON - 3 * DAY, WED_NOON - DAY, 0);
		event(3, 4, 1, WED_NOON + DAY, WED_NOON + 2 * DAY, 0);

		List<Event> future = db.getFutureEventsByTimeStamp(WED_NOON);
		// Event 2 finished a day earlier, so only the unfinished ones remain, in id order.
		assertEquals(List.of(1L, 3L), ids(future));
		// The score comes back with the event.
		assertEquals(3.5f, future.get(0).getScore(), 0);
	}

	@Test
	public void personalCalendarAddsFindsListsAndRemoves() {
		event(1, 4, 1, WED_NOON, WED_NOON + 3 * DAY, 0);
		event(2, 4, 1, WED_NOON - 3 * DAY, WED_NOON - 2 * DAY, 0);
		// Calendar entries are keyed by event and day, so the same event on another day is a
		// different entry.
		db.insertEventToCalendar(1, WED_NOON + DAY);
		db.insertEventToCalendar(2, WED_NOON - 2 * DAY);

		assertTrue(db.isEventInCalendar(1, WED_NOON + DAY));
		assertFalse(db.isEventInCalendar(1, WED_NOON));
		// Only entries from the given time on are planned, so event 2's past day is left out.
		List<CalendarEvent> planned = db.getPlannedEvents(WED_NOON);
		assertEquals(List.of(1L), ids(planned));
		assertEquals(WED_NOON + DAY, planned.get(0).getDate().getTimeStamp());

		db.removeEventFromPersonalCalendar(1, WED_NOON + DAY);
		assertFalse(db.isEventInCalendar(1, WED_NOON + DAY));
		assertTrue(db.getPlannedEvents(WED_NOON).isEmpty());
	}

	@Test
	public void eachCategoryDetailReadsBackUnderItsFragmentKeys() {
		// Event c gets category c, so each details table holds exactly one event.
		for (int c = 1; c <= 12; c++)
			event(c, c, 1, WED_NOON, WED_NOON, 0);
		db.insertTheaterData(1, "dir", "art", "wri", "price", "tel", "web", "trl", "note");
		db.insertNewMediaData(2, "art", "times", "note");
		db.insertGraphicDesignData(3, "art", "times", "note");
		db.insertPhotographyData(4, "art", "times", "note");
		db.insertMovieData(5, "dir", "wri", "art", "coll", "note", "cinemas", "trl");
		db.insertBookData(6, "author", "translator", "publisher", "year", "price", "note");
		db.insertSculptureData(7, "art", "times", "note");
		db.insertConcertData(8, "art", "web", "tel", "price", "trl", "note");
		db.insertDrawingData(9, "art", "times", "note");
		db.insertVideoData(10, "art", "times", "note", "trl");
		db.insertExperimentalData(11, "art", "times", "note");
		db.insertDigitalData(12, "art", "times", "note");
		event(13, 7, 1, WED_NOON, WED_NOON, 0);
		// Written through the second spelling of the sculpture insert, it must read back like
		// event 7's row.
		db.insertScupltureData(13, "art", "times", "note");
		HashMap<String, String> sculpture = db.getEventExtraInfoById(13);
		// Only _id differs between the two maps, so it is set to 7 before comparing.
		sculpture.put("_id", "7");
		assertEquals(db.getEventExtraInfoById(7), sculpture);

		String[][] expected = {
				{"directorname=dir", "artists=art", "writer=wri", "ticketprice=price", "reservephone=tel",
						"reservewebsite=web", "trailerurl=trl", "note=note"},
				{"artists=art", "visittimes=times", "note=note"},
				{"artists=art", "visittimes=times", "note=note"},
				{"artists=art", "visittimes=times", "note=note"},
				{"directorname=dir", "writer=wri", "artists=art", "othercolleagues=coll", "note=note",
						"cinemasandshowtimes=cinemas", "trailerurl=trl"},
				{"mainauthor=author", "translatorauthor=translator", "publisher=publisher",
						"publishyear=year", "price=price", "note=note"},
				{"artists=art", "visittimes=times", "note=note"},
				{"artists=art", "reservephone=tel", "reservewebsite=web", "price=price", "trailerurl=trl",
						"note=note"},
				{"artists=art", "visittimes=times", "note=note"},
				{"artists=art", "visittimes=times", "note=note", "trailerurl=trl"},
				{"artists=art", "visittimes=times", "note=note"},
				{"artists=art", "visittimes=times", "note=note"}};
		// Each category's details must come back under these keys for the detail screens to read
		// them.
		for (int c = 1; c <= 12; c++) {
			assertTrue(db.isEventDetailsExist(c, c));
			HashMap<String, String> details = db.getEventExtraInfoById(c);
			for (String pair : expected[c - 1]) {
				String[] kv = pair.split("=");
				assertEquals("category " + c + " " + kv[0], kv[1], details.get(kv[0]));
			}
		}
	}

	@Test
	public void uselessDataGoesWithFinishedEvents() {
		// Event 1 finished a day before the cutoff. Event 2 finishes exactly at the cutoff and
		// must be kept.
		event(1, 8, 1, WED_NOON - 3 * DAY, WED_NOON - DAY, 0);
		event(2, 8, 1, WED_NOON - 3 * DAY, WED_NOON, 0);
		db.insertConcertData(1, "a", "w", "p", "1", "t", "n");
		db.insertEventToCalendar(1, WED_NOON - DAY);
		db.insertComment(1, 1, "name", "text", "title");
		db.insertClosedDay(1, 2);
		db.insertTrailer(1, "/tmp/t.mp4");

		// Removes the finished events with their details, calendar entries, comments, closed days
		// and trailers, and any location no remaining event uses.
		db.deleteUseLessDataByDate(WED_NOON);

		assertNull(db.getEventById(1));
		assertTrue(db.getEventById(2) != null);
		assertFalse(db.isEventDetailsExist(1, 8));
		assertFalse(db.isEventInCalendar(1, WED_NOON - DAY));
		assertTrue(db.getCommentsByEventId(1).isEmpty());
		// With no closed days, the text is empty, not null.
		assertEquals("", db.getEventClosedDays(1));
		assertFalse(db.hasDownloadedTrailer(1));
		assertTrue(db.isLocationExist(1));
		// Location 2 had no event, so it goes. Location 1 is still used by event 2.
		assertFalse(db.isLocationExist(2));
	}

	@Test
	public void notificationsShowBetweenTheirStartAndFinish() {
		db.insertNotification(1, "now", "s", "l", "si", "li", WED_NOON - DAY, WED_NOON + DAY, 1);
		db.insertNotification(2, "past", "s", "l", "si", "li", WED_NOON - 3 * DAY, WED_NOON - DAY, 1);
		db.insertNotification(3, "coming", "s", "l", "si", "li", WED_NOON + DAY, WED_NOON + 3 * DAY, 1);

		// Only a notification whose start-finish window covers the time is shown.
		List<Notification> shown = db.getNotificationsByDate(WED_NOON);
		assertEquals(1, shown.size());
		assertEquals("now", shown.get(0).getTitle());
	}

	@Test
	public void closedDaysAreNamedFromSunday() {
		event(1, 4, 1, WED_NOON, WED_NOON, 0);
		db.insertClosedDay(1, Calendar.SUNDAY);
		db.insertClosedDay(1, Calendar.SATURDAY);
		db.insertClosedDay(1, Calendar.SATURDAY);

		// Each day is named once, Sunday first, joined by " - ". The repeated Saturday shows once.
		assertEquals("یکشنبه - شنبه", db.getEventClosedDays(1));
	}

	@Test
	public void dayShowsPersianAndChristianDates() {
		Day nowruz = new Day(context, 1742558400L); // 2025-03-21 12:00 UTC
		assertEquals(1, nowruz.getPersianDay());
		assertEquals("فروردین", nowruz.getPersianMonth());
		assertEquals("جمعه ۱ فروردین", nowruz.getPersianLongDate());
		assertEquals("Friday March 21", nowruz.getChristianLongDate());

		Day lastOfLeapYear = new Day(context, 1742472000L); // 2025-03-20: 30 Esfand 1403
		assertEquals(30, lastOfLeapYear.getPersianDay());
		assertEquals("اسفند", lastOfLeapYear.getPersianMonth());

		Day mehr = new Day(context, 1727697600L); // 2024-09-30: 9 Mehr 1403
		assertEquals("۹ مهر", mehr.getPersianShortDate());
	}
}
