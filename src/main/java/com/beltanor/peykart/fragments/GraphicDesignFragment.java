/*
 * Shows a graphic-design event's artists, visit times and note, along with its location's phone
 * and website. Details already in PeykArtDatabase are displayed directly. If none are stored,
 * FetchGraphicDesignDetailsTask requests them from the server's category_detail endpoint using the
 * saved email and password. The task then stores the reply with insertGraphicDesignData and
 * refreshes the views from the database on the UI thread. While the task runs, it keeps
 * EventDetailsActivity's fetchDetailsTaskRunning flag raised.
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

public class GraphicDesignFragment extends Fragment{

	PeykArtDatabase peykArtDatabase;
	/**
	 * Holds a boxed Long, filled from getLong by autoboxing, so it is never null after
	 * onCreateView.
	 */
	Long eventId;

	TextView textArtists;
	TextView textNote;
	TextView textPhone;
	TextView textWebSite;
	TextView textVisitTimes;
	
	/**
	 * Title views are hidden together with their value views whenever the value is null or empty.
	 */
	TextView textArtistsTitle;
	TextView textNoteTitle;
	TextView textPhoneTitle;
	TextView textWebSiteTitle;
	TextView textVisitTimesTitle;


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_graphic_design,container, false);
		
		// Both arguments are required, and the location is used below without a null check.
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
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		
		// A non-empty map means the details were fetched and stored on an earlier visit.
		HashMap<String, String> graphicDesignEventInfo = peykArtDatabase.getEventExtraInfoById(eventId);
		if(!graphicDesignEventInfo.isEmpty()){ // already have event details
			
			if(graphicDesignEventInfo.get("artists")!=null && !graphicDesignEventInfo.get("artists").equals("")){
				textArtists.setText(graphicDesignEventInfo.get("artists"));
				// The target width is the screen width in pixels minus 55 dp.
				TextViewJustify.justifyText(textArtists, displayMetrics.widthPixels-UIUtils.dpToPx(getActivity(), 55));
			}else{
				textArtists.setVisibility(View.GONE);
				textArtistsTitle.setVisibility(View.GONE);
			}
			
			if(graphicDesignEventInfo.get("visittimes")!=null && !graphicDesignEventInfo.get("visittimes").equals("")){
				textVisitTimes.setText(graphicDesignEventInfo.get("visittimes")+"\n");
			}else{
				textVisitTimes.setVisibility(View.GONE);
				textVisitTimesTitle.setVisibility(View.GONE);
			}
			
			if(graphicDesignEventInfo.get("note")!=null && !graphicDesignEventInfo.get("note").equals("")){
				textNote.setText(graphicDesignEventInfo.get("note"));
				TextViewJustify.justifyText(textNote, displayMetrics.widthPixels-UIUtils.dpToPx(getActivity(), 55));
			}else{
				textNote.setVisibility(View.GONE);
				textNoteTitle.setVisibility(View.GONE);
			}
		}
		else{ // must load event details
			// Only a cache miss reaches the network; the phone and website handling below runs on
			// either branch.
			FetchGraphicDesignDetailsTask fetchGraphicDesignDetailsTask = new FetchGraphicDesignDetailsTask();
			fetchGraphicDesignDetailsTask.execute();
		}
		
		
		// Null and empty phone strings are treated alike, and both hide the phone row and its
		// title.
		if(location.getPhone()!=null && !location.getPhone().equals("")){
			
			textPhone.setText(location.getPhone()+"\n");
			
			
			textPhone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// Trimming removes the "\n" appended above before the number becomes a tel:
					// URI.
					callIntent.setData(Uri.parse("tel:"+textPhone.getText().toString().trim()));
					startActivity(callIntent);
				}
			});
			
		}else{
			
			textPhone.setVisibility(View.GONE);
			textPhoneTitle.setVisibility(View.GONE);
		}
		
		
		if(location.getWebsite()!=null && !location.getWebsite().equals("")){
			
			textWebSite.setText(location.getWebsite()+"\n");
		}else{
			
			textWebSite.setVisibility(View.GONE);
			textWebSiteTitle.setVisibility(View.GONE);
		}
		
			return rootView;
	}
	
	
	/**
	 * Fetches, stores and displays the details on a cache miss.
	 */
	private class FetchGraphicDesignDetailsTask extends AsyncTask<Void,Void,Boolean>{

		/**
		 * Marks the activity as busy; onPostExecute clears the flag unless the fragment has
		 * detached by then.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			((EventDetailsActivity)getActivity()).fetchDetailsTaskRunning = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Without an activity there are no preferences or resources to use, so the task
			// returns false at once.
			if(getActivity() == null)
				return false;
			// Cleared by any failed stage, while the stages after it still run and fail in turn.
			boolean success = true;
			SharedPreferences sharedPreference = getActivity().getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);
			JSONObject jsonObject = new JSONObject();
			
			try {
				jsonObject.put("email", sharedPreference.getString("user email", null));
				jsonObject.put("password", sharedPreference.getString("user password", null));
				// Because eventId is a Long, this selects put(String, Object), and the id is
				// serialized as a JSON number.
				jsonObject.put("event_id",eventId);
				
				
			} catch (JSONException e2) {
				success = false;
				e2.printStackTrace();
			}
			
			// Remains null if talkToServer throws, and the parse below then fails as well.
			String jsonEventDetails=null;
			try {
				jsonEventDetails = NetworkUtils.talkToServer(jsonObject.toString(), getResources().getString(R.string.server_address)+"events/category_detail");
			} catch (IOException e1) {
				success = false;
				e1.printStackTrace();
			}
			
			JSONObject retJsonObject = null;
			try {
				retJsonObject = new JSONObject(jsonEventDetails);
			} catch (Exception e1) {
				success = false;
				e1.printStackTrace();
			}
			

			// Each field is required; a missing key throws before insertGraphicDesignData, so
			// partial data is never stored.
			try{
				
				//get the details
				String artists = retJsonObject.getString("artists");
				String note = retJsonObject.getString("note");
				String visitTimes = retJsonObject.getString("visit_times");
				
				
				peykArtDatabase.insertGraphicDesignData(eventId, artists, visitTimes, note);
				
			} catch (Exception e1) {
				success = false;
				e1.printStackTrace();
			}
			
			
			// Logs the raw reply, or "null" when the request failed.
			Log.d("json event details", String.valueOf(jsonEventDetails));
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Skips the view updates and the flag reset when the fragment is no longer attached.
			if(getActivity() == null)
				return;
			if(result){
			
				
				// Reads from the database, not from the parsed reply, so the views show exactly
				// what was stored.
				HashMap<String, String> graphicDesignEventInfo = peykArtDatabase.getEventExtraInfoById(eventId);
				
				textArtists.setText(graphicDesignEventInfo.get("artists"));
				textNote.setText(graphicDesignEventInfo.get("note"));
				textVisitTimes.setText(graphicDesignEventInfo.get("visittimes"));
				
				DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();

				// The width here is 88% of the screen, truncated: a 720 px screen gives 633 px.
				TextViewJustify.justifyText(textNote, (int)(displayMetrics.widthPixels*0.88));
				
				// Replaces any earlier listener; the number is read from textPhone at the moment
				// of the tap.
				textPhone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+textPhone.getText().toString().trim()));
						startActivity(callIntent);
					}
				});
				
			}
			
			((EventDetailsActivity)getActivity()).fetchDetailsTaskRunning = false;
		}
		
		
	}
	
}
