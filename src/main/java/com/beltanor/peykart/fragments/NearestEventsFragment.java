/*
 * Lists events near the user in time and space, lets the user pick limits on two wheels, and opens
 * an event's details when it is tapped. The confirm button stores the chosen hour and kilometre
 * limits in MainActivity's static fields and broadcasts DISTANCE_SET. A receiver registered in
 * onAttach handles that broadcast and CATEGORIES_CHANGED the same way: it rebuilds the list from
 * PeykArtDatabase and rebinds the adapter. A limit of -1 leaves that dimension open, so the time
 * query takes all unexpired events and the spatial filter is skipped. Tapping an item opens
 * EventDetailsActivity when the details are stored locally; otherwise it starts a
 * category-specific fetch task if the network is available.
 */
package com.beltanor.peykart.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.activities.EventDetailsActivity;
import com.beltanor.peykart.activities.MainActivity;
import com.beltanor.peykart.adapters.CustomArrayWheelAdapter;
import com.beltanor.peykart.adapters.NearestEventsArrayAdapter;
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
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.beans.NearbyEvent;
import com.beltanor.peykart.beans.SpatialDistanceItem;
import com.beltanor.peykart.beans.TimeDistanceItem;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WarningDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

public class NearestEventsFragment extends Fragment
{
    ListView listNearestEvents;
    BroadcastReceiver broadcastReceiver;
    PeykArtDatabase peykArtDatabase;

    /**
     * Wheel choices, filled at the end of onCreateView: 3 to 72 hours plus -1 for time, and 1 to 5
     * km plus -1 for space. The wheel's current index selects the item whose getDistance becomes
     * the shared limit.
     */
    TimeDistanceItem[] timeDistanceItems = new TimeDistanceItem[7];
    SpatialDistanceItem[] spatialDistanceItems = new SpatialDistanceItem[6];

    View distanceDialog;
    TextView textNearestsMessage;

    /**
     * The list currently bound to the adapter. The click handler indexes it by row position, so it
     * must be replaced together with the adapter, as the receiver does.
     */
    List<NearbyEvent> nearestEventsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_nearest_events, container, false);

        peykArtDatabase = PeykArtDatabase.getInstance(getActivity());

        listNearestEvents = (ListView) rootView.findViewById(R.id.listNearestEvents);
        textNearestsMessage = (TextView) rootView.findViewById(R.id.textNearestsMessage);
        nearestEventsList = new ArrayList<>();

        listNearestEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position maps straight into nearestEventsList because the adapter was built from
                // this same list.
                Event event = nearestEventsList.get(position);
                long eventId = event.getId();
                int categoryId = event.getCategory().getCategoryId();


                // If details for this event and category are already saved, no network is needed
                // and the else branch opens them directly.
                if (peykArtDatabase.isEventDetailsExist(event.getId(), categoryId) == false)
                {

                    // Without a network connection nothing is fetched or opened; only a notice is
                    // shown.
                    if (NetworkUtils.isNetworkAvailable(getActivity()) == false)
                    {
                        AnnounceDialog announceDialog = new AnnounceDialog(getActivity(), getResources().getString(R.string.message_no_internet_connection), null, false);
                        announceDialog.show();
                    }
                    else
                    {
                        // Each category id picks its own fetch task, and every task receives the
                        // event id with -1 as its third argument.
                        if (categoryId == 1) // Theater
                        {
                            FetchTheaterDetailsTask fetchTheaterDetailsTask = new FetchTheaterDetailsTask(getActivity(), event.getId(), -1);
                            fetchTheaterDetailsTask.execute();
                        }
                        else if (categoryId == 2) // New Media
                        {
                            FetchNewMediaDetailsTask fetchNewMediaDetailsTask = new FetchNewMediaDetailsTask(getActivity(), eventId, -1);
                            fetchNewMediaDetailsTask.execute();
                        }
                        else if (categoryId == 3) // Graphic Design
                        {
                            FetchGraphicDesignDetailsTask fetchGraphicDesignDetailsTask = new FetchGraphicDesignDetailsTask(getActivity(), eventId, -1);
                            fetchGraphicDesignDetailsTask.execute();
                        }
                        else if (categoryId == 4) // Photography
                        {
                            FetchPhotographyDetailsTask fetchPhotographyDetailsTask = new FetchPhotographyDetailsTask(getActivity(), eventId, -1);
                            fetchPhotographyDetailsTask.execute();
                        }
                        else if (categoryId == 5) // Movie
                        {
                            FetchMovieDetailsTask fetchMovieDetailsTask = new FetchMovieDetailsTask(getActivity(), eventId, -1);
                            fetchMovieDetailsTask.execute();
                        }
                        else if (categoryId == 6) // Book
                        {
                            FetchBookDetailsTask fetchBookDetailsTask = new FetchBookDetailsTask(getActivity(), eventId, -1);
                            fetchBookDetailsTask.execute();
                        }
                        else if (categoryId == 7) // Sculpture
                        {
                            FetchSculptureDetailsTask fetchSculptureDetailsTask = new FetchSculptureDetailsTask(getActivity(), eventId, -1);
                            fetchSculptureDetailsTask.execute();
                        }
                        else if (categoryId == 8) // Concert
                        {
                            FetchConcertDetailsTask fetchConcertDetailsTask = new FetchConcertDetailsTask(getActivity(), eventId, -1);
                            fetchConcertDetailsTask.execute();
                        }
                        else if (categoryId == 9) // Drawing
                        {
                            FetchDrawingDetailsTask fetchDrawingDetailsTask = new FetchDrawingDetailsTask(getActivity(), eventId, -1);
                            fetchDrawingDetailsTask.execute();
                        }
                        else if (categoryId == 10) // Video
                        {
                            FetchVideoDetailsTask fetchVideoDetailsTask = new FetchVideoDetailsTask(getActivity(), eventId, -1);
                            fetchVideoDetailsTask.execute();
                        }
                        else if (categoryId == 11) // Experimental
                        {
                            FetchExperimentalDetailsTask fetchExperimentalDetailsTask = new FetchExperimentalDetailsTask(getActivity(), eventId, -1);
                            fetchExperimentalDetailsTask.execute();
                        }
                        else // Digital Arts
                        {
                            // Any id outside 1 to 11 ends up here, not only the digital arts one.
                            FetchDigitalArtsDetailsTask fetchDigitalArtsDetailsTask = new FetchDigitalArtsDetailsTask(getActivity(), eventId, -1);
                            fetchDigitalArtsDetailsTask.execute();
                        }
                    }
                }
                else
                {
                    // Reached only when the details check passed, so this path makes no network
                    // check.
                    Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                    intent.putExtra("event_id", event.getId());
                    startActivity(intent);
                }
            }
        });


        distanceDialog = rootView.findViewById(R.id.distanceDialog);
        final WheelView spatialDistanceWheel = (WheelView) rootView.findViewById(R.id.spatialDistanceWheel);
        final WheelView timeDistanceWheel = (WheelView) rootView.findViewById(R.id.timeDistanceWheel);

        // Cyclic wheels wrap around, so scrolling past the -1 entry at the end returns to the
        // first choice.
        spatialDistanceWheel.setCyclic(true);
        timeDistanceWheel.setCyclic(true);

        // The picker is shown only while neither limit is set; once either is set, later
        // recreations of the view start with it hidden. The & operator evaluates both sides, which
        // gives the same result as && here because neither side has side effects.
        if (MainActivity.spatialDistance == -1 & MainActivity.timeDistance == -1)
            distanceDialog.setVisibility(View.VISIBLE);
        else
            distanceDialog.setVisibility(View.GONE);

        ImageView btnConfirmDistance = (ImageView) rootView.findViewById(R.id.confirm_btn);
        btnConfirmDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Called before the checks below, which read MainActivity.location.
                MainActivity.refreshLocation();
                // The wheels' current indexes select entries of the arrays built at the end of
                // this method; for example, time index 3 gives 24 hours and spatial index 5 gives
                // -1, meaning no spatial limit.
                MainActivity.timeDistance = timeDistanceItems[timeDistanceWheel.getCurrentItem()].getDistance();
                MainActivity.spatialDistance = spatialDistanceItems[spatialDistanceWheel.getCurrentItem()].getDistance();

                // A spatial limit needs a known location. Without one, the user is offered the
                // location settings screen, the spatial limit is reset to -1 and no broadcast is
                // sent, so the list is not rebuilt on this tap.
                if (MainActivity.spatialDistance != -1)
                {
                    if (MainActivity.location == null)
                    {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        };

                        WarningDialog locationNotFoundDialog;
                        locationNotFoundDialog = new WarningDialog(getActivity(), getActivity().getResources().getString(R.string.location_not_available_msg), runnable);
                        locationNotFoundDialog.show();

                        MainActivity.spatialDistance = -1;
                    }
                    else
                    {
                        Intent intent = new Intent("DISTANCE_SET");
                        getActivity().sendBroadcast(intent);
                    }
                }
                else if (MainActivity.timeDistance == -1 & MainActivity.spatialDistance == -1)
                {
                    // Both wheels on -1 means nothing was chosen, so the user is told and no
                    // broadcast is sent.
                    AnnounceDialog announceDialog = new AnnounceDialog(getActivity(), getResources().getString(R.string.message_distance_is_not_indicated), null, false);
                    announceDialog.show();
                }
                else
                {
                    // Only a time limit was chosen here, and that needs no location.
                    Intent intent = new Intent("DISTANCE_SET");
                    getActivity().sendBroadcast(intent);
                }
            }
        });

        // Indexes 0 to 4 get 1 to 5 km, and the last slot holds -1.
        for (int i = 0; i < spatialDistanceItems.length - 1; i++)
            spatialDistanceItems[i] = new SpatialDistanceItem(i + 1);

        spatialDistanceItems[spatialDistanceItems.length - 1] = new SpatialDistanceItem(-1);

        CustomArrayWheelAdapter<SpatialDistanceItem> arrayWheelAdapter = new CustomArrayWheelAdapter<>(getActivity(), spatialDistanceItems);
        spatialDistanceWheel.setViewAdapter(arrayWheelAdapter);


        // Hours ahead to search. The -1 in the last slot means no time limit, which makes
        // getNearestEvents fall back to all unexpired events.
        timeDistanceItems[0] = new TimeDistanceItem(3);
        timeDistanceItems[1] = new TimeDistanceItem(6);
        timeDistanceItems[2] = new TimeDistanceItem(12);
        timeDistanceItems[3] = new TimeDistanceItem(24);
        timeDistanceItems[4] = new TimeDistanceItem(48);
        timeDistanceItems[5] = new TimeDistanceItem(72);
        timeDistanceItems[6] = new TimeDistanceItem(-1);

        CustomArrayWheelAdapter<TimeDistanceItem> timeArrayWheelAdapter = new CustomArrayWheelAdapter<>(getActivity(), timeDistanceItems);
        timeDistanceWheel.setViewAdapter(timeArrayWheelAdapter);



        return rootView;
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Lives from onAttach to onDetach, which is longer than the views exist. It does not check
        // the intent action, so both broadcasts take the same path.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Before onCreateView there is no list to bind; onCreateView starts it empty.
                if (listNearestEvents == null)
                    return;

                // With both limits at -1 the previous list is kept and only rebound below;
                // otherwise the list is recomputed and the picker is hidden.
                if (!(MainActivity.timeDistance == -1 & MainActivity.spatialDistance == -1)) {
                    nearestEventsList = getNearestEvents(MainActivity.spatialDistance, MainActivity.timeDistance);
                    distanceDialog.setVisibility(View.GONE);

                    // The two menu items are shown only while the nearest-events page is current,
                    // and the cast assumes the host is MainActivity.
                    if (MainActivity.currentPage == MainActivity.NEARESTS) {
                        ((MainActivity) getActivity()).spatialDistanceMenuItem.setVisible(true);
                        ((MainActivity) getActivity()).timeDitanceMenuItem.setVisible(true);
                    }
                }

                // A new adapter is built on every broadcast. Since it wraps nearestEventsList, row
                // positions stay aligned with the click handler.
                NearestEventsArrayAdapter nearestEventsArrayAdapter = new NearestEventsArrayAdapter(getActivity(), R.layout.item_nearest_event, nearestEventsList);
                listNearestEvents.setAdapter(nearestEventsArrayAdapter);

                // An empty result shows the message only when the picker is hidden; while the
                // picker is visible, the message's visibility is left as it was.
                if (nearestEventsList.size() == 0)
                {
                    if (distanceDialog.getVisibility() != View.VISIBLE)
                        textNearestsMessage.setVisibility(View.VISIBLE);
                }
                else
                    textNearestsMessage.setVisibility(View.GONE);
            }
        };

        // One receiver object is registered twice, with one filter per action. The single
        // unregisterReceiver call in onDetach removes it for all filters.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("DISTANCE_SET"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("CATEGORIES_CHANGED"));
    }



    @Override
    public void onDetach()
    {
        super.onDetach();
        // Unregistering in onDetach pairs with registering in onAttach; the receiver may fire
        // before onCreateView has set the views, and then it does nothing.
        getActivity().unregisterReceiver(broadcastReceiver);
    }




    /**
     * Builds the list in two stages: the time limit chooses the candidate set, then the spatial
     * limit, if any, narrows it by distance from MainActivity's coordinates. Times are passed as
     * Unix seconds, hence the division by 1000.
     */
    private List<NearbyEvent> getNearestEvents(int spatialDistance, int timeDistance)
    {
        Calendar calendar = Calendar.getInstance();
        List<NearbyEvent> nearestEvents;

        if (timeDistance != -1)
            nearestEvents = getEventsByTimeDistance(timeDistance, calendar.getTimeInMillis() / 1000);
        else
            nearestEvents = peykArtDatabase.getUnExpiredEvents(calendar.getTimeInMillis() / 1000);

        // When spatialDistance is -1, no event is dropped for distance.
        if (spatialDistance != -1)
            nearestEvents = (filterBySpatialDistance(nearestEvents, spatialDistance, MainActivity.latitude, MainActivity.longitude));

        return nearestEvents;
    }



    /**
     * Steps one hour at a time from timeStamp and asks the database for events at each instant, so
     * maxDistance 3 makes four queries: now, +1h, +2h and +3h. Each event keeps the hour offset of
     * the first step that returned it and gets its distance in km, or -1 when there is no
     * location.
     */
    List<NearbyEvent> getEventsByTimeDistance(int maxDistance, long timeStamp)
    {
        List<NearbyEvent> nearebyEvents = new ArrayList<>();

        // The <= makes the loop inclusive, so it runs maxDistance + 1 steps.
        for (int i = 0; i <= maxDistance; i++)
        {
            List<NearbyEvent> candidateEvents = peykArtDatabase.getEventsByTimeStamp(timeStamp);

            for (NearbyEvent candidateEvent: candidateEvents) {
                boolean add = true;

                // Set before the duplicate check. A skipped duplicate is never added, so the list
                // keeps the entry from the earlier step.
                candidateEvent.setTimeDistance(i);

                // Linear scan by id, so merging costs time proportional to the product of
                // candidates and events already kept.
                for (NearbyEvent nearbyEvent: nearebyEvents) {
                    if (nearbyEvent.getId() == candidateEvent.getId())
                        add = false;

                    if (add == false)
                        break;
                }

                if (add)
                {
                    candidateEvent.setSpatialDistance(-1);

                    EventLocation location = candidateEvent.getLocation();
                    double distance;

                    // Distance is computed only when a location exists. The coordinates used come
                    // from MainActivity.latitude and longitude, not from the location object.
                    if (MainActivity.location == null)
                    {
                        distance = -1;
                    }
                    else
                    {
                        double distanceInMeter = calculateDistance(location.getLatitude(), location.getLongitude() ,MainActivity.latitude, MainActivity.longitude);
                        distance = distanceInMeter / 1000;
                    }

                    candidateEvent.setSpatialDistance(distance);
                    nearebyEvents.add(candidateEvent);
                }
            }

            // Advances by 3600 seconds, one hour, matching the seconds-based timestamp.
            timeStamp += 60 * 60;
        }

        return nearebyEvents;
    }



    /**
     * Keeps events within maxDistance km, limit included, and stamps each kept event with its
     * distance. For example, an event 2.4 km away passes a 3 km limit, while one 3.2 km away is
     * dropped. Input order is preserved and a new list is returned.
     */
    List<NearbyEvent> filterBySpatialDistance(List<NearbyEvent> events, int maxDistance, double latitude, double longitude)
    {
        List<NearbyEvent> filteredEvents = new ArrayList<>();

        for (NearbyEvent curEvent: events)
        {
            EventLocation location = curEvent.getLocation();
            double distanceInMeter = calculateDistance(location.getLatitude(), location.getLongitude(), latitude, longitude);
            double distanceInKm = distanceInMeter / 1000;

            // The comparison is in kilometres, the same unit as the wheel values 1 to 5.
            if (distanceInKm <= maxDistance)
            {
                curEvent.setSpatialDistance(distanceInKm);
                filteredEvents.add(curEvent);
            }
        }

        return filteredEvents;
    }




    /**
     * Haversine great-circle distance: a is the squared half-chord between the points, c is the
     * central angle in radians, and dist is that angle times the earth radius in miles.
     */
    public double calculateDistance(double lat1, double lng1, double lat2, double lng2)
    {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = (earthRadius * c);

        // At 1609 m per mile, miles become metres. Two points one degree of latitude apart give c
        // of about 0.017453, so about 69.09 miles, or about 111,170 m.
        int meterConversion = 1609;

        return dist * meterConversion;  // in meter
    }

}
