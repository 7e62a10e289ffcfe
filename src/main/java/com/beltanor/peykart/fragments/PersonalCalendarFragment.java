/*
 * Shows the user's planned events from the local database, queried with the current time in
 * seconds, with a message view shown in place of an empty list. A tap opens EventDetailsActivity
 * when the event's details are already stored; otherwise, if the network is up, it starts the
 * fetch task that matches the event's category id. A long press asks for confirmation and then
 * runs RemoveEventFromCalendarTask. A receiver registered in onAttach and removed in onDetach
 * reloads the list on each "CALENDAR_CHANGED" broadcast, so changes announced elsewhere refresh
 * the screen without recreating the view.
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
import com.beltanor.peykart.adapters.PersonalCalendarArrayAdapter;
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
import com.beltanor.peykart.asynctasks.RemoveEventFromCalendarTask;
import com.beltanor.peykart.beans.CalendarEvent;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WarningDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.util.Calendar;
import java.util.List;

public class PersonalCalendarFragment extends Fragment {

    ListView listCalendar;
    TextView textCalendarMessage;

    /**
     * Backing list shared by the adapter and both click listeners; the receiver replaces it
     * together with the adapter so list positions keep matching its elements.
     */
    List<CalendarEvent> plannedEvents;

    PersonalCalendarArrayAdapter personalCalendarArrayAdapter;
    PeykArtDatabase peykArtDatabase;

    /**
     * Created anew on each attach; onDetach must pass this same instance for unregisterReceiver to
     * find the registration.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_personal_calendar, container, false);

        peykArtDatabase = PeykArtDatabase.getInstance(getActivity());

        listCalendar = (ListView) rootView.findViewById(R.id.listCalendar);
        textCalendarMessage = (TextView) rootView.findViewById(R.id.textCalendarMessage);

        listCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                CalendarEvent selectedEvent = plannedEvents.get(position);
                long eventId = selectedEvent.getId();
                int categoryId = selectedEvent.getCategory().getCategoryId();
                long timeStamp = selectedEvent.getDate().getTimeStamp();

                // Details are looked up by both event id and category id; only a miss leads to a
                // network fetch, while a hit opens the details screen directly.
                if (!peykArtDatabase.isEventDetailsExist(eventId, categoryId)) {

                    // Without a connection nothing is fetched; the user only sees the
                    // no-connection message from resources.
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        AnnounceDialog announceDialog = new AnnounceDialog(getActivity(), getResources().getString(R.string.message_no_internet_connection), null, false);
                        announceDialog.show();
                    } else {
                        // Category ids 1 to 11 each select their own fetch task, and any other id,
                        // including 0 or a negative one, falls through to
                        // FetchDigitalArtsDetailsTask. Each task gets the activity, event id and
                        // timestamp; nothing in this branch starts EventDetailsActivity itself.
                        if (categoryId == 1) {
                            FetchTheaterDetailsTask fetchTheaterDetailsTask =
                                    new FetchTheaterDetailsTask(getActivity(), eventId, timeStamp);

                            fetchTheaterDetailsTask.execute();
                        } else if (categoryId == 2) {
                            FetchNewMediaDetailsTask fetchNewMediaDetailsTask =
                                    new FetchNewMediaDetailsTask(getActivity(), eventId, timeStamp);
                            fetchNewMediaDetailsTask.execute();
                        } else if (categoryId == 3) {
                            FetchGraphicDesignDetailsTask fetchGraphicDesignDetailsTask =
                                    new FetchGraphicDesignDetailsTask(getActivity(), eventId, timeStamp);
                            fetchGraphicDesignDetailsTask.execute();
                        } else if (categoryId == 4) {
                            FetchPhotographyDetailsTask fetchPhotographyDetailsTask =
                                    new FetchPhotographyDetailsTask(getActivity(), eventId, timeStamp);
                            fetchPhotographyDetailsTask.execute();
                        } else if (categoryId == 5) {
                            FetchMovieDetailsTask fetchMovieDetailsTask =
                                    new FetchMovieDetailsTask(getActivity(), eventId, timeStamp);
                            fetchMovieDetailsTask.execute();
                        } else if (categoryId == 6) {
                            FetchBookDetailsTask fetchBookDetailsTask =
                                    new FetchBookDetailsTask(getActivity(), eventId, timeStamp);
                            fetchBookDetailsTask.execute();
                        } else if (categoryId == 7) {
                            FetchSculptureDetailsTask fetchSculptureDetailsTask =
                                    new FetchSculptureDetailsTask(getActivity(), eventId, timeStamp);
                            fetchSculptureDetailsTask.execute();
                        } else if (categoryId == 8) {
                            FetchConcertDetailsTask fetchConcertDetailsTask =
                                    new FetchConcertDetailsTask(getActivity(), eventId, timeStamp);
                            fetchConcertDetailsTask.execute();
                        } else if (categoryId == 9) {
                            FetchDrawingDetailsTask fetchDrawingDetailsTask =
                                    new FetchDrawingDetailsTask(getActivity(), eventId, timeStamp);
                            fetchDrawingDetailsTask.execute();
                        } else if (categoryId == 10) {
                            FetchVideoDetailsTask fetchVideoDetailsTask =
                                    new FetchVideoDetailsTask(getActivity(), eventId, timeStamp);
                            fetchVideoDetailsTask.execute();
                        } else if (categoryId == 11) {
                            FetchExperimentalDetailsTask fetchExperimentalDetailsTask =
                                    new FetchExperimentalDetailsTask(getActivity(), eventId, timeStamp);
                            fetchExperimentalDetailsTask.execute();
                        } else {
                            FetchDigitalArtsDetailsTask fetchDigitalArtsDetailsTask =
                                    new FetchDigitalArtsDetailsTask(getActivity(), eventId, timeStamp);
                            fetchDigitalArtsDetailsTask.execute();
                        }
                    }
                } else {
                    // Passes both the event id and the timestamp as extras to the details screen.
                    Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                    intent.putExtra("event_id", selectedEvent.getId());
                    intent.putExtra("timestamp", timeStamp);
                    startActivity(intent);
                }
            }
        });

        listCalendar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                CalendarEvent selectedEvent = plannedEvents.get(position);
                // Declared final so the confirmation Runnable below can capture them.
                final long eventId = selectedEvent.getId();
                final long timeStamp = selectedEvent.getDate().getTimeStamp();

                // Runs only if the user confirms in the WarningDialog, so network availability is
                // checked at confirmation time, not when the press happens.
                Runnable deleteRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                            // With no network an announcement dialog is shown and the event is not
                            // removed.
                            AnnounceDialog announceDialog = new AnnounceDialog(getActivity(), "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a.", null, true);
                            announceDialog.show();
                        } else {
                            RemoveEventFromCalendarTask removeEventFromCalendarTask =
                                    new RemoveEventFromCalendarTask(getActivity(), eventId, timeStamp, null);

                            removeEventFromCalendarTask.execute();
                        }
                    }
                };

                WarningDialog warningDialog = new WarningDialog(getActivity(), "\u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0627\u06cc\u0646 \u0631\u0648\u06cc\u062f\u0627\u062f \u0631\u0627 \u0627\u0632 \u062a\u0642\u0648\u06cc\u0645 \u0634\u062e\u0635\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f\u061f", deleteRunnable);
                warningDialog.show();
                // Returning true consumes the long press so the normal item click does not also
                // fire.
                return true;
            }
        });

        Calendar calendar = Calendar.getInstance();
        // Same seconds conversion as elsewhere: the millisecond time from Calendar divided by
        // 1000.
        plannedEvents = peykArtDatabase.getPlannedEvents(calendar.getTimeInMillis() / 1000);

        personalCalendarArrayAdapter = new PersonalCalendarArrayAdapter(getActivity(), R.layout.item_calendar_event, plannedEvents);
        listCalendar.setAdapter(personalCalendarArrayAdapter);

        // The message is shown only for an empty list and hidden otherwise; the receiver repeats
        // this choice on every reload.
        if (plannedEvents.size() == 0) {
            textCalendarMessage.setVisibility(View.VISIBLE);
        } else {
            textCalendarMessage.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // Registering at attach time means broadcasts can arrive before any view exists, which the
        // null check on listCalendar handles.
        super.onAttach(activity);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // before onCreateView the page loads the list itself
                if (listCalendar == null)
                    return;
                Calendar calendar = Calendar.getInstance();

                // Builds a new adapter over the fresh list instead of updating the old one, so the
                // listeners, which read plannedEvents, index the new data.
                plannedEvents = peykArtDatabase.getPlannedEvents(calendar.getTimeInMillis() / 1000);
                personalCalendarArrayAdapter = new PersonalCalendarArrayAdapter(getActivity(), R.layout.item_calendar_event, plannedEvents);
                listCalendar.setAdapter(personalCalendarArrayAdapter);

                if (plannedEvents.size() == 0) {
                    textCalendarMessage.setVisibility(View.VISIBLE);
                } else {
                    textCalendarMessage.setVisibility(View.GONE);
                }

            }
        };

        // Registers on the activity for the "CALENDAR_CHANGED" action only.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("CALENDAR_CHANGED"));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes the receiver registered in onAttach; since each attach registers a new one, this
        // pairing keeps one live registration per attachment.
        getActivity().unregisterReceiver(broadcastReceiver);
    }
}
