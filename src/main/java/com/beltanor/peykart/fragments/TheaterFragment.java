/*
 * Shows the theater-specific details of one event and manages downloading and playing its trailer.
 * The event id and an EventLocation come from the fragment arguments. Extra info is read from
 * PeykArtDatabase; when none is cached, FetchTheaterDetailsTask posts to the server, stores the
 * reply in the database and rereads it to fill the views. The trailer controls switch between
 * hidden, download, in-progress and play states. The choice depends on whether DownloadService is
 * running for this trailer URL and whether a downloaded file exists. Progress arrives as "FILTER"
 * broadcasts to downloadReceiver, which onPause unregisters, and cancel or failure set the static
 * DownloadService.stop flag.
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
import java.util.HashMap;

import org.json.JSONObject;

public class TheaterFragment extends Fragment {

	/**
	 * Value views, each paired with a title view below; when a value is null or empty, both the
	 * value and its title are hidden together.
	 */
	TextView textArtists;
	TextView textDirectorName;
	TextView textNote;
	TextView textPhone;
	TextView textWebSite;
	TextView textReservePhone;
	TextView textReserveWebsite;
	TextView textTicketPrice;

	TextView textArtistsTitle;
	TextView textDirectorNameTitle;
	TextView textNoteTitle;
	TextView textPhoneTitle;
	TextView textWebSiteTitle;
	TextView textReservePhoneTitle;
	TextView textReserveWebsiteTitle;
	TextView textTicketPriceTitle;

	/**
	 * The states set in this class show at most one of play, download and cancel at a time, with
	 * the progress bar visible only beside cancel.
	 */
	ImageView buttonPlayTrailer;
	ImageView buttonDownloadTrailer;
	ImageView buttonCancelDownloadTrailer;
	ProgressBar progressBarDownload;
	BroadcastReceiver downloadReceiver;
	/**
	 * True only between a registerReceiver call here and the next onPause, so onPause unregisters
	 * at most once; unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	boolean downloadReceiverRegistered;

	long eventId;
	EventLocation location;
	PeykArtDatabase peykArtDatabase;
	/**
	 * Comes from the "trailerurl" entry of the details map and may be null; trailerLocalPath stays
	 * null until the database reports a downloaded file.
	 */
	String trailerUrl;
	String trailerLocalPath;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_theater, container,false);

		// The arguments must hold a long "event_id" and a parcelable "location"; location is
		// dereferenced unconditionally further down.
		eventId = getArguments().getLong("event_id");
		location = getArguments().getParcelable("location");
		peykArtDatabase = PeykArtDatabase.getInstance(getActivity());

		textArtists = (TextView) rootView.findViewById(R.id.textArtists);
		textDirectorName = (TextView) rootView.findViewById(R.id.textDirectorName);
		textNote = (TextView) rootView.findViewById(R.id.textNote);
		textPhone = (TextView) rootView.findViewById(R.id.textPhone);
		textWebSite = (TextView) rootView.findViewById(R.id.textWebSite);
		textReservePhone = (TextView) rootView.findViewById(R.id.textReservePhone);
		textReserveWebsite = (TextView) rootView.findViewById(R.id.textReserveWebSite);
		textTicketPrice = (TextView) rootView.findViewById(R.id.textTicketPrice);

		textArtistsTitle = (TextView) rootView.findViewById(R.id.textArtistsTitle);
		textDirectorNameTitle = (TextView) rootView.findViewById(R.id.textDirectorNameTitle);
		textNoteTitle = (TextView) rootView.findViewById(R.id.textNoteTitle);
		textPhoneTitle = (TextView) rootView.findViewById(R.id.textPhoneTitle);
		textWebSiteTitle = (TextView) rootView.findViewById(R.id.textWebSiteTitle);
		textReservePhoneTitle = (TextView) rootView.findViewById(R.id.textReservePhoneTitle);
		textReserveWebsiteTitle = (TextView) rootView.findViewById(R.id.textTheaterReserveWebsiteTitle);
		textTicketPriceTitle = (TextView) rootView.findViewById(R.id.textTicketPriceTitle);

		buttonPlayTrailer = (ImageView)rootView.findViewById(R.id.buttonPlayTrailer);
		buttonCancelDownloadTrailer = (ImageView)rootView.findViewById(R.id.buttonCancelDownload);
		buttonDownloadTrailer = (ImageView)rootView.findViewById(R.id.buttonDownloadTrailer);
		progressBarDownload = (ProgressBar)rootView.findViewById(R.id.progressBarDownload);

		// INVISIBLE keeps the progress bar's layout space, whereas GONE removes the buttons from
		// layout entirely.
		buttonPlayTrailer.setVisibility(View.GONE);
		buttonDownloadTrailer.setVisibility(View.GONE);
		buttonCancelDownloadTrailer.setVisibility(View.GONE);
		progressBarDownload.setVisibility(View.INVISIBLE);

		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as 0; values up to 100 are drawn as progress, 100 also
				// marks completion and -1 marks failure.
				int progress = intent.getIntExtra("progress", 0);
				// a progress of -1 signals a failed download
				if(progress != -1)
				{
					// The download click leaves the bar spinning indeterminately, and the first
					// broadcast switches it to a determinate bar.
					if(progressBarDownload.isIndeterminate())
					{
						progressBarDownload.setIndeterminate(false);
					}
					progressBarDownload.setProgress(progress);
					if(progress == 100)
					{
						// The finished file's path is reread from the database for this event
						// rather than built here, so the play button uses the stored path.
						trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
						buttonPlayTrailer.setVisibility(View.VISIBLE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.VISIBLE);
					buttonCancelDownloadTrailer.setVisibility(View.GONE);
					progressBarDownload.setVisibility(View.INVISIBLE);
					progressBarDownload.setProgress(0);
					// Failure resets to the download state and sets the same static stop flag that
					// the cancel button sets and the download click clears.
					DownloadService.stop = true;
					
					AnnounceDialog error = new AnnounceDialog(getActivity(), getResources().getString(R.string.connection_problem_msg_persian), null, false);
					error.show();
				}
			}
		};

		buttonPlayTrailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
				// Passes trailerLocalPath as the "path" extra; play is shown only after that field
				// has been loaded from the database.
				i.putExtra("path", trailerLocalPath);
				startActivity(i);
			}
		});

		buttonDownloadTrailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonPlayTrailer.setVisibility(View.GONE);
				buttonDownloadTrailer.setVisibility(View.GONE);
				buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
				progressBarDownload.setVisibility(View.VISIBLE);
				progressBarDownload.setIndeterminate(true);

				// The stop flag is cleared before startService, so an earlier cancel or failure
				// does not carry over to this download.
				DownloadService.stop = false;
				Intent intent = new Intent(getActivity(), DownloadService.class);
				intent.putExtra("url", trailerUrl);
				intent.putExtra("eventid", eventId);
				getActivity().startService(intent);

				IntentFilter filter = new IntentFilter();
				// The receiver listens for the custom action "FILTER", and the flag is set so that
				// onPause knows to unregister it.
				filter.addAction("FILTER");
				getActivity().registerReceiver(downloadReceiver,filter);
				downloadReceiverRegistered = true;
			}
		});

		buttonCancelDownloadTrailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel restores the download state and raises the stop flag, but the receiver
				// stays registered until onPause.
				buttonPlayTrailer.setVisibility(View.GONE);
				buttonDownloadTrailer.setVisibility(View.VISIBLE);
				buttonCancelDownloadTrailer.setVisibility(View.GONE);
				progressBarDownload.setVisibility(View.INVISIBLE);
				progressBarDownload.setProgress(0);
				DownloadService.stop = true;
			}
		});

		// An empty map means nothing is cached for this event, so the else branch fetches from the
		// server instead.
		HashMap<String,String> details = peykArtDatabase.getEventExtraInfoById(eventId);
		if(!details.isEmpty())
		{
			// Each optional field uses the same rule: a null or "" value hides both the value view
			// and its title view.
			if(details.get("artists") != null && !details.get("artists").equals(""))
			{
				textArtists.setText(details.get("artists"));
				DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
				// The justify width is the screen width minus the pixel amount UIUtils.dpToPx
				// returns for 55; onPostExecute instead uses 0.88 of the width.
				TextViewJustify.justifyText(textArtists, displayMetrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
			}
			else
			{
				textArtists.setVisibility(View.GONE);
				textArtistsTitle.setVisibility(View.GONE);
			}
			if(details.get("directorname") != null && !details.get("directorname").equals(""))
			{
				// A trailing newline is appended here, as with the phone, website and price
				// values; the dial listeners trim the text before building the tel: URI.
				textDirectorName.setText(details.get("directorname")+"\n");
			}
			else
			{
				textDirectorName.setVisibility(View.GONE);
				textDirectorNameTitle.setVisibility(View.GONE);
			}
			if(details.get("note") != null && !details.get("note").equals(""))
			{
				textNote.setText(details.get("note"));
				DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
				TextViewJustify.justifyText(textNote, displayMetrics.widthPixels - UIUtils.dpToPx(getActivity(), 55));
			}
			else
			{
				textNote.setVisibility(View.GONE);
				textNoteTitle.setVisibility(View.GONE);
			}

			trailerUrl = details.get("trailerurl");

			if(details.get("reservephone") != null && !details.get("reservephone").equals(""))
			{
				textReservePhone.setText(details.get("reservephone")+"\n");
				// ACTION_CALL places the call directly instead of opening the dialer and needs the
				// CALL_PHONE permission; trim drops the appended newline.
				textReservePhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_CALL);
						i.setData(Uri.parse("tel:"+textReservePhone.getText().toString().trim()));
						startActivity(i);
					}
				});
			}
			else
			{
				textReservePhone.setVisibility(View.GONE);
				textReservePhoneTitle.setVisibility(View.GONE);
			}
			if(details.get("reservewebsite") != null && !details.get("reservewebsite").equals(""))
			{
				textReserveWebsite.setText(details.get("reservewebsite")+"\n");
			}
			else
			{
				textReserveWebsite.setVisibility(View.GONE);
				textReserveWebsiteTitle.setVisibility(View.GONE);
			}
			if(details.get("ticketprice") != null && !details.get("ticketprice").equals(""))
			{
				// The price gets a fixed currency word and a newline appended, so the stored value
				// is expected to hold just the amount.
				textTicketPrice.setText(details.get("ticketprice")+" ریال\n");
			}
			else
			{
				textTicketPrice.setVisibility(View.GONE);
				textTicketPriceTitle.setVisibility(View.GONE);
			}

			// When the service is running for another URL, the controls stay hidden as set at the
			// start. When it is not running, the outcome is: no URL means all hidden, a recorded
			// and existing file shows play, and anything else shows download.
			if(isMyServiceRunning(DownloadService.class))
			{
				// urlToDownload is a static field on the service; with a null trailerUrl,
				// equalsIgnoreCase returns false.
				if(DownloadService.urlToDownload.equalsIgnoreCase(trailerUrl))
				{
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.GONE);
					buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
					progressBarDownload.setVisibility(View.VISIBLE);
					// The bar stays indeterminate until the first progress broadcast reaches
					// downloadReceiver.
					progressBarDownload.setIndeterminate(true);

					IntentFilter filter = new IntentFilter();
					filter.addAction("FILTER");
					getActivity().registerReceiver(downloadReceiver,filter);
					downloadReceiverRegistered = true;
				}
			}
			else
			{
				if(trailerUrl != null && !trailerUrl.equals(""))
				{
					if(peykArtDatabase.hasDownloadedTrailer(eventId))
					{
						trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
						// The existence check catches a database record whose file has since been
						// removed; in that case download is offered again.
						File f = new File(trailerLocalPath);
						if(f.exists())
						{
							buttonPlayTrailer.setVisibility(View.VISIBLE);
							buttonDownloadTrailer.setVisibility(View.GONE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						}
						else
						{
							buttonPlayTrailer.setVisibility(View.GONE);
							buttonDownloadTrailer.setVisibility(View.VISIBLE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.VISIBLE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.GONE);
					buttonCancelDownloadTrailer.setVisibility(View.GONE);
					progressBarDownload.setVisibility(View.INVISIBLE);
				}
			}
		}
		else
		{
			// The task runs asynchronously, so until onPostExecute fills them, the views show
			// whatever the layout holds.
			FetchTheaterDetailsTask task = new FetchTheaterDetailsTask();
			task.execute();
		}

		// Location fields come from the parcelable argument and are set whether the details were
		// cached or fetched.
		if(location.getPhone() != null && !location.getPhone().equals(""))
		{
			textPhone.setText(location.getPhone()+"\n");
			textPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_CALL);
					i.setData(Uri.parse("tel:"+textPhone.getText().toString().trim()));
					startActivity(i);
				}
			});
		}
		else
		{
			textPhone.setVisibility(View.GONE);
			textPhoneTitle.setVisibility(View.GONE);
		}
		if(location.getWebsite() != null && !location.getWebsite().equals(""))
		{
			textWebSite.setText(location.getWebsite()+"\n");
		}
		else
		{
			textWebSite.setVisibility(View.GONE);
			textWebSiteTitle.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * Fetches the theater details, stores them and refreshes the views. The casts require the host
	 * activity to be an EventDetailsActivity, whose fetchDetailsTaskRunning flag is raised before
	 * the fetch and lowered after it.
	 */
	private class FetchTheaterDetailsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((EventDetailsActivity)getActivity()).fetchDetailsTaskRunning = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// the screen was left before the fetch started
			if(getActivity() == null)
				return false;
			boolean result = true;
			// Credentials come from the private preferences under "user email" and "user
			// password"; with org.json, putting a null value removes that key from the request.
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.beltanor.peykart",Context.MODE_PRIVATE);
			JSONObject json = new JSONObject();
			try {
				json.put("email", sharedPreferences.getString("user email", null));
				json.put("password", sharedPreferences.getString("user password", null));
				json.put("event_id", eventId);

				// The request goes to server_address plus "events/category_detail". getString
				// throws when a key is absent, so a single missing field makes the whole fetch
				// return false and nothing is stored.
				String response = NetworkUtils.talkToServer(json.toString(),getResources().getString(R.string.server_address)+"events/category_detail");
				JSONObject jsonObj = new JSONObject(response);
				String directorName = jsonObj.getString("director_name");
				String artists = jsonObj.getString("artists");
				String reservePhone = jsonObj.getString("phone");
				String reserveWebSite = jsonObj.getString("website");
				String trailerUrl = jsonObj.getString("trailer_url");
				String ticketPrice = jsonObj.getString("price");
				String note = jsonObj.getString("note");
				String writer = jsonObj.getString("writer");

				// Eight fields are stored for this event, including writer, which this fragment
				// never displays.
				peykArtDatabase.insertTheaterData(eventId, directorName, artists, writer, ticketPrice, reservePhone, reserveWebSite, trailerUrl, note);

			} catch (Exception e) {
				// Any failure, whether network, parsing or database, ends in false, and
				// onPostExecute then leaves the views untouched.
				e.printStackTrace();
				result = false;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// the screen was left meanwhile
			if(getActivity() == null)
				return;
			((EventDetailsActivity)getActivity()).fetchDetailsTaskRunning = false;
			if(result)
			{
				// On success the values are reread from the database rather than taken from the
				// response, so both paths display from the same source.
				HashMap<String,String> details = peykArtDatabase.getEventExtraInfoById(eventId);
				textArtists.setText(details.get("artists"));
				textDirectorName.setText(details.get("directorname"));
				textNote.setText(details.get("note"));
				trailerUrl = details.get("trailerurl");

				DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
				// For example, a 1080-pixel-wide screen gives a justify width of (int)(1080 *
				// 0.88) = 950 pixels.
				TextViewJustify.justifyText(textNote, (int)(displayMetrics.widthPixels * 0.88));
				TextViewJustify.justifyText(textArtists, (int)(displayMetrics.widthPixels * 0.88));

				// These values are set without the trailing newline added in onCreateView, and
				// this listener uses the phone text without trimming it.
				textPhone.setText(location.getPhone());
				textWebSite.setText(location.getWebsite());
				textPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_CALL);
						i.setData(Uri.parse("tel:"+textPhone.getText()));
						startActivity(i);
					}
				});

				textReservePhone.setText(details.get("reservephone"));
				textReserveWebsite.setText(details.get("reservewebsite"));
				textTicketPrice.setText(details.get("ticketprice"));

				// The trailer state is chosen by the same rules as in onCreateView, now using the
				// freshly fetched trailer URL.
				if(isMyServiceRunning(DownloadService.class))
				{
					if(DownloadService.urlToDownload.equalsIgnoreCase(trailerUrl))
					{
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
						progressBarDownload.setVisibility(View.VISIBLE);
						progressBarDownload.setIndeterminate(true);

						IntentFilter filter = new IntentFilter();
						filter.addAction("FILTER");
						getActivity().registerReceiver(downloadReceiver,filter);
						downloadReceiverRegistered = true;
					}
				}
				else
				{
					if(trailerUrl != null && !trailerUrl.equals(""))
					{
						if(peykArtDatabase.hasDownloadedTrailer(eventId))
						{
							trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
							File f = new File(trailerLocalPath);
							if(f.exists())
							{
								buttonPlayTrailer.setVisibility(View.VISIBLE);
								buttonDownloadTrailer.setVisibility(View.GONE);
								buttonCancelDownloadTrailer.setVisibility(View.GONE);
								progressBarDownload.setVisibility(View.INVISIBLE);
							}
							else
							{
								buttonPlayTrailer.setVisibility(View.GONE);
								buttonDownloadTrailer.setVisibility(View.VISIBLE);
								buttonCancelDownloadTrailer.setVisibility(View.GONE);
								progressBarDownload.setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							buttonPlayTrailer.setVisibility(View.GONE);
							buttonDownloadTrailer.setVisibility(View.VISIBLE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Once the receiver is unregistered, progress broadcasts sent while paused are not
		// received by this fragment.
		if(downloadReceiverRegistered)
		{
			getActivity().unregisterReceiver(downloadReceiver);
			downloadReceiverRegistered = false;
		}
	}

	/**
	 * Matches on the service's fully qualified class name alone, so it returns true for any
	 * running DownloadService, whatever URL it is downloading; callers compare urlToDownload
	 * separately.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
