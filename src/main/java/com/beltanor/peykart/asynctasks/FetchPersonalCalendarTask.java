/*
 * Downloads the signed-in user's personal calendar on a background thread and mirrors it into the
 * local database. doInBackground posts the stored email and password as JSON to the users/calData
 * endpoint. It turns each array element into a CalendarEvent with its Category, City and
 * EventLocation, and collects these in a list. Only if the whole request and parse succeed is the
 * stored calendar deleted and rebuilt, missing events and locations inserted, and a
 * CALENDAR_CHANGED broadcast sent. On failure it shows a dialog and leaves the stored calendar as
 * it was.
 */
package com.beltanor.peykart.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.CalendarEvent;
import com.beltanor.peykart.beans.Category;
import com.beltanor.peykart.beans.City;
import com.beltanor.peykart.beans.Day;
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchPersonalCalendarTask extends AsyncTask<Void, Void, Void> {

    /**
     * Kept for the whole run and used for preferences, resource strings, Day construction, posting
     * the dialog and sending the broadcast.
     */
    Activity activity;
    /**
     * Obtained through getInstance on the thread that builds the task, then written from the
     * background thread in doInBackground.
     */
    PeykArtDatabase peykArtDatabase;

    public FetchPersonalCalendarTask(Activity activity) {
        this.activity = activity;
        peykArtDatabase = PeykArtDatabase.getInstance(activity);
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        // Same preferences file the other tasks read credentials from; with no stored user both
        // getString calls return null, and JSONObject.put with a null value removes that key from
        // the request.
        SharedPreferences prefs = activity.getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);

        ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();

        // Only the catch blocks set this to false; it gates the database rewrite, so a failed
        // fetch never clears the existing calendar.
        boolean successFetchCalendar = true;
        JSONObject request = new JSONObject();
        try {
            request.put("email", prefs.getString("user email", null));
            request.put("password", prefs.getString("user password", null));

            String response = NetworkUtils.talkToServer(request.toString(),
                    activity.getResources().getString(R.string.server_address) + "users/calData");

            // A literal "null" body skips parsing with the flag still true, so the code below
            // clears the stored calendar, inserts nothing and still broadcasts.
            if (!response.equals("null")) {

                JSONArray jsonArrayCalendarEvents = new JSONArray(response);
                int length = jsonArrayCalendarEvents.length();
                // A missing key or wrong type in any element throws JSONException and aborts the
                // whole fetch, so the partly built list is dropped rather than saved.
                for (int j = 0; j < length; j++) {
                    CalendarEvent calendarEvent = new CalendarEvent();

                    JSONObject jsonObjectCalendarEvent = jsonArrayCalendarEvents.getJSONObject(j);
                    long eventId = jsonObjectCalendarEvent.getLong("event_id");
                    // date is kept apart from start_date and finish_date; it is the value written
                    // to the calendar table below.
                    long date = jsonObjectCalendarEvent.getLong("date");

                    calendarEvent.setId(eventId);
                    calendarEvent.setDate(new Day(activity, date));

                    String title = jsonObjectCalendarEvent.getString("title");
                    long startDate = jsonObjectCalendarEvent.getLong("start_date");
                    long finishDate = jsonObjectCalendarEvent.getLong("finish_date");

                    String startTime = jsonObjectCalendarEvent.getString("start_time");
                    String finishTime = jsonObjectCalendarEvent.getString("finish_time");

                    // City and Location are nested objects; only the city id is kept, while the
                    // location is copied in full.
                    JSONObject jsonObjectCity = jsonObjectCalendarEvent.getJSONObject("City");
                    JSONObject jsonObjectLocation = jsonObjectCalendarEvent.getJSONObject("Location");

                    int cityId = jsonObjectCity.getInt("id");

                    long locationId = jsonObjectLocation.getLong("id");
                    String locationName = jsonObjectLocation.getString("name");
                    String locationAddress = jsonObjectLocation.getString("address");
                    double latitude = jsonObjectLocation.getDouble("latitude");
                    double longitude = jsonObjectLocation.getDouble("longitude");
                    String locationPhone = jsonObjectLocation.getString("phone");
                    String locationWebsite = jsonObjectLocation.getString("website");

                    int categoryId = jsonObjectCalendarEvent.getInt("category_id");

                    // The URL is the server address, then files/small_image/, the event id, a
                    // slash and the file name with spaces turned into %20. For example, event 42
                    // with "my pic.jpg" ends in files/small_image/42/my%20pic.jpg. No other
                    // characters are escaped.
                    String smallImageUrl = activity.getResources().getString(R.string.server_address) + "files/small_image/" + eventId + "/"
                            + jsonObjectCalendarEvent.getString("small_image").replace(" ", "%20");
                    String largeImageUrl = activity.getResources().getString(R.string.server_address) + "files/large_image/" + eventId + "/"
                            + jsonObjectCalendarEvent.getString("large_image").replace(" ", "%20");

                    String description = jsonObjectCalendarEvent.getString("description");
                    // ave_rate is read as a double and narrowed to float for the score.
                    float score = (float) jsonObjectCalendarEvent.getDouble("ave_rate");

                    calendarEvent.setTitle(title);
                    calendarEvent.setStartDate(new Day(activity, startDate));
                    calendarEvent.setFinishDate(new Day(activity, finishDate));
                    calendarEvent.setSmallImageUrl(smallImageUrl);
                    calendarEvent.setLargeImageUrl(largeImageUrl);
                    calendarEvent.setDescription(description);
                    calendarEvent.setScore(score);
                    calendarEvent.setStartTime(startTime);
                    calendarEvent.setFinishTime(finishTime);

                    Category category = new Category();
                    category.setCategoryId(categoryId);
                    calendarEvent.setCategory(category);

                    City city = new City();
                    city.setCityId(cityId);
                    calendarEvent.setCity(city);

                    EventLocation location = new EventLocation();
                    location.setId(locationId);
                    location.setName(locationName);
                    location.setAddress(locationAddress);
                    location.setPhone(locationPhone);
                    location.setWebSite(locationWebsite);
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);

                    calendarEvent.setLocation(location);

                    calendarEvents.add(calendarEvent);
                }
            }

        } catch (JSONException e) {
            successFetchCalendar = false;
            // doInBackground runs off the main thread, so the dialog is posted to the activity's
            // UI thread. The same message is used in all three catch blocks.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new AnnounceDialog(activity, "بارگذاری تقویم شخصی نا موفق بود.", null, true).show();
                }
            });
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            successFetchCalendar = false;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new AnnounceDialog(activity, "بارگذاری تقویم شخصی نا موفق بود.", null, true).show();
                }
            });
            e.printStackTrace();
        } catch (IOException e) {
            successFetchCalendar = false;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new AnnounceDialog(activity, "بارگذاری تقویم شخصی نا موفق بود.", null, true).show();
                }
            });
            e.printStackTrace();
        }

        if (successFetchCalendar) {
            // Deleting first makes the calendar table match the server list exactly, so entries
            // dropped on the server also disappear locally.
            peykArtDatabase.deletePersonalCalendar();
            for (CalendarEvent calendarEvent : calendarEvents) {
                // Every fetched entry gets a calendar row keyed by event id, with its date stored
                // as the Day's timestamp.
                peykArtDatabase.insertEventToCalendar(calendarEvent.getId(), calendarEvent.getDate().getTimeStamp());
                // An event already stored is left unchanged, so its fields are not refreshed from
                // this response; only unknown event ids are inserted.
                if (!peykArtDatabase.isEventExist(calendarEvent.getId())) {
                    peykArtDatabase.insertEvent(calendarEvent.getId(), calendarEvent.getTitle(), calendarEvent.getStartDate().getTimeStamp(), calendarEvent
                            .getFinishDate().getTimeStamp(), calendarEvent.getSmallImageUrl(), calendarEvent.getLargeImageUrl(), calendarEvent.getVeryLargImageUrl(),
                            calendarEvent.getCategory().getCategoryId(), calendarEvent.getDescription(), calendarEvent.getCity().getCityId(), calendarEvent.getLocation()
                                    .getId(), calendarEvent.getScore(), calendarEvent.getStartTime(), calendarEvent.getFinishTime());

                }
                // Locations are checked per entry, so a location shared by several entries in one
                // response is inserted once; the first insert makes the later checks true.
                if (!peykArtDatabase.isLocationExist(calendarEvent.getLocation().getId())) {
                    peykArtDatabase.insertLocation(calendarEvent.getLocation().getId(), calendarEvent.getLocation().getName(), calendarEvent.getLocation().getAddress(),
                            calendarEvent.getLocation().getLatitude(), calendarEvent.getLocation().getLongitude(), calendarEvent.getLocation().getPhone(), calendarEvent
                                    .getLocation().getWebsite());
                }
            }
            // Sent only after a successful rewrite, including the empty-calendar case, for any
            // receiver registered for this action string.
            Intent calendarChangedIntent = new Intent("CALENDAR_CHANGED");
            activity.sendBroadcast(calendarChangedIntent);
        }
        // No onPostExecute exists, so the outcome reaches the app only through the database, the
        // broadcast or the error dialog.
        return null;
    }

}
