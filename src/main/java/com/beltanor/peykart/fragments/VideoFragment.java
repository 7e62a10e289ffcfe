/*
 * Shows an event's extra details (artists, visit times, note, phone, website) and lets the user
 * download and play the event's trailer video. onCreateView reads the event id and location from
 * the fragment arguments. If details are already stored in the local database it fills the texts
 * from there; otherwise it starts FetchDetailsTask, which posts the saved credentials and event id
 * to the server, stores the reply and runs the same trailer-state logic in onPostExecute. The
 * trailer controls switch between hidden, download, downloading (cancel button plus progress bar)
 * and play states. Those switches come from the button listeners, from progress broadcasts on the
 * "FILTER" action, and from whether DownloadService is running for this trailer's URL. The
 * progress receiver is registered when a download starts or is found in progress, and onPause
 * unregisters it.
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

public class VideoFragment extends Fragment {
	TextView textArtists;
	TextView textVisitTimes;
	TextView textNote;
	TextView textPhone;
	TextView textWebSite;
	TextView textArtistsTitle;
	TextView textVisitTimesTitle;
	TextView textNoteTitle;
	TextView textPhoneTitle;
	TextView textWebSiteTitle;

	/**
	 * Parcelable event location from the fragment arguments; only its phone and website are shown.
	 */
	EventLocation location;
	ProgressBar progressBarDownload;
	ImageView buttonPlayTrailer;
	ImageView buttonDownloadTrailer;
	ImageView buttonCancelDownloadTrailer;
	PeykArtDatabase peykArtDatabase;
	/**
	 * Key for both the local database lookups and the server request, read from the "event_id"
	 * argument.
	 */
	long eventId;
	boolean trailerInsertedInDB;
	/**
	 * Path read from the database once a downloaded trailer is known; it is passed to
	 * VideoPlayerActivity by the play button.
	 */
	String trailerLocalPath;

	/**
	 * Trailer address taken from the stored event info; it is sent to DownloadService and compared
	 * with DownloadService.urlToDownload to detect a download already in progress.
	 */
	String trailerUrl;
	boolean trailerExists;

	BroadcastReceiver receiver;
	BroadcastReceiver downloadReceiver;
	/**
	 * Set on every registerReceiver call so onPause can tell whether an unregister is needed.
	 */
	boolean downloadReceiverRegistered;

	public static int trailerDownloadProgress = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be set and hold "event_id" and "location", or the next lines throw.
		final View rootView = inflater.inflate(R.layout.fragment_video, container, false);

		peykArtDatabase = PeykArtDatabase.getInstance(getActivity());
		eventId = getArguments().getLong("event_id");
		location = getArguments().getParcelable("location");

		progressBarDownload = (ProgressBar) rootView.findViewById(R.id.progressBarDownload);
		buttonPlayTrailer = (ImageView) rootView.findViewById(R.id.buttonPlayTrailer);
		buttonCancelDownloadTrailer = (ImageView) rootView.findViewById(R.id.buttonCancelDownload);
		buttonDownloadTrailer = (ImageView) rootView.findViewById(R.id.buttonDownloadTrailer);

		textArtists = (TextView) rootView.findViewById(R.id.textArtists);
		textVisitTimes = (TextView) rootView.findViewById(R.id.textVisittimes);
		textNote = (TextView) rootView.findViewById(R.id.textNote);
		textPhone = (TextView) rootView.findViewById(R.id.textPhone);
		textWebSite = (TextView) rootView.findViewById(R.id.textWebSite);

		textArtistsTitle = (TextView) rootView.findViewById(R.id.textArtistsTitle);
		textVisitTimesTitle = (TextView) rootView.findViewById(R.id.textVisittimesTitle);
		textNoteTitle = (TextView) rootView.findViewById(R.id.textNoteTitle);
		textPhoneTitle = (TextView) rootView.findViewById(R.id.textPhoneTitle);
		textWebSiteTitle = (TextView) rootView.findViewById(R.id.textWebSiteTitle);

		// All trailer controls start hidden; the branches below, or FetchDetailsTask when nothing
		// is stored, choose which one to show.
		buttonPlayTrailer.setVisibility(View.GONE);
		buttonDownloadTrailer.setVisibility(View.GONE);
		buttonCancelDownloadTrailer.setVisibility(View.GONE);
		progressBarDownload.setVisibility(View.INVISIBLE);

		// Handles progress broadcasts from the download; the "progress" extra defaults to 0 when
		// absent, -1 means failure, and 100 means the file is complete.
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int progress = intent.getIntExtra("progress", 0);
				if (progress != -1) {
					// The bar is indeterminate until the first real value arrives. For example,
					// progress 40 switches it to determinate and shows 40.
					if (progressBarDownload.isIndeterminate()) {
						progressBarDownload.setIndeterminate(false);
					}
					progressBarDownload.setProgress(progress);
					if (progress == 100) {
						// At 100 the local path is read back from the database so the play button
						// has a file to open.
						trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
						buttonPlayTrailer.setVisibility(View.VISIBLE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
				} else {
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.VISIBLE);
					buttonCancelDownloadTrailer.setVisibility(View.GONE);
					progressBarDownload.setVisibility(View.INVISIBLE);
					progressBarDownload.setProgress(0);
					// On failure the UI goes back to the download state and the static stop flag
					// is raised before the connection error dialog is shown.
					DownloadService.stop = true;

					AnnounceDialog dialog = new AnnounceDialog(getActivity(), getResources().getString(R.string.connection_problem_msg_persian), null, false);
					dialog.show();
				}
			}
		};

		buttonDownloadTrailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonPlayTrailer.setVisibility(View.GONE);
				buttonDownloadTrailer.setVisibility(View.GONE);
				buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
				progressBarDownload.setVisibility(View.VISIBLE);
				progressBarDownload.setIndeterminate(true);

				// The stop flag is cleared before the service starts, so a cancel from an earlier
				// download does not carry over.
				DownloadService.stop = false;

				Intent intent = new Intent(getActivity(), DownloadService.class);
				intent.putExtra("url", trailerUrl);
				intent.putExtra("eventid", eventId);
				getActivity().startService(intent);

				IntentFilter intentFilter = new IntentFilter("FILTER");
				// The receiver is registered after startService; progress updates arrive as
				// "FILTER" broadcasts.
				getActivity().registerReceiver(downloadReceiver, intentFilter);
				downloadReceiverRegistered = true;
			}

		});

		buttonCancelDownloadTrailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonPlayTrailer.setVisibility(View.GONE);
				buttonDownloadTrailer.setVisibility(View.VISIBLE);
				buttonCancelDownloadTrailer.setVisibility(View.GONE);
				progressBarDownload.setVisibility(View.INVISIBLE);
				progressBarDownload.setProgress(0);
				// Cancel only raises the static stop flag and resets the UI; the receiver stays
				// registered until onPause.
				DownloadService.stop = true;
			}
		});

		buttonPlayTrailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				intent.putExtra("path", trailerLocalPath);
				startActivity(intent);
			}
		});

		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		//					If an event's info have already been inserted into database, load them.
		HashMap<String, String> eventInfoHashMap = peykArtDatabase.getEventExtraInfoById(eventId);
		// An empty map means nothing is stored for this event yet, so the else branch fetches it
		// from the server.
		if (!eventInfoHashMap.isEmpty()) {
			// Each optional field is treated as absent when it is null or "", and its title is
			// hidden along with it.
			boolean artistsExists = (eventInfoHashMap.get("artists") != null) && (!eventInfoHashMap.get("artists").equals(""));
			if (artistsExists) {
				textArtists.setText(eventInfoHashMap.get("artists"));

				//					Justify the event artist text
				TextViewJustify.justifyText(textArtists, (metrics.widthPixels - UIUtils.dpToPx(getActivity(), 55)));
			} else {
				textArtists.setVisibility(View.GONE);
				textArtistsTitle.setVisibility(View.GONE);
			}

			boolean visitTimesExists = (eventInfoHashMap.get("visittimes") != null) && (!eventInfoHashMap.get("visittimes").equals(""));
			if (visitTimesExists) {
				textVisitTimes.setText(eventInfoHashMap.get("visittimes") + "\n");
			} else {
				textVisitTimes.setVisibility(View.GONE);
				textVisitTimesTitle.setVisibility(View.GONE);
			}

			boolean noteExists = (eventInfoHashMap.get("note") != null) && (!eventInfoHashMap.get("note").equals(""));
			if (noteExists) {
				textNote.setText(eventInfoHashMap.get("note"));

				//					Justify the event note text
				TextViewJustify.justifyText(textNote, (metrics.widthPixels - UIUtils.dpToPx(getActivity(), 55)));
			} else {
				textNote.setVisibility(View.GONE);
				textNoteTitle.setVisibility(View.GONE);
			}

			trailerUrl = eventInfoHashMap.get("trailerurl");

			// A running DownloadService means some download is in progress. The in-progress UI is
			// restored only when its URL matches this trailer; for another URL all controls stay
			// hidden.
			if (isMyServiceRunning(DownloadService.class)) {
				// When trailerUrl is null, equalsIgnoreCase returns false and this branch is
				// skipped.
				if (DownloadService.urlToDownload.equalsIgnoreCase(trailerUrl)) {
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.GONE);
					buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
					progressBarDownload.setVisibility(View.VISIBLE);
					progressBarDownload.setIndeterminate(true);

					IntentFilter intentFilter = new IntentFilter("FILTER");
					// The receiver is registered again because the download started in an earlier
					// instance of this screen, and onPause unregistered that receiver.
					getActivity().registerReceiver(downloadReceiver, intentFilter);
					downloadReceiverRegistered = true;
				}
			} else {
				if ((trailerUrl != null) && (!trailerUrl.equals(""))) {
					// A database record alone is not enough: the file must still exist on disk, or
					// the download button is offered again.
					if (peykArtDatabase.hasDownloadedTrailer(eventId)) {
						trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
						File file = new File(trailerLocalPath);
						if (file.exists()) {
							buttonPlayTrailer.setVisibility(View.VISIBLE);
							buttonDownloadTrailer.setVisibility(View.GONE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						} else {
							buttonPlayTrailer.setVisibility(View.GONE);
							buttonDownloadTrailer.setVisibility(View.VISIBLE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						}
					} else {
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.VISIBLE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
				} else {
					// No trailer URL for this event, so every trailer control stays hidden.
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.GONE);
					buttonCancelDownloadTrailer.setVisibility(View.GONE);
					progressBarDownload.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			//					Nothing stored yet, fetch the event info from the server
			FetchDetailsTask task = new FetchDetailsTask();
			task.execute();
		}

		//					If the phone and website properties aren't null or empty for this event
		boolean phoneExists = (location.getPhone() != null) && (!location.getPhone().equals(""));
		if (phoneExists) {
			// A newline is appended after the number, which is why the call listener trims the
			// text before building the tel: URI.
			textPhone.setText(location.getPhone() + "\n");
			textPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ACTION_CALL dials directly rather than opening the dialer.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + textPhone.getText().toString().trim()));
					startActivity(callIntent);
				}
			});
		} else {
			textPhone.setVisibility(View.GONE);
			textPhoneTitle.setVisibility(View.GONE);
		}

		boolean websiteExists = (location.getWebsite() != null) && (!location.getWebsite().equals(""));
		if (websiteExists) {
			textWebSite.setText(location.getWebsite() + "\n");
		} else {
			textWebSite.setVisibility(View.GONE);
			textWebSiteTitle.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The flag avoids calling unregisterReceiver on a receiver that is not registered, which
		// throws IllegalArgumentException.
		if (downloadReceiverRegistered){
			getActivity().unregisterReceiver(downloadReceiver);
			downloadReceiverRegistered = false;
		}
	}

	//   Checks if a particular service is running or not
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for as many running services as the system will report.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fetches the event details from the server in the background, stores them in the database,
	 * then fills the UI and sets the trailer controls like onCreateView does.
	 */
	private class FetchDetailsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//					Mark the fetch task as running
			((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = true;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			//					The screen was left before the fetch started
			if (getActivity() == null) {
				return false;
			}
			// status turns false on any failure; onPostExecute updates the UI only when it is
			// still true.
			boolean status = true;
			SharedPreferences settings = getActivity().getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);
			JSONObject jsonObj = new JSONObject();
			try {
				// The credentials come from the app's private preferences and are null when none
				// are saved.
				jsonObj.put("email", settings.getString("user email", null));
				jsonObj.put("password", settings.getString("user password", null));
				jsonObj.put("event_id", eventId);
			} catch (JSONException e) {
				status = false;
				e.printStackTrace();
			}

			String receivedJson = null;
			try {
				// The request goes to the configured server address with "events/category_detail"
				// appended.
				receivedJson = NetworkUtils.talkToServer(jsonObj.toString(), getResources().getString(R.string.server_address) + "events/category_detail");
			} catch (IOException e) {
				status = false;
				e.printStackTrace();
				return status;    //  No answer to parse
			}

			JSONObject jObj = null;
			try {
				// A reply that is not valid JSON marks the task as failed, but execution still
				// reaches the insert step, whose catch-all handler records the failure.
				jObj = new JSONObject(receivedJson);
			} catch (JSONException e) {
				status = false;
				e.printStackTrace();
			}

			//					Put event info into database
			try {
				// The server keys "trailer_url" and "visit_times" are stored through
				// insertVideoData and read back later under the map keys "trailerurl" and
				// "visittimes".
				String artists = jObj.getString("artists");
				String trailerUrl = jObj.getString("trailer_url");
				String note = jObj.getString("note");
				String visitTimes = jObj.getString("visit_times");
				peykArtDatabase.insertVideoData(eventId, artists, visitTimes, note, trailerUrl);
			} catch (Exception e) {
				status = false;
				e.printStackTrace();
			}
			Log.d("json event details", receivedJson);
			return status;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);
			// The fragment may have been detached while the request ran; in that case the UI is
			// not touched.
			if (getActivity() == null) {    //  The screen was left meanwhile
				return;
			}
			if (status) {    //  If everything works fine
				//					Get event information
				HashMap<String, String> eventInfoHashMap = peykArtDatabase.getEventExtraInfoById(eventId);
				// The fields are filled from the database rather than the reply, so the display
				// matches what onCreateView would load next time.
				textArtists.setText(eventInfoHashMap.get("artists"));
				textVisitTimes.setText(eventInfoHashMap.get("visittimes"));
				textNote.setText(eventInfoHashMap.get("note"));

				trailerUrl = eventInfoHashMap.get("trailerurl");

				DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

				//					Justify the event note text
				TextViewJustify.justifyText(textNote, (int) (metrics.widthPixels * .88));

				textPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + textPhone.getText()));
						startActivity(callIntent);
					}
				});

				// This repeats the trailer-state checks from onCreateView, now using the freshly
				// stored trailerUrl.
				if (isMyServiceRunning(DownloadService.class)) {
					if (DownloadService.urlToDownload.equalsIgnoreCase(trailerUrl)) {
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
						progressBarDownload.setVisibility(View.VISIBLE);
						progressBarDownload.setIndeterminate(true);

						IntentFilter intentFilter = new IntentFilter("FILTER");
						getActivity().registerReceiver(downloadReceiver, intentFilter);
						downloadReceiverRegistered = true;
					}
				} else {
					if ((trailerUrl != null) && (!trailerUrl.equals(""))) {
						if (peykArtDatabase.hasDownloadedTrailer(eventId)) {
							trailerLocalPath = peykArtDatabase.getTrailerLocalPathByEventId(eventId);
							File file = new File(trailerLocalPath);
							if (file.exists()) {
								buttonPlayTrailer.setVisibility(View.VISIBLE);
								buttonDownloadTrailer.setVisibility(View.GONE);
								buttonCancelDownloadTrailer.setVisibility(View.GONE);
								progressBarDownload.setVisibility(View.INVISIBLE);
							} else {
								buttonPlayTrailer.setVisibility(View.GONE);
								buttonDownloadTrailer.setVisibility(View.VISIBLE);
								buttonCancelDownloadTrailer.setVisibility(View.GONE);
								progressBarDownload.setVisibility(View.INVISIBLE);
							}
						} else {
							buttonPlayTrailer.setVisibility(View.GONE);
							buttonDownloadTrailer.setVisibility(View.VISIBLE);
							buttonCancelDownloadTrailer.setVisibility(View.GONE);
							progressBarDownload.setVisibility(View.INVISIBLE);
						}
					} else {
						buttonPlayTrailer.setVisibility(View.GONE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);
					}
				}
			}

			//					Mark the fetch task as finished
			((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = false;
		}
	}
}
