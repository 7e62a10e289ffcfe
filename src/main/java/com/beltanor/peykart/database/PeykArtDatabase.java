/*
 * Keeps the app's local SQLite store of events with their locations, categories, per-category
 * detail rows, trailers, comments, notifications, cities, sponsor icons and a personal calendar,
 * and turns result rows into bean objects. One lazily created instance wraps a DatabaseHelper.
 * Each query or write builds an SQL string by concatenation and passes it to execQuery, whose
 * Cursor is read row by row, or to execNonQuery. Stored dates are Unix seconds, compared either
 * raw or through SQLite date(...,'unixepoch') at whole-day granularity, and event times are text
 * like 18:30 that the time queries slice into hours and minutes. The city id saved in
 * SharedPreferences and each category's show flag are shared state that filter several event
 * queries, and category ids 1 to 12 each select one detail table in three places that must agree.
 */
package com.beltanor.peykart.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.CalendarEvent;
import com.beltanor.peykart.beans.Category;
import com.beltanor.peykart.beans.City;
import com.beltanor.peykart.beans.Comment;
import com.beltanor.peykart.beans.Day;
import com.beltanor.peykart.beans.Event;
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.beans.NearbyEvent;
import com.beltanor.peykart.beans.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Statements are built by string concatenation: most text values pass through escape and are
 * wrapped in single quotes, while numbers are appended as Java prints them.
 */
public class PeykArtDatabase {

	/**
	 * Private preferences file whose int key "city id" holds the selected city; getEventsByDate,
	 * getPopularEvents, getNearestEvents and getEventsByTimeStamp read it with a default of -1.
	 */
	SharedPreferences prefs;
	/**
	 * Created lazily in getInstance and kept for the life of the process.
	 */
	private static PeykArtDatabase mInstance = null;
	/**
	 * Application context, handed to every Day built from a stored date and used to read the
	 * weekday names resource.
	 */
	private Context context;
	/**
	 * Runs every query and statement issued by this class.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Returns the single shared instance, creating it on the first call from the application
	 * context so the long-lived object holds no Activity; later calls ignore their context
	 * argument.
	 */
	public static PeykArtDatabase getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PeykArtDatabase(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Reached once per process through getInstance. It fetches the shared DatabaseHelper and opens
	 * the preferences file holding the chosen city before the database is prepared.
	 */
	private PeykArtDatabase(Context context) {
		this.context = context;
		dbHelper = DatabaseHelper.getInstance(context);
		prefs = context.getSharedPreferences("com.beltanor.peykart",
				Context.MODE_PRIVATE);

		// An IOException from createDatabase is printed and swallowed, so construction still
		// completes and the instance is stored.
		try {
			dbHelper.createDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one events row. Text arguments go through escape, so a title such as O'Neil is
	 * written as O''Neil and a null becomes the text null; numbers use their Java string form,
	 * e.g. score 4.5f becomes 4.5. Start and finish dates are Unix seconds, and start and finish
	 * times are the text that the time-window queries slice into hours and minutes.
	 */
	public void insertEvent(long _id, String title, long startdate,
			long finishdate, String smallImageUrl, String largeImageUrl,
			String veryLargeImageUrl, int categoryId, String description,
			int cityId, long locationId, float score, String startTime,
			String finishTime) {
		// The explicit column list fixes which value lands in which column, so unlike the other
		// inserts here this one does not depend on the table's column order.
		String execSql = "insert into events (_id,title,startdate,finishdate,smallimageurl,categoryid,description,cityid,locationid,largeimageurl,score,starttime,finishtime,verylargeimageurl) "
				+ "values("
				+ _id
				+ ",'"
				+ escape(title)
				+ "','"
				+ startdate
				+ "','"
				+ finishdate
				+ "','"
				+ escape(smallImageUrl)
				+ "',"
				+ categoryId
				+ ",'"
				+ escape(description)
				+ "',"
				+ cityId
				+ ","
				+ locationId
				+ ",'"
				+ escape(largeImageUrl)
				+ "',"
				+ score
				+ ",'"
				+ escape(startTime)
				+ "','"
				+ escape(finishTime)
				+ "','"
				+ escape(veryLargeImageUrl)
				+ "')";

		// This write is the one that brackets its statement with openDatabase and close; the other
		// methods call execQuery and execNonQuery directly.
		dbHelper.openDatabase();
		dbHelper.execNonQuery(execSql);
		dbHelper.close();
	}

	/**
	 * True when an events row with this _id exists, decided by whether moveToFirst succeeds on the
	 * result.
	 */
	public boolean isEventExist(long eventId) {
		String execQuery = "select * from events where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(execQuery);
		if (cursor.moveToFirst())
			return true;
		else
			return false;
	}

	/**
	 * Adds a row linking an event to a local trailer file, by position: eventid first, then
	 * trailerlocalpath. No existence check is made; updateTrailer changes the path of a row that
	 * is already there.
	 */
	public void insertTrailer(long eventId, String trailerLocalPath) {
		dbHelper.execNonQuery("insert into events_trailers values(" + eventId
				+ ",'" + escape(trailerLocalPath) + "')");
	}

	/**
	 * Rewrites the path of every events_trailers row for this event; with no row nothing changes,
	 * so a first trailer needs insertTrailer.
	 */
	public void updateTrailer(long eventId, String trailerLocalPath) {
		dbHelper.execNonQuery("update events_trailers set trailerlocalpath='"
				+ escape(trailerLocalPath) + "' where eventid=" + eventId);
	}

	/**
	 * Reports only whether an events_trailers row exists for the event; the file at the stored
	 * path is not examined.
	 */
	public boolean hasDownloadedTrailer(long eventId) {
		String execQuery = "select * from events_trailers where eventid="
				+ eventId;
		Cursor cursor = dbHelper.execQuery(execQuery);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else
			return false;
	}

	/**
	 * Reads trailerlocalpath from the first row for the event. A row must exist because the result
	 * of moveToFirst is ignored; a true hasDownloadedTrailer beforehand guarantees one.
	 */
	public String getTrailerLocalPathByEventId(long eventId) {
		String execQuery = "select * from events_trailers where eventid="
				+ eventId;
		Cursor cursor = dbHelper.execQuery(execQuery);
		cursor.moveToFirst();
		String trailerLocalPath = cursor.getString(cursor
				.getColumnIndex("trailerlocalpath"));
		cursor.close();
		return trailerLocalPath;
	}

	/**
	 * Matches the stored date exactly, not by day, so this check, insertEventToCalendar and
	 * removeEventFromPersonalCalendar must receive the same date value to refer to one entry.
	 */
	public boolean isEventInCalendar(long eventId, long date) {
		String sql = "select * from personalcalendar where eventid=" + eventId
				+ " and date=" + date;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst())
			return true;
		else
			return false;
	}

	/**
	 * Adds a personal calendar entry as (eventid, date) by position. Existing entries are not
	 * checked; isEventInCalendar answers that.
	 */
	public void insertEventToCalendar(long eventId, long date) {
		String sql = "insert into personalcalendar values(" + eventId + ",'"
				+ date + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Removes only entries whose eventid and date both match exactly.
	 */
	public void removeEventFromPersonalCalendar(long eventId, long date) {
		String sql = "delete from personalcalendar where eventid=" + eventId
				+ " and date=" + date;
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Lists events of the selected city that run on the calendar's day, are not closed on that
	 * weekday and belong to a visible category, each with location and category filled in from the
	 * joins. Events whose category or location row is missing are dropped by the inner joins.
	 */
	public List<Event> getEventsByDate(Calendar calendar) {

		Day day = null;

		int dayofweek = 0;
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the closed-day subquery
		// compares events_closeddays.closedday with this number directly.
		dayofweek = calendar.get(Calendar.DAY_OF_WEEK);

		// Milliseconds become Unix seconds, the unit of startdate and finishdate:
		// 1,700,000,000,000 ms gives 1,700,000,000. date(...,'unixepoch') then reduces both sides
		// to a UTC calendar day, so the calendar's time of day matters only where it shifts that
		// UTC day.
		long date = calendar.getTimeInMillis() / 1000;
		// With no city chosen the default -1 is used, and only events stored with cityid -1 would
		// match.
		int cityId = prefs.getInt("city id", -1);
		// The day test is inclusive at both ends: an event from day 10 to day 12 matches on days
		// 10, 11 and 12. The not-exists subquery drops an event on any weekday listed for it in
		// events_closeddays.
		String sql = "SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime,events.score,events.locationid,locations.name as locationname,events.cityid,locations.latitude,locations.longitude,locations.longitude,locations.address,locations.phone,locations.website,events.smallimageurl,"
				+ "events.largeimageurl,events.verylargeimageurl,events.categoryid,events.description,events.cityid,categories.name as categoryname "
				+ "FROM events inner join categories on events.categoryid=categories._id inner join locations on events.locationid=locations._id where "
				+ "date("
				+ date
				+ ",'unixepoch')"
				+ " between date(startdate,'unixepoch')and date(finishdate,'unixepoch')"
				+ " and not exists (select * from events_closeddays where events._id=events_closeddays.eventid and events_closeddays.closedday="
				+ dayofweek
				+ ")"
				+ " and categories.show=1 and cityid="
				+ cityId;
		List<Event> arrayListEvents = new ArrayList<Event>();
		Cursor cursor = dbHelper.execQuery(sql);
		Event event = null;
		if (cursor.moveToFirst()) {
			do {
				event = new Event();
				event.setId(cursor.getLong(cursor.getColumnIndex("_id"))); /* set _id */
				event.setTitle(cursor.getString(cursor.getColumnIndex("title"))); /* set title */

				// Reading one row sits inside a try, so a row that throws while being mapped is
				// printed and left out; the event is added only after all its fields were set.
				try {
					day = new Day(context, cursor.getLong(cursor
							.getColumnIndex("startdate")));
					event.setStartDate(day);

					day = new Day(context, cursor.getLong(cursor
							.getColumnIndex("finishdate")));
					event.setFinishDate(day);

					event.setStartTime(cursor.getString(cursor
							.getColumnIndex("starttime")));

					event.setFinishTime(cursor.getString(cursor
							.getColumnIndex("finishtime")));

					event.setDescription(cursor.getString(cursor
							.getColumnIndex("description")));

					event.setSmallImageUrl(cursor.getString(cursor
							.getColumnIndex("smallimageurl")));

					event.setLargeImageUrl(cursor.getString(cursor
							.getColumnIndex("largeimageurl")));

					event.setVeryLargImageUrl(cursor.getString(cursor
							.getColumnIndex("verylargeimageurl")));

					event.setScore(cursor
							.getFloat(cursor.getColumnIndex("score")));

					EventLocation eventLocation = new EventLocation();
					eventLocation.setId(cursor.getLong(cursor
							.getColumnIndex("locationid")));
					eventLocation.setName(cursor.getString(cursor
							.getColumnIndex("locationname")));
					eventLocation.setLatitude(cursor.getDouble(cursor
							.getColumnIndex("latitude")));
					eventLocation.setLongitude(cursor.getDouble(cursor
							.getColumnIndex("longitude")));
					eventLocation.setPhone(cursor.getString(cursor
							.getColumnIndex("phone")));
					eventLocation.setAddress(cursor.getString(cursor
							.getColumnIndex("address")));
					eventLocation.setWebSite(cursor.getString(cursor
							.getColumnIndex("website")));

					event.setLocation(eventLocation);

					Category category = new Category();
					category.setCategoryId(cursor.getInt(cursor
							.getColumnIndex("categoryid")));
					category.setCategoryName(cursor.getString(cursor
							.getColumnIndex("categoryname")));

					event.setCategory(category);
					arrayListEvents.add(event);
				}

				catch (Exception e) {
					e.printStackTrace();
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		return arrayListEvents;
	}

	/**
	 * Returns visible-category events from all cities that are running at the timestamp or finish
	 * on or after its day, each with location and category but without the very large image url.
	 */
	public List<Event> getFutureEventsByTimeStamp(long timeStamp) {

		List<Event> arrayListEvents = new ArrayList<Event>();
		Event event = null;
		// Seconds since UTC midnight of the timestamp: 90,000 = 86,400 + 3,600 gives 3,600, which
		// is 01:00 UTC. The remainder stays below 86,400, so it fits the int.
		int seconds = (int) (timeStamp % 86400);
		// starttimeseconds turns text like 18:30 into 18*3600 + 30*60 = 66,600; substr(...,4,5)
		// starts at the minutes, so 09:05 gives 9*3600 + 5*60 = 32,700. The first half keeps
		// events whose date range covers the day and whose daily window contains the current
		// second.
		String sql = "SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime,events.score,(cast(substr(events.starttime,1,2) as integer)*3600)+(cast(substr(events.starttime,4,5) as integer)*60) as starttimeseconds,"
				+ " (cast(substr(events.finishtime,1,2) as integer)*3600)+(cast(substr(events.finishtime,4,5) as integer)*60) as finishtimeseconds,events.locationid,locations.name as locationname, locations.latitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website,events.smallimageurl,events.largeimageurl,events.categoryid,events.description,events.cityid,categories.name as categoryname "
				+ " FROM events inner join categories on events.categoryid=categories._id inner join locations on events.locationid=locations._id where "
				+ "(date(" + timeStamp + ",'unixepoch') between date(events.startdate,'unixepoch') and date(events.finishdate,'unixepoch')) and " + seconds + "  between starttimeseconds and finishtimeseconds and categories.show=1";
		// UNION removes duplicate rows, so an event matching both halves appears once; both
		// selects must keep identical column lists for the union to stay valid.
		sql += " union ";
		sql += "SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime,events.score,(cast(substr(events.starttime,1,2) as integer)*3600)+(cast(substr(events.starttime,4,5) as integer)*60) as starttimeseconds,"
				+ " (cast(substr(events.finishtime,1,2) as integer)*3600)+(cast(substr(events.finishtime,4,5) as integer)*60) as finishtimeseconds,events.locationid,locations.name as locationname, locations.latitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website,events.smallimageurl,events.largeimageurl,events.categoryid,events.description,events.cityid,categories.name as categoryname "
				+ " FROM events inner join categories on events.categoryid=categories._id inner join locations on events.locationid=locations._id where "
				+ "(date("
				+ timeStamp
				+ ",'unixepoch') <= date(events.finishdate,'unixepoch')) and categories.show=1";

		Cursor cursor = dbHelper.execQuery(sql);
		Day day = null;

		if (cursor.moveToFirst()) {
			do {
				event = new Event();
				event.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				event.setTitle(cursor.getString(cursor.getColumnIndex("title")));

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("startdate")));
				event.setStartDate(day);

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("finishdate")));
				event.setFinishDate(day);

				event.setStartTime(cursor.getString(cursor
						.getColumnIndex("starttime")));

				event.setFinishTime(cursor.getString(cursor
						.getColumnIndex("finishtime")));

				event.setDescription(cursor.getString(cursor
						.getColumnIndex("description")));

				event.setSmallImageUrl(cursor.getString(cursor
						.getColumnIndex("smallimageurl")));

				event.setLargeImageUrl(cursor.getString(cursor
						.getColumnIndex("largeimageurl")));

				EventLocation eventLocation = new EventLocation();
				eventLocation.setId(cursor.getLong(cursor
						.getColumnIndex("locationid")));
				eventLocation.setName(cursor.getString(cursor
						.getColumnIndex("locationname")));
				eventLocation.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("latitude")));
				eventLocation.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("longitude")));
				eventLocation.setPhone(cursor.getString(cursor
						.getColumnIndex("phone")));
				eventLocation.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				eventLocation.setWebSite(cursor.getString(cursor
						.getColumnIndex("website")));

				event.setLocation(eventLocation);
				event.setScore(cursor.getFloat(cursor.getColumnIndex("score")));

				Category category = new Category();
				category.setCategoryId(cursor.getInt(cursor
						.getColumnIndex("categoryid")));
				category.setCategoryName(cursor.getString(cursor
						.getColumnIndex("categoryname")));

				event.setCategory(category);
				arrayListEvents.add(event);

			} while (cursor.moveToNext());
		}

		cursor.close();
		return arrayListEvents;
	}

	/**
	 * Returns events of the selected city with a positive score, a visible category and a finish
	 * day on or after systemDate's day, highest score first; ties come in the order SQLite yields
	 * them.
	 */
	public List<Event> getPopularEvents(long systemDate) {

		int cityId = prefs.getInt("city id", -1);

		String sql = "select events._id,events.title,events.description,events.locationid,events.categoryid,events.score,events.startdate,"
				+ "events.finishdate,events.starttime,events.finishtime,events.smallimageurl,events.largeimageurl,categories.name as categoryname,"
				+ "locations.name as locationname,locations.latitude,locations.longitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website "
				+ "from events inner join categories on events.categoryid=categories._id "
				+ "inner join locations on events.locationid=locations._id where events.cityid="
				+ cityId
				+ " and events.score>0 and categories.show=1 and date(events.finishdate,'unixepoch')>=date("
				+ systemDate + ",'unixepoch') order by score desc";
		Cursor cursor = dbHelper.execQuery(sql);
		Event event = null;
		Day day;
		List<Event> arrayListEvents = new ArrayList<Event>();
		if (cursor.moveToFirst()) {
			do {
				event = new Event();
				event.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				event.setTitle(cursor.getString(cursor.getColumnIndex("title")));

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("startdate")));
				event.setStartDate(day);

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("finishdate")));
				event.setFinishDate(day);

				event.setStartTime(cursor.getString(cursor
						.getColumnIndex("starttime")));

				event.setFinishTime(cursor.getString(cursor
						.getColumnIndex("finishtime")));

				event.setDescription(cursor.getString(cursor
						.getColumnIndex("description")));

				event.setSmallImageUrl(cursor.getString(cursor
						.getColumnIndex("smallimageurl")));

				event.setLargeImageUrl(cursor.getString(cursor
						.getColumnIndex("largeimageurl")));

				EventLocation eventLocation = new EventLocation();
				eventLocation.setId(cursor.getLong(cursor
						.getColumnIndex("locationid")));
				eventLocation.setName(cursor.getString(cursor
						.getColumnIndex("locationname")));
				eventLocation.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("latitude")));
				eventLocation.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("longitude")));
				eventLocation.setPhone(cursor.getString(cursor
						.getColumnIndex("phone")));
				eventLocation.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				eventLocation.setWebSite(cursor.getString(cursor
						.getColumnIndex("website")));

				event.setLocation(eventLocation);
				event.setScore(cursor.getFloat(cursor.getColumnIndex("score")));

				Category category = new Category();
				category.setCategoryId(cursor.getInt(cursor
						.getColumnIndex("categoryid")));
				category.setCategoryName(cursor.getString(cursor
						.getColumnIndex("categoryname")));

				event.setCategory(category);
				arrayListEvents.add(event);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return arrayListEvents;

	}

	/**
	 * Finds events of the selected city whose location lies within a squared-degree bound of the
	 * given point; no date or category visibility test is applied.
	 */
	public List<NearbyEvent> getNearestEvents(double latitude, double longitude,
			int redius) {

		int cityId = prefs.getInt("city id", -1);

		// The test is (lat - latitude)^2 + (lon - longitude)^2 <= redius with redius used as is,
		// so it is in squared degrees: redius 1 accepts points up to 1 degree away, redius 4 up to
		// 2 degrees. The parentheses let a negative argument such as -3.5 read as latitude-(-3.5).
		String sql = "SELECT events._id,events.title,events.startdate,events.finishdate "
				+ ",events.locationid,events.cityid,locations.name as locationname,locations.latitude,locations.longitude,"
				+ "locations.address,locations.phone,locations.website,"
				+ "events.smallimageurl,events.largeimageurl,events.categoryid,events.description,events.cityid,categories.name as categoryname "
				+ "FROM events inner join categories on events.categoryid=categories._id "
				+ "inner join locations on events.locationid=locations._id where events.cityid="
				+ cityId
				+ " and "
				+ "((latitude-("
				+ latitude
				+ "))*" + "(latitude-(" + latitude + ")))+"
				+ "((longitude-(" + longitude + "))*" + "(longitude-("
				+ longitude + ")))<=" + redius;
		List<NearbyEvent> arrayListEvents = new ArrayList<NearbyEvent>();
		Cursor cursor = dbHelper.execQuery(sql);
		NearbyEvent event = null;
		Day day = null;

		if (cursor.moveToFirst()) {
			do {
				event = new NearbyEvent();
				event.setId(cursor.getLong(cursor.getColumnIndex("_id"))); /* set _id */
				event.setTitle(cursor.getString(cursor.getColumnIndex("title"))); /* set title */

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("startdate")));
				event.setStartDate(day);

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("finishdate")));
				event.setFinishDate(day);

				event.setDescription(cursor.getString(cursor
						.getColumnIndex("description")));

				event.setSmallImageUrl(cursor.getString(cursor
						.getColumnIndex("smallimageurl")));

				event.setLargeImageUrl(cursor.getString(cursor
						.getColumnIndex("largeimageurl")));

				EventLocation eventLocation = new EventLocation();
				eventLocation.setId(cursor.getLong(cursor
						.getColumnIndex("locationid")));
				eventLocation.setName(cursor.getString(cursor
						.getColumnIndex("locationname")));
				eventLocation.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("latitude")));
				eventLocation.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("longitude")));
				eventLocation.setPhone(cursor.getString(cursor
						.getColumnIndex("phone")));
				eventLocation.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				eventLocation.setWebSite(cursor.getString(cursor
						.getColumnIndex("website")));

				event.setLocation(eventLocation);

				Category category = new Category();
				category.setCategoryId(cursor.getInt(cursor
						.getColumnIndex("categoryid")));
				category.setCategoryName(cursor.getString(cursor
						.getColumnIndex("categoryname")));

				event.setCategory(category);

				arrayListEvents.add(event);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return arrayListEvents;
	}

	/**
	 * Finds events whose raw start and finish timestamps enclose timeStamp, whose daily hour range
	 * contains the local hour, and whose location is within redius degrees, with no city or
	 * category visibility filter.
	 */
	public List<NearbyEvent> getEventsByTimeAndSpatialDistance(long timeStamp,
			int redius, double latitude, double longitude) {

		List<NearbyEvent> arrayListEvents = new ArrayList<NearbyEvent>();
		NearbyEvent event = null;

		Date date = new Date(timeStamp * 1000);
		// Local hour of the timestamp in the device time zone. Only whole hours are compared,
		// inclusive, so at 14:50 an event running 14:00 to 14:30 still matches.
		int hour = date.getHours();

		// Here the distance bound is redius squared, e.g. redius 2 gives 4.0, so redius is in
		// degrees. The date condition compares raw Unix seconds rather than whole days.
		String sql = "SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime,substr(events.starttime,1,2), substr(events.finishtime,1,2),events.locationid,locations.name as locationname, locations.latitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website,events.smallimageurl,events.largeimageurl,events.categoryid,events.description,events.cityid,categories.name as categoryname "
				+ " FROM events inner join categories on events.categoryid=categories._id inner join locations on events.locationid=locations._id where "
				+ "("
				+ timeStamp
				+ " between events.startdate and events.finishdate) and "
				+ hour
				+ "  between cast(substr(events.starttime,1,2) as integer) and cast(substr(events.finishtime,1,2) as integer) and "
				+ "((latitude-("
				+ latitude
				+ "))*(latitude-("
				+ latitude
				+ ")))+"
				+ "((longitude-("
				+ longitude
				+ "))*(longitude-("
				+ longitude
				+ ")))<="
				+ Math.pow(redius, 2);

		Cursor cursor = dbHelper.execQuery(sql);
		Day day = null;
		if (cursor.moveToFirst()) {
			do {
				event = new NearbyEvent();
				// Columns are read by position in the select order: 0 _id, 1 title, 2 and 3 dates,
				// 4 and 5 times, 8 to 14 location fields with 12 address and 13 phone, 15 and 16
				// image urls, 17 categoryid, 18 description, 20 categoryname. Adding or moving a
				// selected column shifts all later indexes.
				event.setId(cursor.getLong(0)); /* set _id */
				event.setTitle(cursor.getString(1)); /* set title */

				day = new Day(context, cursor.getLong(2));
				event.setStartDate(day);

				day = new Day(context, cursor.getLong(3));
				event.setFinishDate(day);

				event.setDescription(cursor.getString(18));

				event.setSmallImageUrl(cursor.getString(15));

				event.setLargeImageUrl(cursor.getString(16));

				EventLocation eventLocation = new EventLocation();
				eventLocation.setId(cursor.getLong(8));
				eventLocation.setName(cursor.getString(9));
				eventLocation.setLatitude(cursor.getDouble(10));
				eventLocation.setLongitude(cursor.getDouble(11));
				eventLocation.setPhone(cursor.getString(13));
				eventLocation.setAddress(cursor.getString(12));
				eventLocation.setWebSite(cursor.getString(14));

				event.setLocation(eventLocation);

				Category category = new Category();
				category.setCategoryId(cursor.getInt(17));
				category.setCategoryName(cursor.getString(20));

				event.setCategory(category);
				event.setStartTime(cursor.getString(4));
				event.setFinishTime(cursor.getString(5));
				arrayListEvents.add(event);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return arrayListEvents;
	}

	/**
	 * Lists visible-category events of the selected city whose date range covers the timestamp's
	 * UTC day and whose daily time window contains the timestamp's local clock time.
	 */
	public List<NearbyEvent> getEventsByTimeStamp(long timeStamp) {
		List<NearbyEvent> arrayListEvents = new ArrayList<NearbyEvent>();
		NearbyEvent event = null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeStamp * 1000);
		// Local seconds since midnight at minute precision: 14:05:40 gives 14*3600 + 5*60 =
		// 50,700, dropping the 40 seconds. This uses local time, whereas
		// getFutureEventsByTimeStamp takes a UTC remainder.
		int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600
				+ calendar.get(Calendar.MINUTE) * 60;
		int cityId = prefs.getInt("city id", -1);
		String sql = "SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime,(cast(substr(events.starttime,1,2) as integer)*3600)+(cast(substr(events.starttime,4,5) as integer)*60) as starttimeseconds,"
				+ " (cast(substr(events.finishtime,1,2) as integer)*3600)+(cast(substr(events.finishtime,4,5) as integer)*60) as finishtimeseconds,events.locationid,locations.name as locationname, locations.latitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website,events.smallimageurl,events.largeimageurl,events.categoryid,events.description,events.cityid,categories.name as categoryname "
				+ " FROM events inner join categories on events.categoryid=categories._id inner join locations on events.locationid=locations._id where "
				+ "cityid="
				+ cityId
				+ " and date("
				+ timeStamp
				+ ",'unixepoch') between date(events.startdate,'unixepoch') and date(events.finishdate,'unixepoch') and "
				+ seconds + "  between starttimeseconds and finishtimeseconds and categories.show=1";
		Cursor cursor = dbHelper.execQuery(sql);
		Day day = null;
		if (cursor.moveToFirst()) {
			do {
				event = new NearbyEvent();
				// Positions follow this select list, with 6 and 7 holding the computed seconds
				// columns; the other indexes carry the same fields as in
				// getEventsByTimeAndSpatialDistance.
				event.setId(cursor.getLong(0)); /* set _id */
				event.setTitle(cursor.getString(1)); /* set title */

				day = new Day(context, cursor.getLong(2));
				event.setStartDate(day);

				day = new Day(context, cursor.getLong(3));
				event.setFinishDate(day);

				event.setDescription(cursor.getString(18));

				event.setSmallImageUrl(cursor.getString(15));

				event.setLargeImageUrl(cursor.getString(16));

				EventLocation eventLocation = new EventLocation();
				eventLocation.setId(cursor.getLong(8));
				eventLocation.setName(cursor.getString(9));
				eventLocation.setLatitude(cursor.getDouble(10));
				eventLocation.setLongitude(cursor.getDouble(11));
				eventLocation.setPhone(cursor.getString(13));
				eventLocation.setAddress(cursor.getString(12));
				eventLocation.setWebSite(cursor.getString(14));

				event.setLocation(eventLocation);

				Category category = new Category();
				category.setCategoryId(cursor.getInt(17));
				category.setCategoryName(cursor.getString(20));

				event.setCategory(category);

				event.setStartTime(cursor.getString(4));
				event.setFinishTime(cursor.getString(5));
				arrayListEvents.add(event);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return arrayListEvents;
	}

	/**
	 * Deletes calendar entries whose day is strictly before the given day in UTC, so an entry on
	 * the same day remains whatever its time.
	 */
	public void deleteExpiredCalendarEvents(long date) {

		String sql = "delete from personalcalendar where date(date,'unixepoch')<date("
				+ date + ",'unixepoch')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Returns one CalendarEvent per personal calendar entry whose event finishes on or after the
	 * timestamp's day, so an event saved for two dates comes back twice, each with its own date.
	 * No city or category visibility filter applies.
	 */
	public List<CalendarEvent> getPlannedEvents(long timeStamp) {
		String sql = "SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime,events.locationid,locations.name as locationname,locations.latitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website,events.smallimageurl,events.largeimageurl,events.categoryid,events.description,events.cityid,categories.name as categoryname,"
				+ "personalcalendar.date as calendardate FROM events inner join categories on events.categoryid=categories._id inner join locations on events.locationid=locations._id "
				+ "inner join personalcalendar on events._id=personalcalendar.eventid where date(events.finishdate,'unixepoch')>=date("
				+ timeStamp + ",'unixepoch')";

		Cursor cursor = dbHelper.execQuery(sql);

		List<CalendarEvent> arrayListEvents = new ArrayList<CalendarEvent>();
		CalendarEvent event = null;
		Day day = null;

		if (cursor.moveToFirst()) {
			do {
				event = new CalendarEvent();

				event.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				event.setTitle(cursor.getString(cursor.getColumnIndex("title")));

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("startdate")));
				event.setStartDate(day);

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("finishdate")));
				event.setFinishDate(day);

				event.setStartTime(cursor.getString(cursor
						.getColumnIndex("starttime")));

				event.setFinishTime(cursor.getString(cursor
						.getColumnIndex("finishtime")));

				event.setDescription(cursor.getString(cursor
						.getColumnIndex("description")));

				event.setSmallImageUrl(cursor.getString(cursor
						.getColumnIndex("smallimageurl")));

				event.setLargeImageUrl(cursor.getString(cursor
						.getColumnIndex("largeimageurl")));

				EventLocation eventLocation = new EventLocation();
				eventLocation.setId(cursor.getLong(cursor
						.getColumnIndex("locationid")));
				eventLocation.setName(cursor.getString(cursor
						.getColumnIndex("locationname")));
				eventLocation.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("latitude")));
				eventLocation.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("longitude")));
				eventLocation.setPhone(cursor.getString(cursor
						.getColumnIndex("phone")));
				eventLocation.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				eventLocation.setWebSite(cursor.getString(cursor
						.getColumnIndex("website")));

				event.setLocation(eventLocation);

				Category category = new Category();
				category.setCategoryId(cursor.getInt(cursor
						.getColumnIndex("categoryid")));
				category.setCategoryName(cursor.getString(cursor
						.getColumnIndex("categoryname")));

				event.setCategory(category);
				// calendardate is the personalcalendar date aliased in the select, separate from
				// the event's own start and finish.
				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("calendardate")));
				event.setDate(day);

				arrayListEvents.add(event);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return arrayListEvents;
	}

	/**
	 * Reads the event's category id and name through the join. The event must exist with a
	 * matching category, since the cursor is read without checking moveToFirst.
	 */
	public Category getCategoryByEventId(long eventId) {
		String execQuery = "select categories._id,categories.name from events inner join categories "
				+ "on events.categoryid=categories._id "
				+ "where events._id="
				+ eventId;

		Cursor cursor = dbHelper.execQuery(execQuery);
		cursor.moveToFirst();
		Category category = new Category();
		category.setCategoryId(cursor.getInt(cursor.getColumnIndex("_id")));
		category.setCategoryName(cursor.getString(cursor.getColumnIndex("name")));
		cursor.close();
		return category;
	}

	/**
	 * Returns every category, hidden ones included, with show taken from the stored flag.
	 */
	public List<Category> getCategories() {

		String sql = "select * from categories";
		Cursor cursor;
		List<Category> categoriesArrayList = new ArrayList<Category>();
		Category category = null;
		cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			do {
				category = new Category();
				category.setCategoryId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				category.setCategoryName(cursor.getString(cursor
						.getColumnIndex("name")));
				// Any nonzero show value is read as true.
				category.setShow(cursor.getInt(cursor.getColumnIndex("show")) != 0);
				categoriesArrayList.add(category);
			} while (cursor.moveToNext());
		}
		return categoriesArrayList;
	}

	/**
	 * Stores 1 or 0 in show. Events of a category set to 0 drop out of getEventsByDate,
	 * getFutureEventsByTimeStamp, getPopularEvents, getEventsByTimeStamp and getUnExpiredEvents,
	 * which require show=1; the other event queries do not test it.
	 */
	public void setCategoryVisibility(int categoryId, boolean status) {

		String sql = "update categories set show=";
		if (status)
			sql += "1";
		else
			sql += "0";

		sql += " where _id=" + categoryId;
		dbHelper.execNonQuery(sql);

	}

	/**
	 * Returns the event's row from its category's detail table as a column-name to string map,
	 * including _id; the map is empty when the table holds no row for the event.
	 */
	public HashMap<String, String> getEventExtraInfoById(long id) {

		HashMap<String, String> eventExtraInfo = new HashMap<String, String>();
		String sql = null;

		// Each comparison calls getCategoryByEventId again, so reaching category 12 runs twelve
		// category queries, and the event must exist for the first call to succeed. This
		// id-to-table mapping must stay in step with isEventDetailsExist and
		// deleteUseLessDataByDate.
		if (getCategoryByEventId(id).getCategoryId() == 1)
			sql = "select * from theaterevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 2)
			sql = "select * from newmediaevents where _id=" + id;
		else if (getCategoryByEventId(id).getCategoryId() == 3)
			sql = "select * from graphicdesignevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 4)
			sql = "select * from photographyevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 5)
			sql = "select * from movieevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 6)
			sql = "select * from bookevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 7)
			sql = "select * from sculptureevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 8)
			sql = "select * from concertevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 9)
			sql = "select * from drawingevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 10)
			sql = "select * from videoevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 11)
			sql = "select * from experimentalevents where _id=" + id;

		else if (getCategoryByEventId(id).getCategoryId() == 12)
			sql = "select * from digitalevents where _id=" + id;

		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			// Every column is read with getString, so numeric columns come back in their text
			// form.
			String[] colName = cursor.getColumnNames();
			for (String item : colName) {
				eventExtraInfo.put(item,
						cursor.getString(cursor.getColumnIndex(item)));
			}

			return eventExtraInfo;
		}
		return eventExtraInfo;
	}

	/**
	 * Inserts the theater detail row by column position, not parameter order: eventId, director,
	 * note, artists, writer, trailerPath, secondWrite, reservePhone, reserveWebsite. note is
	 * quoted with replace directly, so it must not be null, while a null in the other text fields
	 * is stored as the text null.
	 */
	public void insertTheaterData(long eventId, String director,
			String artists, String writer, String secondWrite,
			String reservePhone, String reserveWebsite, String trailerPath,
			String note) {

		String sql = "insert into theaterevents values(" + eventId + ",'"
				+ escape(director) + "','" + note.replace("'", "''") + "','" + escape(artists)
				+ "','" + escape(writer) + "','" + escape(trailerPath) + "','" + escape(secondWrite)
				+ "','" + escape(reservePhone) + "','" + escape(reserveWebsite) + "')";

		dbHelper.execNonQuery(sql);

	}

	/**
	 * Movie detail row by position: eventId, director, writer, note, trailerPath, artists,
	 * productionaries, cinemaTimePrices. note must not be null.
	 */
	public void insertMovieData(long eventId, String director, String writer,
			String artists, String productionaries, String note,
			String cinemaTimePrices, String trailerPath) {
		String sql = "insert into movieevents values(" + eventId + ",'"
				+ escape(director) + "','" + escape(writer) + "','"
				+ note.replace("'", "''") + "','" + escape(trailerPath) + "','"
				+ escape(artists) + "','" + escape(productionaries) + "','" + escape(cinemaTimePrices)
				+ "')";

		dbHelper.execNonQuery(sql);
	}

	/**
	 * Graphic design detail row by position: eventId, note, showTimes, artists, the reverse of the
	 * parameter order after the id. note must not be null.
	 */
	public void insertGraphicDesignData(long eventId, String artists,
			String showTimes, String note) {
		String sql = "insert into graphicdesignevents values(" + eventId + ",'"
				+ note.replace("'", "''") + "','" + escape(showTimes) + "','" + escape(artists)
				+ "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * New media detail row in the same layout as graphic design: eventId, note, showTimes,
	 * artists. note must not be null.
	 */
	public void insertNewMediaData(long eventId, String artists,
			String showTimes, String note) {
		String sql = "insert into newmediaevents values(" + eventId + ","
				+ "'" + note.replace("'", "''") + "','" + escape(showTimes) + "','"
				+ escape(artists) + "')";

		dbHelper.execNonQuery(sql);
	}

	/**
	 * Experimental detail row: eventId, artists, showTimes, note, matching the parameter order.
	 * note must not be null.
	 */
	public void insertExperimentalData(long eventId, String artists,
			String showTimes, String note) {
		String sql = "insert into experimentalevents values(" + eventId + ",'"
				+ escape(artists) + "','" + escape(showTimes) + "','"
				+ note.replace("'", "''") + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Digital detail row: eventId, artists, showTimes, note. note must not be null.
	 */
	public void insertDigitalData(long eventId, String artists,
			String showTimes, String note) {
		String sql = "insert into digitalevents values(" + eventId + ",'"
				+ escape(artists) + "','" + escape(showTimes) + "','"
				+ note.replace("'", "''") + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Video detail row: eventId, artists, showTimes, note, trailerPath. note must not be null.
	 */
	public void insertVideoData(long eventId, String artists,
			String showTimes, String note, String trailerPath) {

		String sql = "insert into videoevents values(" + eventId + ",'"
				+ escape(artists) + "','" + escape(showTimes) + "','"
				+ note.replace("'", "''") + "','" + escape(trailerPath) + "')";

		dbHelper.execNonQuery(sql);
	}

	/**
	 * Drawing detail row: eventId, artists, showTimes, note. note must not be null.
	 */
	public void insertDrawingData(long eventId, String artists,
			String showTimes, String note) {
		String sql = "insert into drawingevents values(" + eventId + ",'"
				+ escape(artists) + "','" + escape(showTimes) + "','"
				+ note.replace("'", "''") + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Sculpture detail row: eventId, artists, showTimes, note. note must not be null.
	 */
	public void insertSculptureData(long eventId, String artists,
			String showTimes, String note) {
		String sql = "insert into sculptureevents values(" + eventId + ",'"
				+ escape(artists) + "','" + escape(showTimes) + "','"
				+ note.replace("'", "''") + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Photography detail row with note first: eventId, note, showTimes, artists. note must not be
	 * null.
	 */
	public void insertPhotographyData(long eventId, String artists,
			String showTimes, String note) {
		String sql = "insert into photographyevents values(" + eventId + ","
				+ "'" + note.replace("'", "''") + "','" + escape(showTimes) + "','"
				+ escape(artists) + "')";

		dbHelper.execNonQuery(sql);
	}

	/**
	 * Book detail row: eventId, writer, translator, publishCenter, publishDate, price, note, every
	 * value including price written as quoted text. note must not be null.
	 */
	public void insertBookData(long eventId, String writer,
			String translator, String publishCenter, String publishDate,
			String price, String note) {
		String sql = "insert into bookevents values(" + eventId + ",'" + escape(writer)
				+ "','" + escape(translator) + "','" + escape(publishCenter) + "','"
				+ escape(publishDate) + "','" + escape(price) + "','"
				+ note.replace("'", "''") + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Writes a sculptureevents row in the same positional layout as insertSculptureData: eventId,
	 * artists, showTimes, note. note must not be null.
	 */
	public void insertScupltureData(long eventId, String artists,
			String showTimes, String note) {
		String sql = "insert into sculptureevents values(" + eventId + "," + "'"
				+ escape(artists) + "','" + escape(showTimes) + "','"
				+ note.replace("'", "''") + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Concert detail row: eventId, artists, reservePhone, reserveWebsite, price, trailerPath,
	 * note; the phone is written before the website although the parameters list the website
	 * first. note must not be null.
	 */
	public void insertConcertData(long eventId, String artists,
			String reserveWebsite, String reservePhone, String price,
			String trailerPath, String note) {
		String sql = "insert into concertevents values(" + eventId + "," + "'"
				+ escape(artists) + "','" + escape(reservePhone) + "','" + escape(reserveWebsite)
				+ "','" + escape(price) + "','" + escape(trailerPath) + "','"
				+ note.replace("'", "''") + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Maps every comments row of the event to a Comment in the order SQLite returns them; the
	 * comment body is read from the column named comment.
	 */
	public List<Comment> getCommentsByEventId(long eventId) {
		List<Comment> arrayListComments = new ArrayList<Comment>();
		Cursor cursorComments = dbHelper
				.execQuery("select * from comments where eventid=" + eventId);

		if (cursorComments.moveToFirst()) {
			do {
				Comment comment = new Comment();
				comment.setEventId(cursorComments.getLong(cursorComments
						.getColumnIndex("eventid")));

				comment.setCommentatorName(cursorComments.getString(cursorComments
						.getColumnIndex("commentatorname")));

				comment.setCommentText(cursorComments.getString(cursorComments
						.getColumnIndex("comment")));

				comment.setCommentTitle(cursorComments.getString(cursorComments
						.getColumnIndex("title")));
				arrayListComments.add(comment);

			} while (cursorComments.moveToNext());
		}

		return arrayListComments;
	}

	/**
	 * True when a locations row with this _id exists; insertLocation does not check this itself.
	 */
	public boolean isLocationExist(long locationId) {
		String execSql = "select * from locations where _id=" + locationId;
		Cursor cursor = dbHelper.execQuery(execSql);
		if (cursor.moveToFirst())
			return true;
		else
			return false;
	}

	/**
	 * Positional locations row: id, name, address, latitude, longitude, phone, website.
	 * Coordinates are written as plain numbers, which the distance queries subtract directly.
	 */
	public void insertLocation(long id, String name, String address,
			double latitude, double longitude, String phone, String webSite) {
		String execSql = "insert into locations values(" + id + ",'" + escape(name)
				+ "','" + escape(address) + "'," + latitude + "," + longitude + ",'"
				+ escape(phone) + "','" + escape(webSite) + "')";

		dbHelper.execNonQuery(execSql);

	}

	/**
	 * Returns notifications whose raw startdate and finishdate seconds enclose systemDate,
	 * inclusive. Start and finish dates are not copied into these beans, unlike
	 * getNotificationById.
	 */
	public List<Notification> getNotificationsByDate(long systemDate) {
		List<Notification> notifications = new ArrayList<Notification>();
		String sql = "select * from notifications where " + systemDate
				+ " between startdate and finishdate";

		Cursor cursorNotifications = dbHelper.execQuery(sql);

		if (cursorNotifications.moveToFirst()) {
			do {
				Notification notification = new Notification();
				notification.setId(cursorNotifications
						.getLong(cursorNotifications.getColumnIndex("_id")));

				notification.setTitle(cursorNotifications
						.getString(cursorNotifications.getColumnIndex("title")));

				notification
						.setShortDescription(cursorNotifications
								.getString(cursorNotifications
										.getColumnIndex("shortdescription")));
				

				notification.setLongDescription(cursorNotifications
						.getString(cursorNotifications
								.getColumnIndex("longdescription")));

				notification
						.setSmallImageUrl(cursorNotifications
								.getString(cursorNotifications
										.getColumnIndex("smallimageurl")));

				notification
						.setLargeImageUrl(cursorNotifications
								.getString(cursorNotifications
										.getColumnIndex("largeimageurl")));

				notifications.add(notification);
			} while (cursorNotifications.moveToNext());
			cursorNotifications.close();
		}

		return notifications;
	}

	/**
	 * Removes notifications whose finish day is strictly before systemDate's UTC day; ones ending
	 * earlier on the same day remain.
	 */
	public void deleteExpiredNotificationsByDate(long systemDate) {
		String sql = "delete from notifications where date(finishdate,'unixepoch')<date("
				+ systemDate + ",'unixepoch')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Positional notifications row: id, startdate, finishdate, shortdescription, longdescription,
	 * smallimageurl, largeimageurl, title, notifGroupId. The title is written eighth although it
	 * is the second parameter.
	 */
	public void insertNotification(long id, String title,
			String shortDescription, String longDescription,
			String smallImageUrl, String largeImageUrl, long startDate,
			long finishDate, int notifGroupId) {
		String sql = "insert into notifications values(" + id + ","
				+ startDate + "," + finishDate + ",'" + escape(shortDescription) + "','"
				+ escape(longDescription) + "','" + escape(smallImageUrl) + "','"
				+ escape(largeImageUrl) + "','" + escape(title) + "'," + notifGroupId + ")";

		dbHelper.execNonQuery(sql);

	}

	/**
	 * Returns the notification with this id, including its start and finish seconds, or null when
	 * no row matches.
	 */
	public Notification getNotificationById(long id) {

		String sql = "select * from notifications where _id=" + id;

		Cursor cursorNotifications = dbHelper.execQuery(sql);

		Notification notification = null;

		if (cursorNotifications.moveToFirst()) {
			notification = new Notification();
			notification.setId(cursorNotifications.getLong(cursorNotifications
					.getColumnIndex("_id")));
			
			notification.setTitle(cursorNotifications
					.getString(cursorNotifications.getColumnIndex("title")));

			notification
					.setShortDescription(cursorNotifications
							.getString(cursorNotifications
									.getColumnIndex("shortdescription")));

			notification.setLongDescription(cursorNotifications
					.getString(cursorNotifications
							.getColumnIndex("longdescription")));

			notification.setSmallImageUrl(cursorNotifications
					.getString(cursorNotifications
							.getColumnIndex("smallimageurl")));

			notification.setLargeImageUrl(cursorNotifications
					.getString(cursorNotifications
							.getColumnIndex("largeimageurl")));
			notification.setStartDate(cursorNotifications.getLong(cursorNotifications
					.getColumnIndex("startdate")));
			notification.setFinishDate(cursorNotifications.getLong(cursorNotifications
					.getColumnIndex("finishdate")));
		}else{
			cursorNotifications.close();
			return null;
		}

		return notification;
	}

	/**
	 * Maps every cities row to a City with its id and name.
	 */
	public List<City> getCities() {
		List<City> cities = new ArrayList<City>();
		String sql = "select * from cities";
		Cursor cursorCity = dbHelper.execQuery(sql);

		if (cursorCity.moveToFirst()) {
			do {
				City city = new City();
				city.setCityId(cursorCity
						.getInt(cursorCity.getColumnIndex("_id")));

				city.setCityName(cursorCity.getString(cursorCity
						.getColumnIndex("name")));

				cities.add(city);
			} while (cursorCity.moveToNext());
		}
		cursorCity.close();
		return cities;
	}

	/**
	 * True when a cities row with this _id exists.
	 */
	public boolean isCityExist(int cityId) {
		String execQuery = "select * from cities where _id=" + cityId;
		Cursor cursor = dbHelper.execQuery(execQuery);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else
			return false;
	}

	/**
	 * Positional cities row: id, then escaped name.
	 */
	public void insertCity(int cityId, String cityName) {

		String sql = "insert into cities values(" + cityId + ",'" + escape(cityName)
				+ "')";
		dbHelper.execNonQuery(sql);

	}

	/**
	 * Positional comments row: id, commentatorname, comment text, eventid, title; eventid is
	 * written fourth although it is the second parameter.
	 */
	public void insertComment(long id, long eventId, String commentatorName,
			String commentText, String commentTitle) {

		String sql = "insert into comments values(" + id + ",'" + escape(commentatorName)
				+ "','" + escape(commentText) + "'," + eventId + ",'" + escape(commentTitle)
				+ "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Deletes every comment row of the event.
	 */
	public void deleteCommentsByEventId(long eventId) {
		String sql = "delete from comments where eventid=" + eventId;
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Empties the whole personal calendar.
	 */
	public void deletePersonalCalendar() {
		String sql = "delete from personalcalendar";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Empties the sponsor icon list; insertSponsorIcon adds urls back one at a time.
	 */
	public void deleteSponsorIcons() {
		String sql = "delete from sponsoricons";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Single-column row holding the escaped icon url.
	 */
	public void insertSponsorIcon(String iconUrl) {
		String sql = "insert into sponsoricons values('" + escape(iconUrl) + "')";
		dbHelper.execNonQuery(sql);
	}

	/**
	 * Picks one stored icon url with equal chance per row, or returns null when the table is
	 * empty.
	 */
	public String getRandomSponsorIconUrl() {
		String iconUrl = null;
		String sql = "select * from sponsoricons";
		Cursor cursor = dbHelper.execQuery(sql);
		int numItems = cursor.getCount();
		if (numItems > 1) {
			Random rand = new Random();
			// nextInt(numItems) yields 0 to numItems-1, always a valid cursor position: with 3
			// rows it returns 0, 1 or 2.
			int randomNum = rand.nextInt(numItems);
			cursor.moveToPosition(randomNum);
			iconUrl = cursor.getString(cursor.getColumnIndex("iconurl"));
		} else if (numItems == 1) {
			// With exactly one row no random draw is needed.
			cursor.moveToFirst();
			iconUrl = cursor.getString(cursor.getColumnIndex("iconurl"));
		} else
			iconUrl = null;

		cursor.close();
		return iconUrl;
	}

	/**
	 * True when movieevents has a row with this _id; the checks that follow do the same for their
	 * own detail tables and close the cursor on both paths.
	 */
	public boolean isMovieEventExist(long eventId) {
		String sql = "select * from movieevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}

	}

	public boolean isTheaterEventExist(long eventId) {

		String sql = "select * from theaterevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isVideoEventExist(long eventId) {
		String sql = "select * from videoevents where _id=" + eventId;

		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isConcertEventExist(long eventId) {

		String sql = "select * from concertevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isSculptureEventExist(long eventId) {

		String sql = "select * from sculptureevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isBookEventExist(long eventId) {

		String sql = "select * from bookevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isGraphicDesignEventExist(long eventId) {

		String sql = "select * from graphicdesignevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isDigitalEventExist(long eventId) {

		String sql = "select * from digitalevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isDrawingEventExist(long eventId) {

		String sql = "select * from drawingevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isPhotographyEventExist(long eventId) {
		String sql = "select * from photographyevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isExperimentalEventExist(long eventId) {
		String sql = "select * from experimentalevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	public boolean isNewMediaEventExist(long eventId) {

		String sql = "select * from newmediaevents where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Routes the category id to the existence check of its detail table, using the same 1 to 12
	 * mapping as getEventExtraInfoById; any other id returns false.
	 */
	public boolean isEventDetailsExist(long eventId, int categoryId) {
		boolean status = false;
		if (categoryId == 1) {
			if (isTheaterEventExist(eventId))
				status = true;

		} else if (categoryId == 2){
			if (isNewMediaEventExist(eventId))
				status = true;
		}else if (categoryId == 3){
			if (isGraphicDesignEventExist(eventId))
				status = true;
}
			else if (categoryId == 4){
				if (isPhotographyEventExist(eventId))
					status = true;
		}else if (categoryId == 5) {
			if (isMovieEventExist(eventId))
				status = true;
		}else if (categoryId == 6) {
			if (isBookEventExist(eventId))
				status = true;
		}else if (categoryId == 7) {
			if(isSculptureEventExist(eventId))
				status=true;
			}else if (categoryId == 8){
			if (isConcertEventExist(eventId))
			status=true;
		}else if (categoryId == 9){
			if(isDrawingEventExist(eventId))
				status=true;
		}else if (categoryId == 10){
			if(isVideoEventExist(eventId))
				status=true;
		}else if (categoryId == 11){
			if(isExperimentalEventExist(eventId))
				status=true;
		}else if (categoryId == 12){
			if(isDigitalEventExist(eventId))
				status=true;
		}
		return status;
	}

	/**
	 * Empties the cities table; insertCity adds rows back.
	 */
	public void deleteCities() {
		String sql = "delete from cities";
		dbHelper.execNonQuery(sql);

	}

	/**
	 * Removes every event whose finish day is strictly before systemDate's UTC day, with its
	 * detail row, calendar entries, comments, trailer row and closed days, plus any location no
	 * longer referenced by an event. The category join picks the detail table; events lacking a
	 * category or location row are not selected and so not removed.
	 */
	public void deleteUseLessDataByDate(long systemDate) {

		
		String sqlGetEvents="SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime ,events.locationid,locations.name as locationname,locations.latitude,locations.longitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website,events.smallimageurl,events.largeimageurl,events.categoryid,events.description,events.cityid,categories.name as categoryname "
				+ "FROM events inner join categories on events.categoryid=categories._id "
				+ "inner join locations on events.locationid=locations._id where date("+systemDate+",'unixepoch')>date(finishdate,'unixepoch')";
		// All matching events are gathered and the cursor closed before any delete starts; later
		// only getId and the category id are read from them.
		ArrayList<Event> tmpEventsToDelete=new ArrayList<Event>();
		Event event;
		Day day;
		Cursor curEvents=dbHelper.execQuery(sqlGetEvents);
		if(curEvents.moveToFirst()){
			do{
				event=new Event();
				event.setId(curEvents.getLong(curEvents.getColumnIndex("_id")));
				event.setTitle(curEvents.getString(curEvents.getColumnIndex("title")));
				day=new Day(context,curEvents.getLong(curEvents.getColumnIndex("startdate")));
				event.setStartDate(day);
				day=new Day(context,curEvents.getLong(curEvents.getColumnIndex("finishdate")));
				event.setFinishDate(day);
				event.setStartTime(curEvents.getString(curEvents.getColumnIndex("starttime")));
				event.setFinishTime(curEvents.getString(curEvents.getColumnIndex("finishtime")));
				event.setDescription(curEvents.getString(curEvents.getColumnIndex("description")));
				event.setSmallImageUrl(curEvents.getString(curEvents.getColumnIndex("smallimageurl")));
				event.setLargeImageUrl(curEvents.getString(curEvents.getColumnIndex("largeimageurl")));
				
				EventLocation location=new EventLocation();
				location.setId(curEvents.getLong(curEvents.getColumnIndex("locationid")));
				location.setName(curEvents.getString(curEvents.getColumnIndex("locationname")));
				location.setLatitude(curEvents.getDouble(curEvents.getColumnIndex("latitude")));
				location.setLongitude(curEvents.getDouble(curEvents.getColumnIndex("longitude")));
				location.setPhone(curEvents.getString(curEvents.getColumnIndex("phone")));
				location.setAddress(curEvents.getString(curEvents.getColumnIndex("address")));
				location.setWebSite(curEvents.getString(curEvents.getColumnIndex("website")));
				event.setLocation(location);
				
				Category category=new Category();
				category.setCategoryId(curEvents.getInt(curEvents.getColumnIndex("categoryid")));
				category.setCategoryName(curEvents.getString(curEvents.getColumnIndex("categoryname")));
				event.setCategory(category);
				
				tmpEventsToDelete.add(event);
			}while(curEvents.moveToNext());
		}
		curEvents.close();
		
		
		for(Event item:tmpEventsToDelete){
			
			// Same id-to-table mapping as getEventExtraInfoById; an id outside 1 to 12 deletes no
			// detail row, but the shared cleanup below still runs.
			if (item.getCategory().getCategoryId() == 1)
				dbHelper.execNonQuery(
				"delete from theaterevents where _id="+item.getId());

			else if (item.getCategory().getCategoryId() == 2)
				dbHelper.execNonQuery(
				"delete from newmediaevents where _id="+item.getId());
			else if (item.getCategory().getCategoryId() == 3)
				dbHelper.execNonQuery(
				"delete from graphicdesignevents where _id="+item.getId());

			else if (item.getCategory().getCategoryId() == 4)
				dbHelper.execNonQuery(
				"delete from photographyevents where _id="+item.getId());
			

			else if (item.getCategory().getCategoryId() == 5)
				dbHelper.execNonQuery(
				"delete from movieevents where _id="+item.getId());
			

			else if (item.getCategory().getCategoryId() == 6)
				dbHelper.execNonQuery(
				"delete from bookevents where _id="+item.getId());
			

			else if (item.getCategory().getCategoryId() == 7)
				dbHelper.execNonQuery(
				"delete from sculptureevents where _id="+item.getId());
			

			else if (item.getCategory().getCategoryId() == 8)
				dbHelper.execNonQuery(
				"delete from concertevents where _id="+item.getId());
			

			else if (item.getCategory().getCategoryId() == 9)
				dbHelper.execNonQuery(
				"delete from drawingevents where _id="+item.getId());
			

			else if (item.getCategory().getCategoryId() == 10)
				dbHelper.execNonQuery(
				"delete from videoevents where _id="+item.getId());


			else if (item.getCategory().getCategoryId() == 11)
				dbHelper.execNonQuery(
				"delete from experimentalevents where _id="+item.getId());

				else if (item.getCategory().getCategoryId() == 12)
					dbHelper.execNonQuery(
					"delete from digitalevents where _id="+item.getId());

			// The events row is removed before the location sweep, so the sweep treats this
			// event's location as unused when no other event refers to it.
			dbHelper.execNonQuery("delete from events where _id="+item.getId());
			// Removes every location that no remaining event references, not only this event's
			// location.
			dbHelper.execNonQuery(
					"delete from locations where _id not in (select locationid from events)");
			// The remaining deletes clear the side tables keyed by this event's id.
			dbHelper.execNonQuery(
					"delete from personalcalendar where eventid="+item.getId());
			dbHelper.execNonQuery(
					"delete from comments where eventid="+item.getId());
			dbHelper.execNonQuery(
					"delete from events_trailers where eventid="+item.getId());
			dbHelper.execNonQuery(
					"delete from events_closeddays where eventid="+item.getId());

		}

		

	}

	/**
	 * Returns the city with this id, or null when no row matches.
	 */
	public City getCityById(int cityId) {

		String sql = "select * from cities where _id=" + cityId;
		Cursor cursor = dbHelper.execQuery(sql);
		City city = null;
		if (cursor.moveToFirst()) {
			city = new City();
			city.setCityId(cursor.getInt(cursor.getColumnIndex("_id")));
			city.setCityName(cursor.getString(cursor.getColumnIndex("name")));
		}

		cursor.close();
		return city;
	}

	/**
	 * Returns visible-category events of all cities whose finish day is on or after systemDate's
	 * day, with score, times, location and category filled in.
	 */
	public List<NearbyEvent> getUnExpiredEvents(long systemDate) {

		String sql = "SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime,events.score,events.locationid,locations.name "
				+ "as locationname,locations.latitude,locations.longitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website,events.smallimageurl,events.largeimageurl,events.categoryid,"
				+ "events.description,events.cityid,categories.name as categoryname "
				+ "FROM events inner join categories on events.categoryid=categories._id "
				+ "inner join locations on events.locationid=locations._id where date("
				+ systemDate
				+ ",'unixepoch')<=date(finishdate,'unixepoch') and categories.show=1";

		List<NearbyEvent> arrayListEvents = new ArrayList<NearbyEvent>();
		Cursor cursor = dbHelper.execQuery(sql);
		NearbyEvent event = null;
		Day day = null;

		if (cursor.moveToFirst()) {
			do {
				event = new NearbyEvent();
				event.setId(cursor.getLong(cursor.getColumnIndex("_id"))); /* set _id */
				event.setTitle(cursor.getString(cursor.getColumnIndex("title"))); /* set title */

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("startdate")));
				event.setStartDate(day);

				day = new Day(context, cursor.getLong(cursor
						.getColumnIndex("finishdate")));
				event.setFinishDate(day);
				event.setStartTime(cursor.getString(cursor
						.getColumnIndex("starttime")));

				event.setFinishTime(cursor.getString(cursor
						.getColumnIndex("finishtime")));

				event.setDescription(cursor.getString(cursor
						.getColumnIndex("description")));

				event.setSmallImageUrl(cursor.getString(cursor
						.getColumnIndex("smallimageurl")));

				event.setLargeImageUrl(cursor.getString(cursor
						.getColumnIndex("largeimageurl")));

				event.setScore(cursor.getFloat(cursor.getColumnIndex("score")));
				EventLocation eventLocation = new EventLocation();
				eventLocation.setId(cursor.getLong(cursor
						.getColumnIndex("locationid")));
				eventLocation.setName(cursor.getString(cursor
						.getColumnIndex("locationname")));
				eventLocation.setLatitude(cursor.getDouble(cursor
						.getColumnIndex("latitude")));
				eventLocation.setLongitude(cursor.getDouble(cursor
						.getColumnIndex("longitude")));
				eventLocation.setPhone(cursor.getString(cursor
						.getColumnIndex("phone")));
				eventLocation.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				eventLocation.setWebSite(cursor.getString(cursor
						.getColumnIndex("website")));

				event.setLocation(eventLocation);

				Category category = new Category();
				category.setCategoryId(cursor.getInt(cursor
						.getColumnIndex("categoryid")));
				category.setCategoryName(cursor.getString(cursor
						.getColumnIndex("categoryname")));

				event.setCategory(category);

				arrayListEvents.add(event);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return arrayListEvents;

	}

	/**
	 * Overwrites the stored score; getPopularEvents lists the event only while that score is above
	 * zero.
	 */
	public void setEventRate(long eventId, float rate) {

		String sql = "update events set score=" + rate + " where _id="
				+ eventId;
		dbHelper.execNonQuery(sql);
		
	}

	/**
	 * Returns the stored score, or -1 when no event has this id.
	 */
	public float getEventRateById(long eventId) {

		float eventRate = -1;
		String sql = "select score from events where _id=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);

		if (cursor.moveToFirst()) {

			eventRate = cursor.getFloat(cursor.getColumnIndex("score"));
		}

		cursor.close();
		return eventRate;
	}

	/**
	 * Runs the same update as setEventRate.
	 */
	public void updateEventRate(long eventId, float eventRate) {

		String sql = "update events set score=" + eventRate + " where _id="
				+ eventId;
		dbHelper.execNonQuery(sql);

	}

	/**
	 * Loads one event with its location, category and very large image url. Returns null when no
	 * row results, which also happens when the event's category or location row is missing from
	 * the joins.
	 */
	public Event getEventById(long eventId) {

		String sql = "SELECT events._id,events.title,events.startdate,events.finishdate,events.starttime,events.finishtime,events.score,events.locationid,locations.name "
				+ "as locationname,locations.latitude,locations.longitude,locations.longitude,locations.address,"
				+ "locations.phone,locations.website,events.smallimageurl,events.largeimageurl,events.verylargeimageurl,events.categoryid,"
				+ "events.description,events.cityid,categories.name as categoryname "
				+ "FROM events inner join categories on events.categoryid=categories._id "
				+ "inner join locations on events.locationid=locations._id where events._id="
				+ eventId;
		Event event = null;
		Cursor cursor = dbHelper.execQuery(sql);

		Day day = null;
		if (cursor.moveToFirst()) {
			event = new Event();

			event.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			event.setTitle(cursor.getString(cursor.getColumnIndex("title")));

			day = new Day(context, cursor.getLong(cursor
					.getColumnIndex("startdate")));
			event.setStartDate(day);

			day = new Day(context, cursor.getLong(cursor
					.getColumnIndex("finishdate")));
			event.setFinishDate(day);

			event.setStartTime(cursor.getString(cursor
					.getColumnIndex("starttime")));

			event.setFinishTime(cursor.getString(cursor
					.getColumnIndex("finishtime")));

			event.setScore(cursor.getFloat(cursor.getColumnIndex("score")));

			event.setDescription(cursor.getString(cursor
					.getColumnIndex("description")));

			event.setSmallImageUrl(cursor.getString(cursor
					.getColumnIndex("smallimageurl")));

			event.setLargeImageUrl(cursor.getString(cursor
					.getColumnIndex("largeimageurl")));

			event.setVeryLargImageUrl(cursor.getString(cursor
					.getColumnIndex("verylargeimageurl")));

			EventLocation eventLocation = new EventLocation();
			eventLocation.setId(cursor.getLong(cursor
					.getColumnIndex("locationid")));
			eventLocation.setName(cursor.getString(cursor
					.getColumnIndex("locationname")));
			eventLocation.setLatitude(cursor.getDouble(cursor
					.getColumnIndex("latitude")));
			eventLocation.setLongitude(cursor.getDouble(cursor
					.getColumnIndex("longitude")));
			eventLocation.setPhone(cursor.getString(cursor
					.getColumnIndex("phone")));
			eventLocation.setAddress(cursor.getString(cursor
					.getColumnIndex("address")));
			eventLocation.setWebSite(cursor.getString(cursor
					.getColumnIndex("website")));

			event.setLocation(eventLocation);

			Category category = new Category();
			category.setCategoryId(cursor.getInt(cursor
					.getColumnIndex("categoryid")));
			category.setCategoryName(cursor.getString(cursor
					.getColumnIndex("categoryname")));

			event.setCategory(category);

		}

		cursor.close();
		return event;
	}

	/**
	 * Adds a closed weekday only when that (eventId, day) pair is not stored yet, so repeated
	 * calls with one day leave a single row. day uses the 1 to 7 Sunday-first numbering that
	 * getEventsByDate compares against.
	 */
	public void insertClosedDay(long eventId, int day) {
		if (!isExistEventClosedDay(eventId, day)) {
			String sql = "insert into events_closeddays values(" + eventId + ","
					+ day + ")";
			dbHelper.execNonQuery(sql);
		}
	}

	/**
	 * count(*) returns exactly one row, so reading it right after moveToFirst is valid; the answer
	 * is true when the count is above zero.
	 */
	public boolean isExistEventClosedDay(long eventId, int day) {
		String sql = "select count(*) as count from events_closeddays where eventid="
				+ eventId + " and closedday=" + day;
		Cursor cursor = dbHelper.execQuery(sql);
		cursor.moveToFirst();
		if (cursor.getInt(cursor.getColumnIndex("count")) > 0) {
			cursor.close();
			return true;
		}else{
			cursor.close();
			return false;
		}
			
	}

	/**
	 * Builds a display string of the event's closed weekdays from the week_days_persian string
	 * array, joined by " - ", e.g. days 1 and 7 give the entries at indexes 0 and 6. Days follow
	 * cursor order; with no rows the result is the empty string.
	 */
	public String getEventClosedDays(long eventId) {
		String[] persianWeekDays = context.getResources().getStringArray(
				R.array.week_days_persian);
		String sql = "select * from events_closeddays where eventid=" + eventId;
		Cursor cursor = dbHelper.execQuery(sql);
		String days = "";
		if (cursor.moveToFirst()) {
			do {
				if (!days.equals(""))
					days += " - ";
				// closedday is 1-based, so 1 reads index 0 and 7 reads index 6; the array must
				// hold an entry for every stored value.
				days += persianWeekDays[cursor.getInt(cursor
						.getColumnIndex("closedday")) - 1];

			} while (cursor.moveToNext());
		}
		cursor.close();
		return days;
	}

	/**
	 * Returns only categories whose show is exactly 1, each marked as shown.
	 */
	public List<Category> getVisibleCategories() {

		 String sql="select * from categories where show=1";
		 List<Category> visibleCategories=new ArrayList<Category>(); 
		 Category category;
				 
		 Cursor cursor=dbHelper.execQuery(sql);
		 if(cursor.moveToFirst()){
			 do{
				 category=new Category();
				 category.setCategoryId(cursor.getInt(cursor.getColumnIndex("_id")));
				 category.setCategoryName(cursor.getString(cursor.getColumnIndex("name")));
				 if(cursor.getInt(cursor.getColumnIndex("show"))==1)
					 category.setShow(true);
				 else
					 category.setShow(false);
			 
				 visibleCategories.add(category);
			 }while(cursor.moveToNext());
			 
			 
		 }
		 cursor.close();
		 return visibleCategories;
	}

	/**
	 * Prepares a value for an SQL string literal by doubling each single quote, so it's becomes
	 * it''s. String.valueOf turns a null argument into the four-letter text null instead of
	 * throwing.
	 */
	private static String escape(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	

}
