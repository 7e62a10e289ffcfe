/*
 * Shows the details of one movie event: credits, notes and showtimes from the local database,
 * phone and website from the passed location, and a control to download and play its trailer. On
 * view creation it reads the cached extra info for the event id. If nothing is cached,
 * FetchMovieDetailsTask asks the server, stores the reply in the database, then fills the views
 * from it. The trailer controls show one of four states: no trailer, downloadable, downloading or
 * playable. While downloading, they follow DownloadService broadcasts through downloadReceiver,
 * which is registered when a download starts or is found running and unregistered in onPause.
 */
package com.beltanor.peykart.fragments;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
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
import android.view.View.OnClickListener;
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

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs arguments "event_id" (long) and "location" (an EventLocation parcelable), and a host that
 * is an EventDetailsActivity, because the fetch task casts getActivity() to it.
 */
public class MovieFragment extends Fragment {

	EventLocation location;
	TextView textPhone, textPhoneTitle, textWebSite, textWebSiteTitle,
			textOtherColleagues, textOtherColleaguesTitle, textNote,
			textNoteTitle, textWriter, textWriterTitle, textDirectorName,
			textDirectorNameTitle, textArtists, textArtistsTitle,
			textCinemasAndShowTimes, textCinemasAndShowTimesTitle;
	String trailerUrl, trailerLocalPath;
	PeykArtDatabase peykArtDatabase;
	long eventId;

	ImageView buttonPlayTrailer, buttonDownloadTrailer, buttonCancelDownloadTrailer;
	ProgressBar progressBarDownload;
	
	BroadcastReceiver receiver, downloadReceiver;
	/**
	 * Set on every registerReceiver call and cleared in onPause, so onPause unregisters only a
	 * receiver that is registered; unregistering one that is not registered throws
	 * IllegalArgumentException.
	 */
	boolean downloadReceiverRegistered;

	boolean trailerInsertedInDB;
	boolean trailerExists;
	public static int trailerDownloadProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_movie, container,
				false);

		peykArtDatabase = PeykArtDatabase.getInstance(getActivity());
		// Bundle.getLong returns 0 when the key is absent, so a missing argument looks up event 0.
		eventId = getArguments().getLong("event_id");
		location = getArguments().getParcelable("location");

		progressBarDownload = (ProgressBar) rootView
				.findViewById(R.id.progressBarDownload);
		buttonPlayTrailer = (ImageView) rootView
				.findViewById(R.id.buttonPlayTrailer);
		buttonCancelDownloadTrailer = (ImageView) rootView
				.findViewById(R.id.buttonCancelDownload);
		buttonDownloadTrailer = (ImageView) rootView
				.findViewById(R.id.buttonDownloadTrailer);
		
		textArtists = (TextView) rootView.findViewById(R.id.textArtists);
		textOtherColleagues = (TextView) rootView
				.findViewById(R.id.textOtherColleagues);
		textCinemasAndShowTimes = (TextView) rootView
				.findViewById(R.id.textCinemasAndShowTimes);
		textDirectorName = (TextView) rootView
				.findViewById(R.id.textDirectorName);
		textWriter = (TextView) rootView.findViewById(R.id.textWriter);
		textNote = (TextView) rootView.findViewById(R.id.textNote);
		textPhone = (TextView) rootView.findViewById(R.id.textPhone);
		textWebSite = (TextView) rootView.findViewById(R.id.textWebSite);
		textArtistsTitle = (TextView) rootView
				.findViewById(R.id.textArtistsTitle);
		textOtherColleaguesTitle = (TextView) rootView
				.findViewById(R.id.textOtherColleaguesTitle);
		textCinemasAndShowTimesTitle = (TextView) rootView
				.findViewById(R.id.textCinemasAndShowTimesTitle);
		textDirectorNameTitle = (TextView) rootView
				.findViewById(R.id.textDirectorNameTitle);
		textWriterTitle = (TextView) rootView
				.findViewById(R.id.textWriterTitle);
		textNoteTitle = (TextView) rootView.findViewById(R.id.textNoteTitle);
		textPhoneTitle = (TextView) rootView.findViewById(R.id.textPhoneTitle);
		textWebSiteTitle = (TextView) rootView
				.findViewById(R.id.textWebSiteTitle);

			//it will be controlled in DB
		buttonPlayTrailer.setVisibility(View.GONE);
		buttonDownloadTrailer.setVisibility(View.GONE);
		buttonCancelDownloadTrailer.setVisibility(View.GONE);
		progressBarDownload.setVisibility(View.INVISIBLE);

		// Receives "FILTER" broadcasts whose "progress" extra is a percentage, with -1 meaning the
		// download failed; a broadcast without the extra counts as 0.
		downloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int progress = intent.getIntExtra("progress", 0);
				if (progress != -1) {
					// The bar was set indeterminate when the download started or was resumed, so
					// the first real percentage switches it to a determinate bar.
					if (progressBarDownload.isIndeterminate()) {
						progressBarDownload.setIndeterminate(false);
					}
					progressBarDownload.setProgress(progress);
					// At 100 the path is read back from the database so that the play button opens
					// the downloaded file.
					if (progress == 100) {
						
						trailerLocalPath = peykArtDatabase
								.getTrailerLocalPathByEventId(eventId);
						buttonPlayTrailer.setVisibility(View.VISIBLE);
						buttonDownloadTrailer.setVisibility(View.GONE);
						buttonCancelDownloadTrailer.setVisibility(View.GONE);
						progressBarDownload.setVisibility(View.INVISIBLE);

					}
				} else {
					// Failure returns to the downloadable state, raises the service's static stop
					// flag and shows the connection-problem dialog; the receiver stays registered
					// until onPause.
					buttonPlayTrailer.setVisibility(View.GONE);
					buttonDownloadTrailer.setVisibility(View.VISIBLE);
					buttonCancelDownloadTrailer.setVisibility(View.GONE);
					progressBarDownload.setVisibility(View.INVISIBLE);
					progressBarDownload.setProgress(0);
					DownloadService.stop = true;
					AnnounceDialog announceDialog = new AnnounceDialog(getActivity(), getResources().getString(
							R.string.connection_problem_msg_persian), null, false);
					announceDialog.show();
				}

			}
		};
		// Starting a download hides the download button, so it cannot be clicked again while the
		// downloading state is shown.
		buttonDownloadTrailer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				buttonPlayTrailer.setVisibility(View.GONE);
				buttonDownloadTrailer.setVisibility(View.GONE);
				buttonCancelDownloadTrailer.setVisibility(View.VISIBLE);
				progressBarDownload.setVisibility(View.VISIBLE);
				progressBarDownload.setIndeterminate(true);

				// Cleared before the service starts, so a stop left over from an earlier cancel or
				// failure is not seen by this download.
				DownloadService.stop = false;
				Intent serviceIntent = new Intent(getActivity(),
						DownloadService.class);
				serviceIntent.putExtra("url", trailerUrl);
				serviceIntent.putExtra("eventid", eventId);
				getActivity().startService(serviceIntent);

				IntentFilter intentFilter = new IntentFilter("FILTER");
				getActivity().registerReceiver(downloadReceiver, intentFilter);
				downloadReceiverRegistered = true;

			}
		});

		// Cancelling only resets the controls and raises DownloadService.stop; the service is
		// signalled through that shared static field alone, and the receiver is left registered.
		buttonCancelDownloadTrailer.setOnClickListener(new OnClickListener() {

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

		buttonPlayTrailer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						VideoPlayerActivity.class);
				// trailerLocalPath comes from the database, either during setup when the trailer
				// is already downloaded or when a broadcast reports 100.
				intent.putExtra("path", trailerLocalPath);
				startActivity(intent);
			}
		});
		// Justified blocks use the screen width less 55 dp in pixels; if dpToPx returns 165, a
		// 1080-pixel-wide screen gives 915.
		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();

		HashMap<String, String> map = peykArtDatabase
				.getEventExtraInfoById(eventId);
		// An empty map means nothing is cached for this event, so the else branch fetches it
		// instead.
		if (!map.isEmpty()) {
			// For each field, a null or empty value hides both the value and its title. Short
			// fields get a trailing newline, and long text fields are justified instead.
			if (map.get("directorname") != null
					&& !map.get("directorname").equals("")) {
				textDirectorName.setText(map.get("directorname") + "\n");
			} else {
				textDirectorName.setVisibility(View.GONE);
				textDirectorNameTitle.setVisibility(View.GONE);
			}
			if (map.get("artists") != null && !map.get("artists").equals("")) {
				textArtists.setText(map.get("artists"));
				TextViewJustify.justifyText(textArtists, metrics.widthPixels
						- UIUtils.dpToPx(getActivity(), 55));
			} else {
				textArtists.setVisibility(View.GONE);
				textArtistsTitle.setVisibility(View.GONE);
			}
			if (map.get("cinemasandshowtimes") != null
					&& !map.get("cinemasandshowtimes").equals("")) {
				textCinemasAndShowTimes.setText(map.get("cinemasandshowtimes")
						+ "\n");
			} else {
				textCinemasAndShowTimes.setVisibility(View.GONE);
				textCinemasAndShowTimesTitle.setVisibility(View.GONE);
			}
			if (map.get("othercolleagues") != null
					&& !map.get("othercolleagues").equals("")) {
				textOtherColleagues.setText(map.get("othercolleagues"));
				TextViewJustify.justifyText(textOtherColleagues,
						metrics.widthPixels
								- UIUtils.dpToPx(getActivity(), 55));
			} else {
				textOtherColleagues.setVisibility(View.GONE);
				textOtherColleaguesTitle.setVisibility(View.GONE);
			}
			if (map.get("writer") != null && !map.get("writer").equals("")) {
				textWriter.setText(map.get("writer") + "\n");
			} else {
				textWriter.setVisibility(View.GONE);
				textWriterTitle.setVisibility(View.GONE);
			}
			if (map.get("note") != null && !map.get("note").equals("")) {
				textNote.setText(map.get("note"));
				TextViewJustify.justifyText(textNote, metrics.widthPixels
						- UIUtils.dpToPx(getActivity(), 55));
			} else {
				textNote.setVisibility(View.GONE);
				textNoteTitle.setVisibility(View.GONE);
			}
			trailerUrl = map.get("trailerurl");
			// If the service is running for this same trailer URL, the downloading state is
			// restored and the receiver re-registered; the bar stays indeterminate until the next
			// broadcast. If it is running for another URL, no branch applies and all controls stay
			// hidden from the defaults set above.
			if (isMyServiceRunning(DownloadService.class)) {
				if (DownloadService.urlToDownload
						.equalsIgnoreCase(trailerUrl)) {
					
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
				// With no running service, the result depends on the URL and the database. An
				// empty or missing URL hides every control. A trailer marked downloaded whose file
				// still exists shows play. A trailer marked downloaded whose file is gone, or one
				// never downloaded, shows the download button.
				if (trailerUrl != null && !trailerUrl.equals("")) {

					if (peykArtDatabase.hasDownloadedTrailer(eventId)) {
						trailerLocalPath = peykArtDatabase
								.getTrailerLocalPathByEventId(eventId);
						// The file check covers a trailer recorded in the database whose file was
						// removed from storage.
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
		} else {
			// nothing cached for this event yet, fetch it from the server
			FetchMovieDetailsTask fetchMovieDetailsTask = new FetchMovieDetailsTask();
			// Until the task finishes, the trailer controls stay hidden, and the text views keep
			// their layout contents.
			fetchMovieDetailsTask.execute();
			
			
		}
		// Phone and website come from the location argument, whether or not movie details were
		// cached.
		if (location.getPhone() != null && !location.getPhone().equals("")) {
			textPhone.setText(location.getPhone() + "\n");
			textPhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// The trim drops the newline appended on display, so the text "123\n" dials
					// "tel:123".
					callIntent.setData(Uri.parse("tel:"
							+ textPhone.getText().toString().trim()));
					startActivity(callIntent);

				}
			});
		} else {
			textPhone.setVisibility(View.GONE);
			textPhoneTitle.setVisibility(View.GONE);
		}
		if (location.getWebsite() != null && !location.getWebsite().equals("")) {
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
		// The receiver is registered on demand rather than in onResume, so after a pause progress
		// broadcasts are no longer received by this fragment.
		if (downloadReceiverRegistered) {
        getActivity().unregisterReceiver(downloadReceiver);
        downloadReceiverRegistered = false;
		}
	}
	
	 /**
	  * Scans every running service and matches by class name only, so it reports true for any
	  * DownloadService, whatever URL that service is downloading.
	  */
	 private boolean isMyServiceRunning(Class<?> serviceClass) {
	        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if (serviceClass.getName().equals(service.service.getClassName())) {
	                return true;
	            }
	        }
	        return false;
	    }

	private class FetchMovieDetailsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the activity's indeterminate progress indicator and sets its
			// fetchDetailsTaskRunning flag; onPostExecute clears both.
			getActivity().setProgressBarIndeterminateVisibility(true);
			((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = true;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Returns false when the fragment is detached; onPostExecute checks for that again
			// before touching views.
			if (getActivity() == null) // the screen was left before the fetch started
				return false;

			boolean result = true;
			SharedPreferences preferences = getActivity()
					.getSharedPreferences(
							"com.beltanor.peykart",
							Context.MODE_PRIVATE);

			JSONObject parameterObject = new JSONObject();
			String eventDetailsJsonResult;

			try {
				// Credentials are read from private preferences. A missing stored value is null,
				// and org.json's put with a null value leaves that key out of the request.
				parameterObject.put("email", preferences.getString(
						"user email", null));
				parameterObject.put("password", preferences.getString(
						"user password", null));
				parameterObject.put("event_id", eventId);
				// Posts the request JSON to the server address plus "events/category_detail" and
				// parses the reply as one JSON object.
				eventDetailsJsonResult = NetworkUtils.talkToServer(
						parameterObject.toString(),
						getResources().getString(R.string.server_address)
								+ "events/category_detail");
				JSONObject jsonObject = new JSONObject(eventDetailsJsonResult);

				// getString throws JSONException if any key is missing, so a partial reply stores
				// nothing and the task reports failure. The reply's "description" is stored as
				// cinemas-and-showtimes, and "colleagues" as other colleagues.
				String directorName = jsonObject.getString("director_name");
				String artists = jsonObject.getString("artists");
				String cinemasAndShowtimes = jsonObject
						.getString("description");
				String writer = jsonObject.getString("writer");
				String notes = jsonObject.getString("note");
				String otherColleagues = jsonObject.getString("colleagues");
				String trailerUrl = jsonObject.getString("trailer_url");
				// Arguments follow insertMovieData's order (director, writer, artists, colleagues,
				// notes, showtimes, trailer URL), which differs from the order the keys are read
				// above.
				peykArtDatabase.insertMovieData(eventId, directorName, writer,
						artists, otherColleagues, notes, cinemasAndShowtimes,
						trailerUrl);

			} catch (JSONException e) {
				// Parse and network failures all end the same way: the task returns false, and
				// onPostExecute leaves the views as they are.
				result = false;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// getActivity() is null once the fragment is detached, and every step below needs it.
			if (getActivity() == null) // the screen was left meanwhile
				return;
			((EventDetailsActivity) getActivity()).fetchDetailsTaskRunning = false;
			if (result) {
				// On success the views are filled from the database rather than from the parsed
				// strings, so they show what getEventExtraInfoById returns. Fields are set
				// directly here, without hiding empty ones the way onCreateView does.
				HashMap<String, String> map = peykArtDatabase
						.getEventExtraInfoById(eventId);
				textArtists.setText(map.get("artists"));
				textDirectorName.setText(map.get("directorname"));
				textOtherColleagues.setText(map.get("othercolleagues"));
				textCinemasAndShowTimes
						.setText(map.get("cinemasandshowtimes"));
				textWriter.setText(map.get("writer"));
				textNote.setText(map.get("note"));
				trailerUrl = map.get("trailerurl");

				DisplayMetrics metrics = getActivity().getResources()
						.getDisplayMetrics();
				// Here the justify width is the screen width minus 55 pixels, not 55 dp.
				TextViewJustify.justifyText(textNote, metrics.widthPixels - 55);
				TextViewJustify.justifyText(textOtherColleagues,
						metrics.widthPixels - 55);
				TextViewJustify.justifyText(textArtists, metrics.widthPixels
						- 55);

				// Replaces any phone listener set in onCreateView; this one builds the tel: URI
				// from the displayed text as it stands.
				textPhone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"
								+ textPhone.getText()));
						startActivity(callIntent);

					}
				});
				// Chooses the trailer state with the same rules as onCreateView, now that the
				// trailer URL is cached.
				if (isMyServiceRunning(DownloadService.class)) {
					if (DownloadService.urlToDownload
							.equalsIgnoreCase(trailerUrl)) {
						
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
					if (trailerUrl != null && !trailerUrl.equals("")) {

						if (peykArtDatabase.hasDownloadedTrailer(eventId)) {
							trailerLocalPath = peykArtDatabase
									.getTrailerLocalPathByEventId(eventId);
							File file = new File(trailerLocalPath);
							if (file.exists()) {
								buttonPlayTrailer.setVisibility(View.VISIBLE);
								buttonDownloadTrailer.setVisibility(View.GONE);
								buttonCancelDownloadTrailer.setVisibility(View.GONE);
								progressBarDownload.setVisibility(View.INVISIBLE);
							} else {
								buttonPlayTrailer.setVisibility(View.GONE);
								buttonDownloadTrailer
										.setVisibility(View.VISIBLE);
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
			// Runs after both success and failure, so the indicator shown in onPreExecute is
			// always hidden once the fragment is still attached.
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}
}
