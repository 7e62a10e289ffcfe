/*
 * Downloads an event's book details, stores them in the local database, then opens
 * EventDetailsActivity for that event. onPreExecute shows a wait dialog; doInBackground posts the
 * stored credentials and event id to events/category_detail, reads the book fields and writes them
 * with insertBookData. onPostExecute dismisses the dialog and either starts the details screen
 * with the event id and timestamp extras or shows a loading-failed dialog, so the screen opens
 * only after the local insert has completed.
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

public class FetchBookDetailsTask extends AsyncTask<Void, Void, Boolean> {
    WaitDialog waitDialog;
    long eventId;
    Activity activity;
    long timeStamp;

    /**
     * timeStamp is not sent to the server; it is only forwarded as the timestamp extra.
     */
    public FetchBookDetailsTask(Activity activity, long eventId, long timeStamp) {
        this.eventId = eventId;
        this.timeStamp = timeStamp;
        this.activity = activity;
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
        // doInBackground always returns true or false, so this unboxing never sees null.
        if (result) {
            Intent intent = new Intent(activity, EventDetailsActivity.class);
            intent.putExtra("event_id", eventId);
            intent.putExtra("timestamp", timeStamp);
            activity.startActivity(intent);
        } else {
            new AnnounceDialog(activity, activity.getResources().getString(R.string.message_error_loading_failed),
                    null, true).show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        // Starts true and is cleared by any caught exception, so success needs the request,
        // parsing and insert all to finish.
        boolean result = true;

        SharedPreferences prefs = activity.getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);

        // creating json object:
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", prefs.getString("user email", null));
            jsonObject.put("password", prefs.getString("user password", null));
            jsonObject.put("event_id", eventId);
            // sending json object to server and receiving the response:
            String jsonEventDetails = NetworkUtils.talkToServer(jsonObject.toString(), (activity.getResources()
                    .getString(R.string.server_address) + "events/category_detail"));
            // parsing the received response:
            JSONObject json = new JSONObject(jsonEventDetails);

            // extracting book details:
            String author = json.getString("author");
            String translator = json.getString("translator");
            String publishYear = json.getString("publish_year");
            // Digits in the year and price go through UIUtils.replaceWithArabicNumbers, so these
            // values are stored in converted form.
            publishYear = UIUtils.replaceWithArabicNumbers(publishYear);
            String publisher = json.getString("publisher");
            String price = json.getString("price");
            price = UIUtils.replaceWithArabicNumbers(price);
            String note = json.getString("note");

            // inserting book details into local database:
            PeykArtDatabase peykArtDatabase = PeykArtDatabase.getInstance(activity);
            // Argument order differs from extraction order: publisher comes before publishYear
            // here.
            peykArtDatabase
                    .insertBookData(eventId, author, translator, publisher, publishYear, price, note);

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
