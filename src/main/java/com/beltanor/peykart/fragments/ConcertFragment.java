/*
 * Shows a concert event's extra details and lets the user download and play its trailer.
 * onCreateView reads the event id and location from the fragment arguments and fills each text row
 * from the local database, hiding a row and its title when the value is null or empty. When the
 * database has nothing for the event, FetchDetailsTask fetches the details from the server, stores
 * them, and refills the views. The trailer controls are set from whether DownloadService is
 * already fetching this trailer, whether a downloaded file is on disk, and whether a trailer url
 * exists. Progress arrives as "FILTER" broadcasts on downloadReceiver, which is registered when a
 * download starts or is found running and unregistered in onPause, while the static
 * DownloadService.stop flag carries cancellation.
 */
package com.beltanor.peykart.fragments;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.TextViewJustify;
import com.beltanor.peykart.UIUtils;
import com.beltanor.peykart.activities.EventDetailsActivity;
import com.beltanor.peykart.activities.VideoPlayerActivity;
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.network.NetworkUtils;
import com.beltanor.peykart.services.DownloadService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConcertFragment extends Fragment {
	

	BroadcastReceiver receiver;

	EventLocation location ;
	PeykArtDatabase peykArtDatabase;
	boolean trailerExists,trailerInsertedInDB;
	public static int trailerDownloadProgress;
	long eventId; //this is the id of the event
	String trailerUrl; //this is the remote url of the trailer
	/**
	 * Filled only from the database, either at setup or when a broadcast reports 100, and handed
	 * to VideoPlayerActivity by the play button.
	 */
	String trailerLocalPath; //this is the trailer local path if it exits
	
	/**
	 * The three trailer buttons and the bar are always switched together in each branch below, so
	 * the play, download and cancel states never mix.
	 */
	ProgressBar progressBarDownload;
	ImageView buttonPlayTrailer;
	ImageView buttonDownloadTrailer;
	ImageView buttonCancelDownloadTrailer;
	
	/**
	 * Turns the "progress" extra of each broadcast into UI state: -1 means a failed download, 100
	 * means finished, and any other value only moves the bar.
	 */
	BroadcastReceiver downloadReceiver;
	/**
	 * Guards the unregister in onPause, because unregisterReceiver throws IllegalArgumentException
	 * for a receiver that is not registered.
	 */
	boolean downloadReceiverRegistered;
	
	TextView textNote ;
	TextView textPrice;
	TextView textReserveWebsite;
	TextView textReservePhone;
	TextView textPhone ;
	TextView textWebSite ;
	TextView textArtists;
	
	TextView textArtistsTitle;
	TextView textReservePhoneTitle;
	TextView textReserveWebsiteTitle;
	TextView textPriceTitle;
	TextView textNoteTitle;
	TextView textPhoneTitle;
	TextView textWebSiteTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_concert, container, false);
		
		peykArtDatabase = PeykArtDatabase.getInstance(getActivity());
		// The arguments must carry a long "event_id" and a parcelable "location"; without
		// arguments getArguments returns null and setup fails here.
		eventId = getArguments().getLong("event_id");
		location = getArguments().getParcelable("location");
		
		progressBarDownload = (ProgressBar) rootView.findViewById(R.id.progressBarDownload);
		buttonPlayTrailer = (ImageView) rootView.findViewById(R.id.buttonPlayTrailer);
		buttonCancelDownloadTrailer = (ImageView) rootView.findViewById(R.id.buttonCancelDownload);
		buttonDownloadTrailer = (ImageView) rootView.findViewById(R.id.buttonDownloadTrailer);
		textArtists = (TextView) rootView.findViewById(R.id.textArtists);
		textReservePhone = (TextView) rootView.findViewById(R.id.textReservePhone);
		textReserveWebsite = (TextView) rootView.findViewById(R.id.textReserveWebSite);
		textPrice = (TextView) rootView.findViewById(R.id.textPrice);
		textNote = (TextView) rootView.findViewById(R.id.textNote);
		textPhone = (TextView) rootView.findViewById(R.id.textPhone);
		textWebSite = (TextView) rootView.findViewById(R.id.textWebSite);
		textArtistsTitle = (TextView) rootView.findViewById(R.id.textArtistsTitle);
		textReservePhoneTitle=  (TextView) rootView.findViewById(R.id.textReservePhoneTitle);
		textReserveWebsiteTitle=  (TextView) rootView.findViewById(R.id.textReserveWebSiteTitle);
		textPriceTitle =  (TextView) rootView.findViewById(R.id.textPriceTitle);
		textNoteTitle =  (TextView) rootView.findViewById(R.id.textNoteTitle);
		textPhoneTitle =  (TextView) rootView.findViewById(R.id.textPhoneTitle);
		textWebSiteTitle =  (TextView) rootView.findViewById(R.id.textWebSiteTitle);
		
		// All trailer controls start hidden. INVISIBLE keeps the bar's space in the layout, while
		// GONE removes the buttons' space.
		buttonPlayTrailer.setVisibility(View.GONE);
		buttonDownloadTrailer.setVisibility(View.GONE);
		buttonCancelDownloadTrailer.setVisibility(View.GONE);
		progressBarDownload.setVisibility(View.INVISIBLE);
		
		downloadReceiver = new BroadcastReceiver() {    
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// A broadcast without the extra reads as 0, so it only resets the bar's position.
				int progress = intent.getIntExtra("progress", 0);
				if (progress != -1){ //-1 signals a download error
					// The first real progress value replaces the spinner that was set when the
					// download began.
					if(progressBarDownload.isIndeterminate()) {
						progressBarDownload.setIndeterminate(false);
					}
					progressBarDownload.setProgress(progress);
					
					if(progress == 100){
						// The play button opens whatever path the database holds at this moment,
						// so the path must be stored there before 100 is broadcast.
						trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
						
						buttonPlayTrailer.setVisibility(View.VISIBLE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
				}
				else{ //here we received communication error
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.VISIBLE);
					buttonCancelDownloadTrailer.setVisibility(View.GONE);
					progressBarDownload.setVisibility(View.INVISIBLE);
					progressBarDownload.setProgress(0);
					
					// Raises the shared stop flag so the running download is told to end after the
					// error.
					DownloadService.stop = true;
					
					AnnounceDialog dialog = new AnnounceDialog(getActivity(), getResources().getString(R.string.connection_problem_msg_persian), null, false);
					dialog.show();
				}
			}
		};
		// Starts a download: shows only cancel and a spinner, clears the stop flag, starts the
		// service, then listens for progress.
		buttonDownloadTrailer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				buttonPlayTrailer.setVisibility(View.GONE);
				buttonDownloadTrailer.setVisibility(View.GONE);
				buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
				progressBarDownload.setVisibility(View.VISIBLE);
				progressBarDownload.setIndeterminate(true);
				
				//start downloading
				
				DownloadService.stop = false;
				
				Intent i = new Intent(getActivity() , DownloadService.class);
				i.putExtra("url", trailerUrl);
				i.putExtra("eventid", eventId);
				getActivity().startService(i);
				
				// Registered on every click; the flag lets onPause undo it once.
				IntentFilter intentFilter = new IntentFilter("FILTER");
				getActivity().registerReceiver(downloadReceiver, intentFilter);
				downloadReceiverRegistered = true;
				
			}
		});
		// Cancel puts the download button back and raises the stop flag; the receiver stays
		// registered until onPause.
		buttonCancelDownloadTrailer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonPlayTrailer.setVisibility(View.GONE);
				buttonDownloadTrailer.setVisibility(View.VISIBLE);
				buttonCancelDownloadTrailer.setVisibility(View.GONE);
				progressBarDownload.setVisibility(View.INVISIBLE);
				progressBarDownload.setProgress(0);
				
				DownloadService.stop = true;
			}
		});
		
		buttonPlayTrailer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getActivity() , VideoPlayerActivity.class);
				i.putExtra("path", trailerLocalPath);
				startActivity(i);
			}
		});
		
		
		
		
		// Used for justification width: screen width minus 55 dp. For example, if 55 dp converts
		// to 165 px on a 1080 px wide screen, text is justified to 915 px.
		DisplayMetrics metrics =getActivity().getResources().getDisplayMetrics();
		
		HashMap<String, String> eventDetails = peykArtDatabase.getEventExtraInfoById(eventId);
		// An empty map means nothing is stored for this event; that case goes to the server fetch
		// below.
		if(!eventDetails.isEmpty() ){//this means we have the data
			if (eventDetails.get("artists") != null && !eventDetails.get("artists").equals("")){
				textArtists.setText(eventDetails.get("artists"));
				TextViewJustify.justifyText(textArtists, metrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
			}
			else{
				textArtists.setVisibility(View.GONE);
				textArtistsTitle.setVisibility(View.GONE);
			}
			
			if (eventDetails.get("reservephone") != null && !eventDetails.get("reservephone").equals("")){
				// The appended newline leaves a blank line under the value.
				textReservePhone.setText(eventDetails.get("reservephone")+"\n");
			}
			else{
				textReservePhone.setVisibility(View.GONE);
				textReservePhoneTitle.setVisibility(View.GONE);
			}
			
			if (eventDetails.get("reservewebsite") != null && !eventDetails.get("reservewebsite").equals("")){
				textReserveWebsite.setText(eventDetails.get("reservewebsite")+"\n");
			}
			else{
				textReserveWebsite.setVisibility(View.GONE);
				textReserveWebsiteTitle.setVisibility(View.GONE);
			}
			
			if (eventDetails.get("price") != null && !eventDetails.get("price").equals("")){
				// Appends the rial currency word after the stored price.
				textPrice.setText(eventDetails.get("price")+" ریال"+"\n");
			}
			else{
				textPrice.setVisibility(View.GONE);
				textPriceTitle.setVisibility(View.GONE);
			}
			
			if (eventDetails.get("note") != null && !eventDetails.get("note").equals("")){
				textNote.setText(eventDetails.get("note"));
				TextViewJustify.justifyText(textNote, metrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
			}
			else{
				textNote.setVisibility(View.GONE);
				textNoteTitle.setVisibility(View.GONE);
			}
			
			trailerUrl = eventDetails.get("trailerurl");
			
			//before going and setting this we have to check if there is already our service which is downloading
			
			if (isMyServiceRunning(DownloadService.class)){
				// urlToDownload is a static field of the service, compared ignoring case.
				if (DownloadService.urlToDownload.equalsIgnoreCase(trailerUrl)){ //this trailer is being downloaded right now
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.GONE);
					buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
					progressBarDownload.setVisibility(View.VISIBLE);
					progressBarDownload.setIndeterminate(true);
					
					IntentFilter intentFilter = new IntentFilter("FILTER");
					// Re-registering resumes progress updates for a download that began earlier;
					// the bar stays a spinner until the next broadcast arrives.
					getActivity().registerReceiver(downloadReceiver, intentFilter);
					downloadReceiverRegistered = true;
				}
			}else{
				if (trailerUrl != null && !trailerUrl.equals("")){ //this means we have the url
					// A database record alone is not enough; the file itself is checked next,
					// since it may have been removed.
					if (peykArtDatabase.hasDownloadedTrailer(eventId)) {//it means we have the path for the video when it is downloaded
						trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
						
						File trailer = new File(trailerLocalPath);
						if( trailer.exists()){//the video is downloaded and it is in the downloaded directory
							buttonPlayTrailer.setVisibility(View.VISIBLE);
							buttonDownloadTrailer.setVisibility(View.GONE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						}else
						{//the video is downloaded but it is not in the downloaded directory any more and maybe the user has deleted that
							buttonPlayTrailer.setVisibility(View.GONE);
							buttonDownloadTrailer.setVisibility(View.VISIBLE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						}
					}
					else{//the trailer has not been downloaded yet
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.VISIBLE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
					
				}else{ //this means we don't have the trailer url
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.GONE);
					buttonCancelDownloadTrailer.setVisibility(View.GONE);
					progressBarDownload.setVisibility(View.INVISIBLE);
				}
			}
			
			
			
			
		}//this means no data is stored locally so we get it from server
		else{
			// Fills the views later in onPostExecute once the server reply is stored.
			FetchDetailsTask fetchDetailsTask = new FetchDetailsTask();
			fetchDetailsTask.execute();
		}
		
		if (location.getPhone() != null && !location.getPhone().equals("")){
			textPhone.setText(location.getPhone()+"\n");
			textPhone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ACTION_CALL places the call directly and needs the CALL_PHONE permission.
					// The number is taken from the shown text, trimmed so the appended newline is
					// dropped.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + textPhone.getText().toString().trim()));
					startActivity(callIntent);
				}
			});
		}else{
			textPhone.setVisibility(View.GONE);
			textPhoneTitle.setVisibility(View.GONE);
		}
		
		if (location.getWebsite() != null && !location.getWebsite().equals("")){
			textWebSite.setText(location.getWebsite()+"\n");
		}else{
			textWebSite.setVisibility(View.GONE);
			textWebSiteTitle.setVisibility(View.GONE);
		}
		
		return rootView;
	}
	
	/**
	 * Returns true only when the request, the parse and the database insert all succeed.
	 */
	private class FetchDetailsTask extends AsyncTask<Void,Void,Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			((EventDetailsActivity)getActivity()).fetchDetailsTaskRunning = true;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if (getActivity() == null) //the screen was left before the fetch started
				return false;
			Boolean res= true;
			JSONObject jsonObject;
			
			// Missing preferences give null, and JSONObject.put with a null value leaves that key
			// out of the request.
			SharedPreferences prefs = getActivity().getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);
			jsonObject = new JSONObject();
			try {
				jsonObject.put("email", prefs.getString("user email", null));
				jsonObject.put("password", prefs.getString("user password", null));
				jsonObject.put("event_id", eventId);
			} catch (JSONException e1) {
				res= false;
				e1.printStackTrace();
			}
			
			String jsonEventDetails = null;
			try {
				// Posts the JSON to the configured server address plus "events/category_detail";
				// on IOException it returns false at once because there is no reply to parse.
				jsonEventDetails = NetworkUtils.talkToServer(jsonObject.toString(), getResources().getString(R.string.server_address)+"events/category_detail");
			} catch (IOException e) {
				res= false;
				e.printStackTrace();
				return res; //there is no answer to parse
			}
			
			JSONObject eventObj = null;
			try {
				eventObj = new JSONObject(jsonEventDetails);
			} catch (JSONException e) {
				res= false;
				e.printStackTrace();
			}
			
			
			try {
				// getString throws when a key is absent, so all six keys must be present; one
				// missing key skips the insert and makes the result false.
				String artists = eventObj.getString("artists");
				String trailerUrl = eventObj.getString("trailer_url");
				String note = eventObj.getString("note");
				String website = eventObj.getString("website");
				String phone = eventObj.getString("phone");
				String price = eventObj.getString("price");
				
				// The argument order here is artists, website, phone, price, trailer url, note,
				// which differs from the order the values are read.
				peykArtDatabase.insertConcertData(eventId,artists,website,phone,price,trailerUrl,note);
				
			} catch (Exception e) {
				res= false;
				e.printStackTrace();
			}
			
			// Logs the raw server reply.
			Log.d("json event details", jsonEventDetails);
			
			return res;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (getActivity() == null) //the screen was left meanwhile
				return;
			
			if (result) {//this means that we got the data and saved in data base
				// Reads the values back from the database rather than using the parsed ones, so
				// the views show exactly what was stored.
				HashMap<String, String> eventDetails = peykArtDatabase.getEventExtraInfoById(eventId);
				
				textArtists.setText(eventDetails.get("artists"));
				textReservePhone.setText(eventDetails.get("reservephone"));
				textReserveWebsite.setText(eventDetails.get("reservewebsite"));
				textPrice.setText(eventDetails.get("price"));
				textNote.setText(eventDetails.get("note"));
				
				trailerUrl = eventDetails.get("trailerurl");
				
				
				DisplayMetrics metrics =getActivity().getResources().getDisplayMetrics();
				
				// The width here is 88% of the screen: on a 1080 px screen, 1080 × 0.88 = 950.4,
				// cast to 950 px.
				TextViewJustify.justifyText(textNote, (int) (metrics.widthPixels * 0.88));
				
				textPhone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						// Unlike the listener in onCreateView, this one uses the phone text
						// untrimmed.
						callIntent.setData(Uri.parse("tel:" + textPhone.getText()));
						startActivity(callIntent);
					}
				});
				
				// The same trailer state selection as in onCreateView, now run with the freshly
				// stored trailer url.
				if (isMyServiceRunning(DownloadService.class)){
					if (DownloadService.urlToDownload.equalsIgnoreCase(trailerUrl)){ //this trailer is being downloaded right now
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
						progressBarDownload.setVisibility(View.VISIBLE);
						progressBarDownload.setIndeterminate(true);
						
						IntentFilter intentFilter = new IntentFilter("FILTER");
						getActivity().registerReceiver(downloadReceiver, intentFilter);
						downloadReceiverRegistered = true;
					}
				}else{
					if (trailerUrl != null & !trailerUrl.equals("")){ //this means we have the url
						if (peykArtDatabase.hasDownloadedTrailer(eventId)) {//it means we have the path for the video when it is downloaded
							trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
							
							File trailer = new File(trailerLocalPath);
							if( trailer.exists()){//the video is downloaded and it is in the downloaded directory
								buttonPlayTrailer.setVisibility(View.VISIBLE);
								buttonDownloadTrailer.setVisibility(View.GONE);
								buttonCancelDownloadTrailer.setVisibility(View.GONE);
								progressBarDownload.setVisibility(View.INVISIBLE);
							}else
							{//the video is downloaded but it is not in the downloaded directory any more and maybe the user has deleted that
								buttonPlayTrailer.setVisibility(View.GONE);
								buttonDownloadTrailer.setVisibility(View.VISIBLE);
								buttonCancelDownloadTrailer.setVisibility(View.GONE);
								progressBarDownload.setVisibility(View.INVISIBLE);
							}
						}
						else{//the trailer has not been downloaded yet
							buttonPlayTrailer.setVisibility(View.GONE);
							buttonDownloadTrailer.setVisibility(View.VISIBLE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						}
						
					}else{ //this means we don't have the trailer url
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
				}
				
			}
			
			((EventDetailsActivity)getActivity()).fetchDetailsTaskRunning = false;
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// The flag is reset so a later onPause does not unregister the receiver a second time.
		if (downloadReceiverRegistered){
				getActivity().unregisterReceiver(downloadReceiver);
				downloadReceiverRegistered = false;
		}
	}
	
	/**
	 * Compares the given class name with each running service's class name. Passing
	 * Integer.MAX_VALUE asks for every entry, and since API 26 the list only contains the caller's
	 * own services, which still includes DownloadService.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
