/*
 * Fetches the sculpture-specific details of one event, saves them in the local database and then
 * opens the event screen. A wait dialog made in the constructor is shown in onPreExecute.
 * doInBackground posts the stored credentials and the event id to events/category_detail, reads
 * artists, note and visit_times, and stores them with insertSculptureData. onPostExecute dismisses
 * the dialog and either starts EventDetailsActivity or reports a loading failure.
 */
package com.beltanor.peykart.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.beltanor.peykart.R;
import com.beltanor.peykart.UIUtils;
import com.beltanor.peykart.activities.EventDetailsActivity;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WaitDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSculptureDetailsTask extends AsyncTask<Void, Void, Boolean> {
    Activity activity;
    WaitDialog waitDialog;
    long eventId;
    /**
     * Not part of the request; only forwarded to EventDetailsActivity as the timestamp extra.
     */
    long timeStamp;

    public FetchSculptureDetailsTask(Activity activity, long eventId, long timeStamp) {
        this.eventId = eventId;
        this.timeStamp = timeStamp;
        this.activity = activity;
        // Created here so the show in onPreExecute and the dismiss in onPostExecute act on one
        // instance.
        waitDialog = new WaitDialog(activity, activity.getResources().getString(R.string.message_loading));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        waitDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        waitDialog.dismiss();
        // The activity starts only when the details were stored; any caught exception leads to the
        // error dialog instead.
        if (result) {
            Intent intent = new Intent(activity, EventDetailsActivity.class);
            intent.putExtra("event_id", eventId);
            intent.putExtra("timestamp", timeStamp);
            activity.startActivity(intent);
        } else {
            new AnnounceDialog(activity, activity.getResources().getString(R.string.message_error_loading_failed), null, true).show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        // Only the catch blocks set this to false; a response with every read key present is a
        // success.
        boolean result = true;

        SharedPreferences prefs = activity.getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("email", prefs.getString("user email", null));
            jsonObject.put("password", prefs.getString("user password", null));
            jsonObject.put("event_id", eventId);

            String jsonEventDetails = NetworkUtils.talkToServer(jsonObject.toString(), activity.getResources().getString(R.string.server_address)
                    + "events/category_detail");

            // A missing artists, note or visit_times key throws JSONException before the insert,
            // so no partial row is written.
            JSONObject json = new JSONObject(jsonEventDetails);
            String artists = json.getString("artists");
            String note = json.getString("note");
            // visit_times is the only field passed through replaceWithArabicNumbers before
            // storage.
            String visitTimes = UIUtils.replaceWithArabicNumbers(json.getString("visit_times"));

            PeykArtDatabase peykArtDatabase = PeykArtDatabase.getInstance(activity);

            // Same column order as the reads except note, which comes after visitTimes.
            peykArtDatabase.insertSculptureData(eventId, artists, visitTimes, note);
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            result = false;
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

}
