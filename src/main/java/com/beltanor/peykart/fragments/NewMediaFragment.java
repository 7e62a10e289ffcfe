/*
 * Shows the extra details of one event: artists, visit times and a note come from the local
 * database, while phone and website come from the EventLocation parcelable in the arguments.
 * onCreateView reads the "event_id" and "location" arguments, so the fragment must be created with
 * both. When the database holds nothing for the event, FetchDetailsTask posts the saved user email
 * and password plus the event id to the server, stores the three returned fields and then fills
 * the views from the database again. While that task runs it sets the host EventDetailsActivity's
 * fetchDetailsTaskRunning flag, which ties this fragment to that activity.
 */
package com.beltanor.peykart.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.TextViewJustify;
import com.beltanor.peykart.UIUtils;
import com.beltanor.peykart.activities.EventDetailsActivity;
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMediaFragment extends Fragment {

    /**
     * Event whose details are shown; read from the arguments in onCreateView and reused by
     * FetchDetailsTask for both the request body and the database read-back.
     */
    long eventId;

    PeykArtDatabase peykArtDatabase;

    /**
     * Each content view has a matching title view; when a value is missing both are set to GONE so
     * no empty heading is left on screen.
     */
    TextView textArtists, textNote, textPhone, textWebSite, textVisitTimes,
            textArtistsTitle, textNoteTitle, textPhoneTitle, textWebSiteTitle, textVisitTimesTitle;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_media, container, false);

        eventId = getArguments().getLong("event_id");

        EventLocation eventLocation = getArguments().getParcelable("location");

        textArtists = (TextView) rootView.findViewById(R.id.textArtists);
        textNote = (TextView) rootView.findViewById(R.id.textNote);
        textPhone = (TextView) rootView.findViewById(R.id.textPhone);
        textWebSite = (TextView) rootView.findViewById(R.id.textWebSite);
        textVisitTimes = (TextView) rootView.findViewById(R.id.textVisitTimes);
        textArtistsTitle = (TextView) rootView.findViewById(R.id.textArtistsTitle);
        textNoteTitle = (TextView) rootView.findViewById(R.id.textNoteTitle);
        textPhoneTitle = (TextView) rootView.findViewById(R.id.textPhoneTitle);
        textWebSiteTitle = (TextView) rootView.findViewById(R.id.textWebSiteTitle);
        textVisitTimesTitle = (TextView) rootView.findViewById(R.id.textVisitTimesTitle);

        peykArtDatabase = PeykArtDatabase.getInstance(getActivity());
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();

        // An empty map means nothing has been stored for this event yet, and that is the only case
        // that starts a network fetch below.
        HashMap<String, String> eventDetails = peykArtDatabase.getEventExtraInfoById(eventId);

        if (!eventDetails.isEmpty()) {
            // A field counts as available only when it is present and not the empty string;
            // otherwise the text and its title are both hidden.
            boolean isArtistsAvailable = (eventDetails.get("artists") != null) && (!eventDetails.get("artists").equals(""));
            if (isArtistsAvailable) {
                textArtists.setText(eventDetails.get("artists"));
                // The justification width is the screen width in pixels minus 55 dp converted to
                // pixels by UIUtils.dpToPx; the note below uses the same width.
                TextViewJustify.justifyText(textArtists, displayMetrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
            } else {
                textArtists.setVisibility(View.GONE);
                textArtistsTitle.setVisibility(View.GONE);
            }

            boolean isVisitTimesAvailable = (eventDetails.get("visittimes") != null) && (!eventDetails.get("visittimes").equals(""));
            if (isVisitTimesAvailable) {
                // A newline is appended after the value, as for phone and website, which is why
                // the dial handler trims the text before building the tel: URI.
                textVisitTimes.setText(eventDetails.get("visittimes") + "\n");
            } else {
                textVisitTimes.setVisibility(View.GONE);
                textVisitTimesTitle.setVisibility(View.GONE);
            }

            boolean isNoteAvailable = (eventDetails.get("note") != null) && (!eventDetails.get("note").equals(""));
            if (isNoteAvailable) {
                textNote.setText(eventDetails.get("note"));
                TextViewJustify.justifyText(textNote, displayMetrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
            } else {
                textNote.setVisibility(View.GONE);
                textNoteTitle.setVisibility(View.GONE);
            }
        }
        else {
            // The task fills the three database-backed views once it completes; until then they
            // keep the layout's own content and stay visible.
            FetchDetailsTask fetchDetailsTask = new FetchDetailsTask();
            fetchDetailsTask.execute();
        }

        // Phone and website come from the location rather than the database, so they are handled
        // whichever branch ran above.
        boolean isPhoneAvailable = (eventLocation.getPhone() != null) && (!eventLocation.getPhone().equals(""));
        if (isPhoneAvailable) {
            textPhone.setText(eventLocation.getPhone() + "\n");
            textPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_CALL places the call directly instead of opening the dialer, which
                    // needs the CALL_PHONE permission to succeed.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // Dials the text as currently shown in the view, less its trailing newline, not
                    // the raw value from the location.
                    callIntent.setData(Uri.parse("tel:" + textPhone.getText().toString().trim()));
                    startActivity(callIntent);
                }
            });
        } else {
            textPhone.setVisibility(View.GONE);
            textPhoneTitle.setVisibility(View.GONE);
        }

        boolean isWebsiteAvailable = (eventLocation.getWebsite() != null) && (!eventLocation.getWebsite().equals(""));
        if (isWebsiteAvailable) {
            textWebSite.setText(eventLocation.getWebsite() + "\n");
        } else {
            textWebSite.setVisibility(View.GONE);
            textWebSiteTitle.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * One-shot fetch of the artists, note and visit times for eventId, written to the database in
     * the background; the result is false if any step throws.
     */
    private class FetchDetailsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // The flag is set on the UI thread before the background work starts and cleared at
            // the end of onPostExecute, so the activity can tell a fetch is in flight; the cast
            // requires the host to be EventDetailsActivity.
            super.onPreExecute();
            ((EventDetailsActivity) NewMediaFragment.this.getActivity()).fetchDetailsTaskRunning = true;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns false at once if the fragment is no longer attached, since the preferences
            // and resources used below come from the activity.
            if (NewMediaFragment.this.getActivity() == null)
                return false;
            boolean success = true;
            SharedPreferences sharedPreferences =
                    NewMediaFragment.this.getActivity().getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);
            String response = null;
            // Request body is the saved credentials plus the event id; a missing preference yields
            // null, and JSONObject.put with a null value removes the key, so that field is simply
            // left out.
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("email", sharedPreferences.getString("user email", null));
                jsonData.put("password", sharedPreferences.getString("user password", null));
                jsonData.put("event_id", eventId);

            } catch (JSONException e) {
                success = false;
                e.printStackTrace();
            }
            try {
                // On IOException the response stays null; the parse below then throws and is
                // caught, so a failed request ends as success false with nothing stored.
                response = NetworkUtils.talkToServer(jsonData.toString(), NewMediaFragment.this.getResources().getString(R.string.server_address) + "events/category_detail");
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
            JSONObject eventDetails = null;
            try {
                eventDetails = new JSONObject(response);
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            // The server key is "visit_times" while the map is read back under "visittimes";
            // getString throws when any of the three keys is absent, which skips the insert
            // entirely.
            try {
                String artists = eventDetails.getString("artists");
                String note = eventDetails.getString("note");
                String visitTimes = eventDetails.getString("visit_times");

                peykArtDatabase.insertNewMediaData(eventId, artists, visitTimes, note);
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            // Logs the raw response, or "null" when the request failed.
            Log.d("json event details", String.valueOf(response));
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Returns before touching any view when the fragment has been detached; the flag reset
            // at the end is then not reached.
            if (NewMediaFragment.this.getActivity() == null)
                return;

            if (success) {
                // Reads back from the database rather than using the parsed JSON, so the views
                // show exactly what was stored.
                HashMap<String, String> eventDetails = peykArtDatabase.getEventExtraInfoById(eventId);

                textArtists.setText(eventDetails.get("artists"));
                textNote.setText(eventDetails.get("note"));
                textVisitTimes.setText(eventDetails.get("visittimes"));

                DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                // Only the note is justified here, to 88 percent of the screen width; a 1080 px
                // screen gives (int) 950.4 = 950 px.
                TextViewJustify.justifyText(textNote, (int) (displayMetrics.widthPixels * 0.88));

                // Sets the same dial handler as onCreateView, reading the phone number from the
                // view's current text.
                textPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + textPhone.getText().toString().trim()));
                        startActivity(callIntent);
                    }
                });
            }

            ((EventDetailsActivity) NewMediaFragment.this.getActivity()).fetchDetailsTaskRunning = false;
        }
    }
}
