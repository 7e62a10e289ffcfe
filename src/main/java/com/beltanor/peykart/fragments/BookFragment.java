/*
 * Shows a book's details (author, translator, publisher, publish year, price, note) for one event,
 * reading them from the local database first and fetching them from the server only when nothing
 * is stored. onCreateView reads the event id, looks up the stored fields and either fills or hides
 * each value together with its title. If the lookup returns an empty map, it starts
 * FetchDetailsTask, which posts the saved login and the event id, stores the reply through
 * insertBookData, then reads the database again and fills the views. The task casts the host to
 * EventDetailsActivity, so the fragment must live in that activity.
 */
package com.beltanor.peykart.fragments;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookFragment extends Fragment {

    /**
     * Key for both the database lookup and the server request; it comes from the "event_id"
     * argument, which must be set when the fragment is created.
     */
    long eventId;

    PeykArtDatabase peykArtDatabase;

    /**
     * Each value view has a matching title view, and an empty value hides both views.
     */
    TextView textMainAuthor;
    TextView textMainAuthorTitle;
    TextView textTranslatorAuthor;
    TextView textTranslatorAuthorTitle;
    TextView textNote;
    TextView textNoteTitle;
    TextView textPublisher;
    TextView textPublisherTitle;
    TextView textPublishYear;
    TextView textPublishYearTitle;
    TextView textPrice;
    TextView textPriceTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_book, container, false);

        eventId = getArguments().getLong("event_id");

        peykArtDatabase = PeykArtDatabase.getInstance(getActivity());

        textMainAuthor = (TextView) rootView.findViewById(R.id.textMainAuthor);
        textMainAuthorTitle = (TextView) rootView.findViewById(R.id.textMainAuthorTitle);
        textTranslatorAuthor = (TextView) rootView.findViewById(R.id.textTranslatorAuthor);
        textNote = (TextView) rootView.findViewById(R.id.textNote);
        textPublisher = (TextView) rootView.findViewById(R.id.textPublisher);
        textPublishYear = (TextView) rootView.findViewById(R.id.textPublishYear);
        textPrice = (TextView) rootView.findViewById(R.id.textPrice);

        textTranslatorAuthorTitle = (TextView) rootView.findViewById(R.id.textTranslatorAuthorTitle);
        textNoteTitle = (TextView) rootView.findViewById(R.id.textNoteTitle);
        textPublisherTitle = (TextView) rootView.findViewById(R.id.textPublisherTitle);
        textPublishYearTitle = (TextView) rootView.findViewById(R.id.textPublishYearTitle);
        textPriceTitle = (TextView) rootView.findViewById(R.id.textPriceTitle);

        // An empty map means nothing is stored for this event, which sends control to the server
        // fetch below.
        HashMap<String, String> info = peykArtDatabase.getEventExtraInfoById(eventId);
        if (!info.isEmpty()) {
            // A value is shown only when it is non-null and non-empty, and the trailing newline
            // adds spacing under it. Otherwise the value and its title are both set GONE so no
            // bare label remains. The same pattern repeats for the next four fields.
            if (info.get("mainauthor") != null && !info.get("mainauthor").equals(""))
                textMainAuthor.setText(info.get("mainauthor") + "\n");
            else {
                textMainAuthor.setVisibility(View.GONE);
                textMainAuthorTitle.setVisibility(View.GONE);
            }

            if (info.get("translatorauthor") != null && !info.get("translatorauthor").equals(""))
                textTranslatorAuthor.setText(info.get("translatorauthor") + "\n");
            else {
                textTranslatorAuthor.setVisibility(View.GONE);
                textTranslatorAuthorTitle.setVisibility(View.GONE);
            }

            if (info.get("publisher") != null && !info.get("publisher").equals(""))
                textPublisher.setText(info.get("publisher") + "\n");
            else {
                textPublisher.setVisibility(View.GONE);
                textPublisherTitle.setVisibility(View.GONE);
            }

            if (info.get("publishyear") != null && !info.get("publishyear").equals(""))
                textPublishYear.setText(info.get("publishyear") + "\n");
            else {
                textPublishYear.setVisibility(View.GONE);
                textPublishYearTitle.setVisibility(View.GONE);
            }

            if (info.get("price") != null && !info.get("price").equals(""))
                textPrice.setText(info.get("price") + "\n");
            else {
                textPrice.setVisibility(View.GONE);
                textPriceTitle.setVisibility(View.GONE);
            }

            if (info.get("note") != null && !info.get("note").equals("")) {
                textNote.setText(info.get("note"));

                DisplayMetrics display = getActivity().getResources().getDisplayMetrics();
                // Justifies the note to the screen width minus 55dp, converted to pixels by
                // UIUtils.dpToPx.
                TextViewJustify.justifyText(textNote, display.widthPixels - UIUtils.dpToPx(getActivity(), 55));
            } else {
                textNote.setVisibility(View.GONE);
                textNoteTitle.setVisibility(View.GONE);
            }

        } else {
            // The views keep their layout defaults until onPostExecute fills them, and this path
            // hides no empty fields.
            FetchDetailsTask fetchDetailsTask = new FetchDetailsTask();
            fetchDetailsTask.execute();
        }

        return rootView;
    }

    private class FetchDetailsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the activity's progress indicator and sets the activity's busy flag, which
            // onPostExecute clears.
            getActivity().setProgressBarIndeterminateVisibility(true);
            ((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false when the fragment is already detached, because the preferences and
            // resources below need the activity.
            if (getActivity() == null)
                return false;
            // Starts true, and every failed stage sets it to false. Later stages still run: a
            // failed request leaves jsonEventDetails null, the JSONObject constructor then throws,
            // and the parse block fails on a null object. All of these exceptions are caught, so
            // the task ends with false instead of crashing.
            boolean result = true;

            SharedPreferences sharedPreferences = getActivity().
                    getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);
            JSONObject jsonObjectSend = new JSONObject();
            try {
                jsonObjectSend.put("email", sharedPreferences.getString("user email", null));
                jsonObjectSend.put("password", sharedPreferences.getString("user password", null));
                jsonObjectSend.put("event_id", eventId);
            } catch (JSONException e) {
                result = false;
                e.printStackTrace();
            }

            String jsonEventDetails = null;
            try {
                // Sends the request body to server_address plus "events/category_detail" and
                // blocks this background thread until the reply arrives.
                jsonEventDetails = NetworkUtils.talkToServer(jsonObjectSend.toString(), getResources().getString(R.string.server_address) + "events/category_detail");
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
            JSONObject jsonObjectRecv = null;
            try {
                jsonObjectRecv = new JSONObject(jsonEventDetails);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }


            //start parsing json data one by one and insert into database
            try {
                // getString throws if any of the six keys is missing, so a reply that lacks one
                // key stores nothing.
                String author = jsonObjectRecv.getString("author");
                String translator = jsonObjectRecv.getString("translator");
                String date = jsonObjectRecv.getString("publish_year");
                String publisher = jsonObjectRecv.getString("publisher");
                String price = jsonObjectRecv.getString("price");
                String note = jsonObjectRecv.getString("note");

                // Note the argument order: publisher comes before the publish year (date).
                peykArtDatabase.insertBookData(eventId, author, translator, publisher, date, price, note);
            } catch (Exception ex) {
                result = false;
                ex.printStackTrace();
            }

            // Logs the raw reply, which is the text "null" when the request failed.
            Log.d("json event details", String.valueOf(jsonEventDetails));

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the request ran, so it skips all view and
            // activity access in that case.
            if (getActivity() == null)
                return;

            if (result) {
                // Reads the row that was just stored, so the views show the same map keys that
                // onCreateView uses. Here every field is set without the empty-value hiding and
                // without the trailing newline.
                HashMap<String, String> info = peykArtDatabase.getEventExtraInfoById(eventId);

                textMainAuthor.setText(info.get("mainauthor"));
                textTranslatorAuthor.setText(info.get("translatorauthor"));
                textPublisher.setText(info.get("publisher"));
                textPublishYear.setText(info.get("publishyear"));
                textPrice.setText(info.get("price"));
                textNote.setText(info.get("note"));

                DisplayMetrics display = getActivity().getResources().getDisplayMetrics();
                // Justifies the note to 88% of the screen width; for example, 1080px times 0.88 is
                // 950.4, which the cast truncates to 950.
                TextViewJustify.justifyText(textNote, (int) (display.widthPixels * 0.88));
            }

            // Turns the progress indicator off and clears the busy flag whether or not the fetch
            // succeeded.
            getActivity().setProgressBarIndeterminateVisibility(false);

            ((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = false;
        }
    }
}
