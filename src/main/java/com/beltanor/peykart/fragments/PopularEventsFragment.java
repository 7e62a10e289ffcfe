/*
 * Lists the events that the database returns as popular for the current time in epoch seconds, and
 * shows an empty-state message in place of the list when there are none. Tapping an event opens
 * EventDetailsActivity when its details are already stored. Otherwise it shows a no-connection
 * dialog if offline, or starts the fetch task that matches the event's category id. While the
 * fragment is attached, a broadcast receiver listens for "CATEGORIES_CHANGED" and rebuilds the
 * list the same way. onAttach registers the receiver before onCreateView creates the views, so the
 * receiver must cope with them not existing yet.
 */
package com.beltanor.peykart.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.activities.EventDetailsActivity;
import com.beltanor.peykart.adapters.PopularEventsArrayAdapter;
import com.beltanor.peykart.asynctasks.FetchBookDetailsTask;
import com.beltanor.peykart.asynctasks.FetchConcertDetailsTask;
import com.beltanor.peykart.asynctasks.FetchDigitalArtsDetailsTask;
import com.beltanor.peykart.asynctasks.FetchDrawingDetailsTask;
import com.beltanor.peykart.asynctasks.FetchExperimentalDetailsTask;
import com.beltanor.peykart.asynctasks.FetchGraphicDesignDetailsTask;
import com.beltanor.peykart.asynctasks.FetchMovieDetailsTask;
import com.beltanor.peykart.asynctasks.FetchNewMediaDetailsTask;
import com.beltanor.peykart.asynctasks.FetchPhotographyDetailsTask;
import com.beltanor.peykart.asynctasks.FetchSculptureDetailsTask;
import com.beltanor.peykart.asynctasks.FetchTheaterDetailsTask;
import com.beltanor.peykart.asynctasks.FetchVideoDetailsTask;
import com.beltanor.peykart.beans.Event;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.util.Calendar;
import java.util.List;

public class PopularEventsFragment extends Fragment {
	
	ListView listPopularEvents;
	TextView textEmptyMessage;
	/**
	 * Obtained in onCreateView and read by both the click listener and the receiver.
	 */
	PeykArtDatabase peykArtDatabase;
	/**
	 * Created and registered in onAttach, unregistered in onDetach.
	 */
	BroadcastReceiver broadcastReceiver;

	public PopularEventsFragment() {		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_popular_events, container, false);
		
		peykArtDatabase = PeykArtDatabase.getInstance(getActivity());
		
		listPopularEvents = (ListView)rootView.findViewById(R.id.listPopularEvents);
		textEmptyMessage = (TextView)rootView.findViewById(R.id.textEmptyMessage);
		
		Calendar calendar = Calendar.getInstance();				
		// Calendar millis divided by 1000 gives whole seconds, e.g. 1700000000123 ms becomes
		// 1700000000.
		final List<Event> popularEventsList = peykArtDatabase.getPopularEvents(calendar.getTimeInMillis() / 1000);
		PopularEventsArrayAdapter popularEventsArrayAdapter = new PopularEventsArrayAdapter(getActivity(), R.layout.item_rated_event, popularEventsList);
		listPopularEvents.setAdapter(popularEventsArrayAdapter);		
		
		// INVISIBLE rather than GONE, so the hidden view still keeps its layout space.
		if(popularEventsList.size() == 0){
			textEmptyMessage.setVisibility(View.VISIBLE);
			listPopularEvents.setVisibility(View.INVISIBLE);
		}
		else{
			textEmptyMessage.setVisibility(View.INVISIBLE);
			listPopularEvents.setVisibility(View.VISIBLE);
		}
		listPopularEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
			public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {				
						Event clickedEvent = (Event) parent.getItemAtPosition(position);
						long lEventId = clickedEvent.getId();
						int lCategoryId = clickedEvent.getCategory().getCategoryId();
						
						// Stored details are checked per event and category id; only a miss needs
						// the network.
						if(peykArtDatabase.isEventDetailsExist(clickedEvent.getId(), lCategoryId) == false){
							if(NetworkUtils.isNetworkAvailable(getActivity()) == false){
								new AnnounceDialog(getActivity(), getResources().getString(R.string.message_no_internet_connection), null, false).show();
							}
							else{	
								// Ids 1 to 11 each map to their own task, and any other id,
								// including 0 or negatives, falls through to the digital arts
								// task.
								if(lCategoryId == 1){
									// Each task gets the activity, the event id and -1; what
									// happens after the fetch is left to the task.
									FetchTheaterDetailsTask fetchTheaterDetailsTask = new FetchTheaterDetailsTask(getActivity(), clickedEvent.getId(), -1);
									fetchTheaterDetailsTask.execute();
								}
								else if(lCategoryId == 2){
									FetchNewMediaDetailsTask fetchNewMediaDetailsTask = new FetchNewMediaDetailsTask(getActivity(), lEventId, -1);
									fetchNewMediaDetailsTask.execute();
								}
								else if(lCategoryId == 3){
									FetchGraphicDesignDetailsTask fetchGraphicDesignDetailsTask = new FetchGraphicDesignDetailsTask(getActivity(), lEventId, -1);
									fetchGraphicDesignDetailsTask.execute();
								}
								else if(lCategoryId == 4) {
									FetchPhotographyDetailsTask fetchPhotographyDetailsTask = new FetchPhotographyDetailsTask(getActivity(), lEventId, -1);
									fetchPhotographyDetailsTask.execute();
								}
								else if(lCategoryId == 5) {
									FetchMovieDetailsTask fetchMovieDetailsTask = new FetchMovieDetailsTask(getActivity(), lEventId, -1);
									fetchMovieDetailsTask.execute();
								}
								else if(lCategoryId == 6){
									FetchBookDetailsTask fetchBookDetailsTask = new FetchBookDetailsTask(getActivity(), lEventId, -1);
									fetchBookDetailsTask.execute();
								}
								else if(lCategoryId == 7){
									FetchSculptureDetailsTask fetchSculptureDetailsTask = new FetchSculptureDetailsTask(getActivity(), lEventId, -1);
									fetchSculptureDetailsTask.execute();
								}
								else if(lCategoryId == 8){
									FetchConcertDetailsTask fetchConcertDetailsTask = new FetchConcertDetailsTask(getActivity(), lEventId, -1);
									fetchConcertDetailsTask.execute();
								}
								else if(lCategoryId == 9){
									FetchDrawingDetailsTask fetchDrawingDetailsTask = new FetchDrawingDetailsTask(getActivity(), lEventId, -1);
									fetchDrawingDetailsTask.execute();
								}
								else if(lCategoryId == 10){
									FetchVideoDetailsTask fetchVideoDetailsTask = new FetchVideoDetailsTask(getActivity(), lEventId, -1);
									fetchVideoDetailsTask.execute();
								}
								else if(lCategoryId == 11){
									FetchExperimentalDetailsTask fetchExperimentalDetailsTask = new FetchExperimentalDetailsTask(getActivity(), lEventId, -1);
									fetchExperimentalDetailsTask.execute();
								}
								else{
									FetchDigitalArtsDetailsTask fetchDigitalArtsDetailsTask = new FetchDigitalArtsDetailsTask(getActivity(), lEventId, -1);
									fetchDigitalArtsDetailsTask.execute();
								}
							}
						}
						else{
							// Only the event id is passed; the details activity looks up the rest
							// itself.
							Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
							intent.putExtra("event_id", clickedEvent.getId());
							startActivity(intent);
						}
				}
		});
				
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A new receiver is built on every attach, so each attach/detach cycle registers and
		// unregisters its own instance.
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// before onCreateView the page loads the list itself
				if (listPopularEvents == null)
					return;
				// Same query, adapter and visibility logic as onCreateView, repeated so the list
				// reflects the database after the broadcast.
				Calendar calendar = Calendar.getInstance();				
				List<Event> popularEventsList = peykArtDatabase.getPopularEvents(calendar.getTimeInMillis() / 1000);
				PopularEventsArrayAdapter popularEventsArrayAdapter = new PopularEventsArrayAdapter(getActivity(), R.layout.item_rated_event, popularEventsList);
				listPopularEvents.setAdapter(popularEventsArrayAdapter);		
				
				if(popularEventsList.size() == 0){
					textEmptyMessage.setVisibility(View.VISIBLE);
					listPopularEvents.setVisibility(View.INVISIBLE);
				}
				else{
					textEmptyMessage.setVisibility(View.INVISIBLE);
					listPopularEvents.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Registered on the host activity's context, so broadcasts reach this fragment only
		// between onAttach and onDetach.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("CATEGORIES_CHANGED"));
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Balances the registration in onAttach.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

}
