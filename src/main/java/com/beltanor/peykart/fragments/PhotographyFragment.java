/*
 * Shows a photography event's artists, visit times and note from the local database, plus the
 * phone and website carried in the parcelled location argument; any field that is null or empty is
 * hidden together with its title. If the database holds no extra info for the event,
 * FetchDetailsTask posts the stored credentials and the event id to the server, saves the reply
 * through insertPhotographyData, and then reloads the three fields from the database into the
 * views. onCreateView sets eventId and peykArtDatabase, and the task reads both. The task raises
 * the host EventDetailsActivity's fetchDetailsTaskRunning flag before it runs and clears it
 * afterwards.
 */
package com.beltanor.peykart.fragments;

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

public class PhotographyFragment extends Fragment {
	
	/**
	 * Set in onCreateView before any fetch starts; the background task reads it too.
	 */
	PeykArtDatabase peykArtDatabase;
	long eventId;
	
	TextView textArtists;
	TextView textArtistsTitle;
	TextView textNote;
	TextView textNoteTitle;
	TextView textPhone;
	TextView textPhoneTitle;
	TextView textWebSite;
	TextView textWebSiteTitle;
	TextView textVisitTimes;
	TextView textVisitTimesTitle;

	public PhotographyFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_photography,
				container, false);
		
		// Requires arguments holding "event_id" and a parcelable "location"; without them the
		// calls below fail.
		eventId = getArguments().getLong("event_id");
		
		EventLocation location = getArguments().getParcelable("location");
		
		textArtists = (TextView)rootView.findViewById(R.id.textArtists);
		textNote = (TextView)rootView.findViewById(R.id.textNote);
		textPhone = (TextView)rootView.findViewById(R.id.textPhone);
		textWebSite = (TextView)rootView.findViewById(R.id.textWebSite);
		textVisitTimes = (TextView)rootView.findViewById(R.id.textVisitTimes);
		
		textArtistsTitle = (TextView)rootView.findViewById(R.id.textArtistsTitle);
		textNoteTitle = (TextView)rootView.findViewById(R.id.textNoteTitle);
		textPhoneTitle = (TextView)rootView.findViewById(R.id.textPhoneTitle);
		textWebSiteTitle = (TextView)rootView.findViewById(R.id.textWebSiteTitle);
		textVisitTimesTitle = (TextView)rootView.findViewById(R.id.textVisitTimesTitle);
				
		peykArtDatabase = PeykArtDatabase.getInstance(getActivity());
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		
		// An empty map means nothing is stored for this event yet, which starts the network fetch.
		HashMap<String, String> extraInfo = peykArtDatabase.getEventExtraInfoById(eventId);
		
		if(!extraInfo.isEmpty()){
			// Null and "" are handled alike: both hide the value view and its title.
			if(extraInfo.get("artists") != null && !extraInfo.get("artists").equals(""))
			{
				textArtists.setText(extraInfo.get("artists"));
				// Justify width is the screen width minus 55dp in pixels; for example, a 1080px
				// screen at density 3 gives 1080 - 165 = 915px.
				TextViewJustify.justifyText(textArtists, metrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
			}
			else{
				textArtists.setVisibility(View.GONE);   
				textArtistsTitle.setVisibility(View.GONE);   
			}
			
			if(extraInfo.get("visittimes") != null && !extraInfo.get("visittimes").equals("")){
				textVisitTimes.setText(extraInfo.get("visittimes") + "\n");
			}
			else{
				textVisitTimes.setVisibility(View.GONE);
				textVisitTimesTitle.setVisibility(View.GONE);   
			}				
			
			if(extraInfo.get("note") != null && !extraInfo.get("note").equals("")){
				textNote.setText(extraInfo.get("note"));
				TextViewJustify.justifyText(textNote, metrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
			}
			else{
				textNote.setVisibility(View.GONE);   
				textNoteTitle.setVisibility(View.GONE);   
			}
		}
		else{
			// The views keep their layout defaults until onPostExecute fills them.
			FetchDetailsTask fetchDetailsTask = new FetchDetailsTask();
			fetchDetailsTask.execute();
		}
		
		// Phone and website come from the location, so they show whether or not extras were
		// fetched.
		if(location.getPhone() != null && !location.getPhone().equals("")){
			textPhone.setText(location.getPhone() + "\n");
			textPhone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
			        // The number is read back from the view and trimmed, which drops the "\n"
			        // appended above before the tel: URI is built.
			        callIntent.setData(Uri.parse("tel:" + textPhone.getText().toString().trim()));
			        startActivity(callIntent);
				}
			});
		}
		else{
			textPhone.setVisibility(View.GONE);   
			textPhoneTitle.setVisibility(View.GONE); 
		}
		
		if(location.getWebsite() != null && !location.getWebsite().equals("")){
			textWebSite.setText(location.getWebsite() + "\n");
		}
		else{
			textWebSite.setVisibility(View.GONE);   
			textWebSiteTitle.setVisibility(View.GONE);   
		}
		
		return rootView;
	}
	
	private class FetchDetailsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = true; 
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A detached fragment returns the error result without touching the network.
			if(getActivity() == null)
				return true;
			boolean errorFound = false;
			
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.beltanor.peykart", getActivity().MODE_PRIVATE);

			JSONObject jsonObject = new JSONObject();
			try {
				// Missing preferences give null values; JSONObject.put with null removes that key
				// from the request.
				jsonObject.put("email", sharedPreferences.getString("user email", null));
				jsonObject.put("password", sharedPreferences.getString("user password", null));
				jsonObject.put("event_id", eventId);
			} catch (JSONException e1) {
				errorFound = true;
				e1.printStackTrace();
			}
			
			// Each stage records an error but carries on, so a failed request leaves
			// jsonEventDetails null and the next parse throws inside its own catch.
			String jsonEventDetails = null;
			try {
				jsonEventDetails = NetworkUtils.talkToServer(jsonObject.toString(), getResources().getString(R.string.server_address) + "events/category_detail");
			} catch (IOException e) {
				errorFound = true;
				e.printStackTrace();
			}
			
			JSONObject eventDetailsObject = null;
			try {
				eventDetailsObject = new JSONObject(jsonEventDetails);
			} catch (Exception e) {
				errorFound = true;
				e.printStackTrace();
			}			
			
			try {
				// getString throws if any of the three keys is missing, so the row is inserted
				// only when all are present.
				String artists = eventDetailsObject.getString("artists");
				String note = eventDetailsObject.getString("note");
				String visitTimes = eventDetailsObject .getString("visit_times");
				
				// The server's "visit_times" is stored and later read back under "visittimes".
				peykArtDatabase.insertPhotographyData(eventId, artists, visitTimes, note);
			} catch (Exception e) {
				errorFound = true;
				e.printStackTrace();
			}		
			
			Log.d("json event details", String.valueOf(jsonEventDetails));
			
			// True if any stage failed.
			return errorFound;
		}

		@Override
		protected void onPostExecute(Boolean errorFound) {
			super.onPostExecute(errorFound);
			// If the fragment is detached, skip the view updates and the flag reset.
			if(getActivity() == null)
				return;
			
			if(errorFound == true){
			}
			else{
				// Values are re-read from the database, not taken from the parsed reply.
				HashMap<String, String> extraInfo = peykArtDatabase.getEventExtraInfoById(eventId);
				
				textArtists.setText(extraInfo.get("artists"));    	
				textVisitTimes.setText(extraInfo.get("visittimes"));
				textNote.setText(extraInfo.get("note"));   
				
				DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
				// Here the width is 88% of the screen, for example 1080 * 0.88 = 950px.
				TextViewJustify.justifyText(textNote, (int) (metrics.widthPixels * 0.88));
				textPhone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
				        callIntent.setData(Uri.parse("tel:" + textPhone.getText().toString().trim()));
				        startActivity(callIntent);
					}
				});
			}
				
			((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning= false;
			
		}
	}
}
