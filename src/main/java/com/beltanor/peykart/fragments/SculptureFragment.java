/*
 * Shows the artists, visit times and note for one event from a local database cache, and the phone
 * and website from the EventLocation passed in the arguments. When the cache has no entry for the
 * event, FetchDetailsTask sends the stored credentials and event id to the server, saves the reply
 * to the database, and then fills the views again by reading that database. While the task runs it
 * sets a flag on the host activity, which must be an EventDetailsActivity.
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

public class SculptureFragment extends Fragment{

	long eventId;
	TextView textArtists;
	TextView textNote;
	TextView textPhone;
	TextView textWebSite;
	TextView textVisitTimes;
	TextView textArtistsTitle;
	TextView textNoteTitle;
	TextView textPhoneTitle;
	TextView textWebSiteTitle;
	TextView textVisitTimesTitle;
	
	PeykArtDatabase peykArtDatabase;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sculpture,
                container, false);
		
		// The fragment needs arguments holding a long "event_id" and a parcelable "location".
		// location is used below without a null check.
		eventId = getArguments().getLong("event_id");
		EventLocation location = getArguments().getParcelable("location");
		
		textArtists = (TextView) rootView.findViewById(R.id.textArtists);
		textNote = (TextView) rootView.findViewById(R.id.textNote);
		textPhone = (TextView) rootView.findViewById(R.id.textPhone);
		textWebSite = (TextView) rootView.findViewById(R.id.textWebSite);
		textVisitTimes = (TextView) rootView.findViewById(R.id.textVisitTimes);
		textArtistsTitle = (TextView)rootView.findViewById(R.id.textArtistsTitle);
		textNoteTitle = (TextView)rootView.findViewById(R.id.textNoteTitle);
		textPhoneTitle = (TextView)rootView.findViewById(R.id.textPhoneTitle);
		textWebSiteTitle = (TextView)rootView.findViewById(R.id.textWebSiteTitle);
		textVisitTimesTitle = (TextView)rootView.findViewById(R.id.textVisitTimesTitle);
		
		peykArtDatabase = PeykArtDatabase.getInstance(getActivity());
		HashMap<String, String> info = peykArtDatabase.getEventExtraInfoById(eventId);
		
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		
		// An empty map means nothing is cached for this event. Otherwise each field is shown only
		// when it is neither null nor empty. If it is missing, both the value view and its title
		// view are set to GONE.
		if(!info.isEmpty()) {
			if(info.get("artists") != null && !info.get("artists").equals("")) {
				textArtists.setText(info.get("artists"));
				TextViewJustify.justifyText(textArtists, displayMetrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
			}
			else {
				textArtists.setVisibility(View.GONE);
				textArtistsTitle.setVisibility(View.GONE);
			}
			if(info.get("visittimes") != null && !info.get("visittimes").equals("")) {
				textVisitTimes.setText(info.get("visittimes") + "\n");
			}
			else {
				textVisitTimes.setVisibility(View.GONE);
				textVisitTimesTitle.setVisibility(View.GONE);
			}
			if(info.get("note") != null && !info.get("note").equals("")) {
				textNote.setText(info.get("note"));
				TextViewJustify.justifyText(textNote, displayMetrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
			}
			else {
				textNote.setVisibility(View.GONE);
				textNoteTitle.setVisibility(View.GONE);
			}
		}
		else {
			// no cached details yet, load them from the server
			(new FetchDetailsTask()).execute();
		}
		
		if(location.getPhone() != null && !location.getPhone().equals("")) {
			textPhone.setText(location.getPhone() + "\n");
			// Tapping the number starts ACTION_CALL with the shown text. trim() removes the "\n"
			// added on the line above, so it does not end up in the tel: URI.
			textPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + textPhone.getText().toString().trim()));
					startActivity(intent);
				}
			});
		}
		else {
			textPhone.setVisibility(View.GONE);
			textPhoneTitle.setVisibility(View.GONE);
		}
		
		if(location.getWebsite() != null && !location.getWebsite().equals("")) {
			textWebSite.setText(location.getWebsite() + "\n");
		}
		else {
			textWebSite.setVisibility(View.GONE);
			textWebSiteTitle.setVisibility(View.GONE);
		}
		
		return rootView;
	}
	
	private class FetchDetailsTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * The flag is set on the UI thread before any network work starts and is cleared in
		 * onPostExecute. The cast fails if the host is any other activity.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((EventDetailsActivity)getActivity()).fetchDetailsTaskRunning = true;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns false when the fragment is no longer attached, so no request is sent.
			if(getActivity() == null)
				return false;
			
			// success starts true, and any failing step sets it to false. Later steps still run.
			// For example, if talkToServer throws, result stays null and parsing null throws. Then
			// resultJson stays null, and the getString calls throw too. Each of these is caught,
			// so the method simply returns false.
			boolean success = true;
			
			// A missing preference comes back as null. JSONObject.put with a null value removes
			// that name, so the field is left out of the request.
			SharedPreferences userData = getActivity().getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);
			
			JSONObject request = new JSONObject();
			try {
				request.put("email", userData.getString("user email", null));
				request.put("password", userData.getString("user password", null));
				request.put("event_id", eventId);
			} catch (JSONException e1) {
				success = false;
				e1.printStackTrace();
			}
			
			String result = null;
			try {
				// The endpoint is added straight onto the server_address resource. Any separator
				// between them has to come from the resource.
				result = NetworkUtils.talkToServer(request.toString(), getResources().getString(R.string.server_address)+"events/category_detail");
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
			
			JSONObject resultJson = null;
			try {
				resultJson = new JSONObject(result);
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			
			try {
				String artists = resultJson.getString("artists");
				String note = resultJson.getString("note");
				// The server sends the key "visit_times", but the cache returns this value under
				// "visittimes".
				String visitTimes = resultJson.getString("visit_times");
				peykArtDatabase.insertSculptureData(eventId, artists, visitTimes, note);
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			
			// String.valueOf prints "null" when no reply was received.
			Log.d("json event details", String.valueOf(result));
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// If the fragment was detached while the request ran, no views are touched.
			if(getActivity() == null)
				return;
			
			if(result == true) {
				
				// The views are filled from the database rather than from the parsed reply, so
				// they show exactly what was cached.
				HashMap<String, String> info = peykArtDatabase.getEventExtraInfoById(eventId);
				
				textArtists.setText(info.get("artists"));
				textNote.setText(info.get("note"));
				textVisitTimes.setText(info.get("visittimes"));
				
				DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
				
				// Here the note is justified to 88% of the screen width, and the cast truncates.
				// For example, 1080 px gives 950.4, which becomes 950. The artists text is not
				// justified on this path.
				TextViewJustify.justifyText(textNote, (int) (displayMetrics.widthPixels*0.88));
				
				textPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + textPhone.getText().toString().trim()));
						startActivity(intent);
					}
				});
			}
			
			((EventDetailsActivity)getActivity()).fetchDetailsTaskRunning = false;
		}

	}

}
