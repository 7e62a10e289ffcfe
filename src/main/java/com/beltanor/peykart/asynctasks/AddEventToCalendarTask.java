/*
 * Adds an event on a date to the user's calendar on the server and, when the server accepts it,
 * records it in the local database too. onPreExecute hides the menu item, sets the static running
 * flag and shows a wait dialog. doInBackground posts the stored credentials with the event id and
 * date and returns the response's status string, or null when the request or parsing fails.
 * onPostExecute turns that status into a message, a local insert, a menu change and possibly a
 * broadcast, then shows the menu item again, clears running and dismisses the dialog.
 */
package com.beltanor.peykart.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;

import com.beltanor.peykart.R;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WaitDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventToCalendarTask extends AsyncTask<Void, Void, String> {
    WaitDialog waitDialog;
    long eventId;
    Context context;
    long date;
    Activity activity;
    MenuItem menuItem;
    PeykArtDatabase peykArtDatabase;
    /**
     * Static, so shared by all instances: set true in onPreExecute and false at the end of
     * onPostExecute.
     */
    public static boolean running = false;

    public AddEventToCalendarTask(Activity activity, long eventId, long date, MenuItem menuItem) {
        this.date = date;
        this.menuItem = menuItem;
        this.activity = activity;
        // The application context serves the background work and the broadcast; the activity is
        // kept for dialogs and resources.
        this.context = activity.getApplicationContext();
        this.eventId = eventId;
        peykArtDatabase = PeykArtDatabase.getInstance(activity);
        waitDialog = new WaitDialog(activity, "در حال افزودن به تقویم شخصی...");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The item stays hidden until onPostExecute shows it again, so the action cannot be
        // triggered twice during a request.
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        running = true;
        waitDialog.show();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        String result = null;

        // When a credential is missing, getString returns null, and org.json's put then leaves
        // that field out of the request.
        SharedPreferences prefs = context.getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);

        // creating json object:
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", prefs.getString("user email", null));
            jsonObject.put("password", prefs.getString("user password", null));
            jsonObject.put("event_id", eventId);
            jsonObject.put("date", date);
            // sending json object to server and receiving the response:
            String responseJSONString = NetworkUtils.talkToServer(jsonObject.toString(),
                    (context.getResources().getString(R.string.server_address) + "users/calendars"));
            // parsing the received response:
            JSONObject responsJsonObject = new JSONObject(responseJSONString);
            // getString throws JSONException when status is absent, so result stays null.
            result = responsJsonObject.getString("status");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.d("json object request", "client protocol exception");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("json object request", "IOException");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("json object request", "JSONException");
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null result or any status other than the two handled ones shows the same
        // connection-problem dialog.
        if (result == null) {
            new AnnounceDialog(activity, activity.getResources().getString(R.string.connection_problem_msg_persian),
                    null, false).show();
        } else if (result.equalsIgnoreCase("ok")) {
            // On ok the event is stored locally, announced, and the menu item switched to its
            // remove state; the dialog and menu calls are wrapped so a failure there does not stop
            // the CALENDAR_CHANGED broadcast.
            peykArtDatabase.insertEventToCalendar(eventId, date);
            try {
                new AnnounceDialog(activity, activity.getResources().getString(R.string.event_added_to_calendar_msg),
                        null, false).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (menuItem != null) {
                    menuItem.setIcon(R.drawable.option_tab_remove_icon);
                    menuItem.setTitle(R.string.action_remove);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // broadcast the calendar change
            Intent calendarChangedIntent = new Intent("CALENDAR_CHANGED");
            context.sendBroadcast(calendarChangedIntent);
        } else if (result.equalsIgnoreCase("repetitive data")) {
            peykArtDatabase.insertEventToCalendar(eventId, date);
            // set the menu item icon
            try {
                if (menuItem != null) {
                    menuItem.setIcon(R.drawable.option_tab_remove_icon);
                    menuItem.setTitle(R.string.action_remove);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                new AnnounceDialog(activity,
                        activity.getResources().getString(R.string.message_event_already_exists_in_calendar), null,
                        false).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new AnnounceDialog(activity, activity.getResources().getString(R.string.connection_problem_msg_persian),
                    null, false).show();
        }
        // This runs for every result, so the item hidden in onPreExecute reappears; running is
        // cleared and the dialog dismissed last.
        try {
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = false;
        waitDialog.dismiss();
    }
}
