/*
 * Fills a drawing event's detail screen with the artists, visit times and note from the local
 * database, plus the location's phone and website. Any field that is null or empty is hidden along
 * with its title. When the database holds nothing for the event id, FetchDetailsTask requests the
 * details from the server with the stored email and password, caches them through
 * insertDrawingData, and repopulates the views from the database. While that task is running, the
 * fragment toggles fetchDetailsTaskRunning on the host, which must therefore be an
 * EventDetailsActivity.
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
import android.view.View.OnClickListener;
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

public class DrawingFragment extends Fragment {

	/**
	 * Value views are paired with title views so that an empty value removes its heading as well.
	 */
	TextView textArtists, textNote, textPhone, textWebSite, textVisitTimes,
			textArtistsTitle, textNoteTitle, textPhoneTitle, textWebSiteTitle,
			textVisitTimesTitle;

	PeykArtDatabase peykArtDatabase;

	/**
	 * Set in onCreateView and reused by the background task for the request, the insert and the
	 * reload.
	 */
	long eventId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_drawing, container,
				false);

		// Both "event_id" and a parcelable "location" are required; location has no null check
		// before its getters are called.
		eventId = getArguments().getLong("event_id");
		EventLocation location = getArguments().getParcelable("location");

		textArtists = (TextView) rootView.findViewById(R.id.textArtists);
		textNote = (TextView) rootView.findViewById(R.id.textNote);
		textPhone = (TextView) rootView.findViewById(R.id.textPhone);
		textWebSite = (TextView) rootView.findViewById(R.id.textWebSite);
		textVisitTimes = (TextView) rootView.findViewById(R.id.textVisitTimes);

		textArtistsTitle = (TextView) rootView
				.findViewById(R.id.textArtistsTitle);
		textNoteTitle = (TextView) rootView.findViewById(R.id.textNoteTitle);
		textPhoneTitle = (TextView) rootView.findViewById(R.id.textPhoneTitle);
		textWebSiteTitle = (TextView) rootView
				.findViewById(R.id.textWebSiteTitle);
		textVisitTimesTitle = (TextView) rootView
				.findViewById(R.id.textVisitTimesTitle);

		peykArtDatabase = PeykArtDatabase.getInstance(getActivity());

		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();

		// A non-empty map is used directly; an empty one is the only trigger for a network fetch.
		HashMap<String, String> info = peykArtDatabase
				.getEventExtraInfoById(eventId);

		if (!info.isEmpty()) {
			if (info.get("artists") != null && !info.get("artists").equals("")) {
				textArtists.setText(info.get("artists"));
				// The target width is the display width minus 55dp, converted to pixels by
				// UIUtils.dpToPx.
				TextViewJustify
						.justifyText(
								textArtists,
								metrics.widthPixels
										- UIUtils.dpToPx(getActivity(), 55));
			} else {
				textArtists.setVisibility(View.GONE);
				textArtistsTitle.setVisibility(View.GONE);
			}

			if (info.get("visittimes") != null
					&& !info.get("visittimes").equals("")) {
				// The newline is added only to visit times, phone and website, never to the
				// justified text.
				textVisitTimes.setText(info.get("visittimes") + "\n");
			} else {
				textVisitTimes.setVisibility(View.GONE);
				textVisitTimesTitle.setVisibility(View.GONE);
			}

			if (info.get("note") != null && !info.get("note").equals("")) {
				textNote.setText(info.get("note"));
				TextViewJustify
						.justifyText(
								textNote,
								metrics.widthPixels
										- UIUtils.dpToPx(getActivity(), 55));
			} else {
				textNote.setVisibility(View.GONE);
				textNoteTitle.setVisibility(View.GONE);
			}

		} else {
			// The views below are filled without waiting for the task; the task later fills
			// artists, note and visit times.
			FetchDetailsTask fetchDetailsTask = new FetchDetailsTask();
			fetchDetailsTask.execute();
		}

		// set elements' values
		if (location.getPhone() != null && !location.getPhone().equals("")) {
			textPhone.setText(location.getPhone() + "\n");
			// The number is read from the view on each click and trimmed to drop the appended
			// newline before building the tel: URI for ACTION_CALL.
			textPhone.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri
							.parse("tel:" + textPhone.getText().toString().trim()));
					startActivity(callIntent);
				}
			});
		} else {
			textPhone.setVisibility(View.GONE);
			textPhoneTitle.setVisibility(View.GONE);
		}

		// The website gets no listener and is only displayed.
		if (location.getWebsite() != null && !location.getWebsite().equals("")) {
			textWebSite.setText(location.getWebsite() + "\n");
		} else {
			textWebSite.setVisibility(View.GONE);
			textWebSiteTitle.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * Performs the request and the database write in the background, then updates the UI on the
	 * main thread.
	 */
	private class FetchDetailsTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Sets the host's flag on the main thread before the background work begins.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Getting the preferences needs an attached activity; without one the task returns
			// false.
			if (getActivity() == null)
				return false;
			// get user credentials from shared preferences
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"com.beltanor.peykart", Context.MODE_PRIVATE);

			JSONObject jsonObject = new JSONObject();

			// A failure in one step does not stop the next one. Every later failure is caught, and
			// the method still returns false.
			boolean result = true;

			// prepare json object
			try {
				jsonObject.put("email", prefs.getString("user email", null));
				jsonObject
						.put("password", prefs.getString("user password", null));
				jsonObject.put("event_id", eventId);
			} catch (JSONException e) {
				result = false;
				e.printStackTrace();
			}

			String jsonEventDetails = null;

			// send json request to get event details
			try {
				// Sends the body to the server address resource followed by
				// "events/category_detail".
				jsonEventDetails = NetworkUtils
						.talkToServer(
								jsonObject.toString(),
								getResources().getString(
										R.string.server_address)
										+ "events/category_detail");
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}

			JSONObject jsonObject2 = null;
			try {
				// The broad catch also covers a null response left by a failed request.
				jsonObject2 = new JSONObject(jsonEventDetails);
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}

			// store event details
			try {
				// All three keys must be present or the insert is skipped. The reply's
				// "visit_times" is read back later under the map key "visittimes".
				String artists = jsonObject2.getString("artists");
				String note = jsonObject2.getString("note");
				String visitTimes = jsonObject2.getString("visit_times");

				peykArtDatabase.insertDrawingData(eventId, artists, visitTimes,
						note);
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}

			// Logs the raw reply, or "null" if none arrived.
			Log.d("json event details", String.valueOf(jsonEventDetails));

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			// A detached fragment returns here, so the host's flag stays set.
			if (getActivity() == null)
				return;

			if (success) {
				// Reloads from the database so the views match what insertDrawingData stored.
				HashMap<String, String> info = peykArtDatabase
						.getEventExtraInfoById(eventId);

				textArtists.setText(info.get("artists"));
				textNote.setText(info.get("note"));
				textVisitTimes.setText(info.get("visittimes"));

				DisplayMetrics metrics = getActivity().getResources()
						.getDisplayMetrics();

				// Justifies only the note, using 88% of the display width; for example, 720px
				// gives (int) 633.6 = 633px.
				TextViewJustify.justifyText(textNote,
						(int) (metrics.widthPixels * .88));

				// Installs the same dial behaviour as onCreateView, using whatever phone text the
				// view holds at click time.
				textPhone.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"
								+ textPhone.getText().toString().trim()));
						startActivity(callIntent);
					}
				});
			}

			((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = false;
		}

	}
}
