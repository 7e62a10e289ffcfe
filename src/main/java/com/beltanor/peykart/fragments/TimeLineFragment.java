/*
 * Shows the events of the next twenty days, starting today, as a list grouped by day with pinned
 * day headers, read from the local database by a background task. onCreateView inflates the
 * layout, wires the tap and long-press handlers and starts FetchEventsTask, whose onPostExecute
 * hands its day list, event map and a new adapter to the fragment. A tap opens the event's details
 * when they are stored locally, and otherwise starts a network fetch chosen by the event's
 * category. A long press offers to add the event to the calendar. A "CATEGORIES_CHANGED"
 * broadcast, or a call to fetchEvents, reloads the list.
 */
package com.beltanor.peykart.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.Settings;
import com.beltanor.peykart.activities.EventDetailsActivity;
import com.beltanor.peykart.adapters.TimeLineSectionedAdapter;
import com.beltanor.peykart.asynctasks.AddEventToCalendarTask;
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
import com.beltanor.peykart.beans.Day;
import com.beltanor.peykart.beans.Event;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WarningDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * The click handlers read arrayListDays, hashMapEvents and timeLineSectionedAdapter, so they work
 * only after the first FetchEventsTask has finished its onPostExecute.
 */
public class TimeLineFragment extends Fragment {

	Context context;

	View rootView;
	TextView textCurrentPersianDate;
	TextView textCurrentChristianDate;
	TextView textEmptyMessage;

	/**
	 * Holds only the days that have at least one event, in date order. The section index of a list
	 * row is an index into this list.
	 */
	private List<Day> arrayListDays;
	/**
	 * Keyed by the same Day objects that are stored in arrayListDays, so each lookup finds its
	 * entry by that shared instance. It also holds entries with empty lists for days that have no
	 * events.
	 */
	private HashMap<Day, List<Event>> hashMapEvents;

	int firstVisibleItem, totalItemCount;

	BroadcastReceiver broadcastReceiver;

	/**
	 * Static, so it points at the list of whichever instance ran onCreateView last; jumpToTop
	 * depends on this.
	 */
	static PinnedHeaderListView listTimeLine;
	ViewGroup.MarginLayoutParams params;

	public TimeLineFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);

		// The application context outlives the activity, so the background task can use it to
		// build Day objects and load drawables.
		context = getActivity().getApplicationContext();

		listTimeLine = (PinnedHeaderListView) rootView
				.findViewById(R.id.pinnedListTimeLine);
		textEmptyMessage = (TextView) rootView
				.findViewById(R.id.textEmptyMessage);

		this.rootView = rootView;
		peykArtDatabase = PeykArtDatabase.getInstance(context);

		listTimeLine
				.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

					@Override
					public void onSectionClick(AdapterView<?> adapterView,
							View view, int section, long id) {

					}

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int section, int position, long id) {

						// This listener already passes the section and the position within that
						// section, so no conversion from the raw row position is needed here,
						// unlike in the long-press handler.
						Day group = arrayListDays.get(section);
						List<Event> childs = hashMapEvents.get(group);

						final Event event = childs.get(position);

						long eventId = event.getId();
						int eventCategory = event.getCategory().getCategoryId();

						// Details already stored for this id and category are shown at once with
						// no network use. The fetch tasks below are reached only on a local miss.
						if (peykArtDatabase.isEventDetailsExist(event.getId(),
								eventCategory)) {

							// show event details

							Intent intent = new Intent(getActivity(),
									EventDetailsActivity.class);

							// The details screen receives the event id and the day's timestamp in
							// seconds, because the same event can appear on several days.
							intent.putExtra("event_id", eventId);
							intent.putExtra("timestamp", group.getTimeStamp());
							startActivity(intent);

						}

						// event details
						else {

							// On a local miss with no network, the user sees a notice and nothing
							// is started.
							if (!NetworkUtils.isNetworkAvailable(getActivity())) {

								new AnnounceDialog(getActivity(), getResources()
										.getString(
												R.string.message_no_internet_connection),
										null, false).show();

								return;

							}

							// Theater
							if (eventCategory == 1) {

								FetchTheaterDetailsTask fetchTheaterDetailsTask = new FetchTheaterDetailsTask(
										getActivity(), event.getId(),
										group.getTimeStamp());

								fetchTheaterDetailsTask.execute();

							}

							// New Media

							else if (eventCategory == 2) {

								FetchNewMediaDetailsTask fetchNewMediaDetailsTask = new FetchNewMediaDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchNewMediaDetailsTask.execute();

							}

							// Graphic Design

							else if (eventCategory == 3) {

								FetchGraphicDesignDetailsTask fetchGraphicDesignDetailsTask = new FetchGraphicDesignDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchGraphicDesignDetailsTask.execute();

							}

							// Photography

							else if (eventCategory == 4) {

								FetchPhotographyDetailsTask fetchPhotographyDetailsTask = new FetchPhotographyDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchPhotographyDetailsTask.execute();

							}

							// Movie

							else if (eventCategory == 5) {

								FetchMovieDetailsTask fetchMovieDetailsTask = new FetchMovieDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchMovieDetailsTask.execute();

							}

							// Book

							else if (eventCategory == 6) {

								FetchBookDetailsTask fetchBookDetailsTask = new FetchBookDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchBookDetailsTask.execute();

							}

							// Sculpture

							else if (eventCategory == 7) {

								FetchSculptureDetailsTask fetchSculptureDetailsTask = new FetchSculptureDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchSculptureDetailsTask.execute();

							}

							// Concert

							else if (eventCategory == 8) {

								FetchConcertDetailsTask fetchConcertDetailsTask = new FetchConcertDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchConcertDetailsTask.execute();

							}

							// Drawing

							else if (eventCategory == 9) {

								FetchDrawingDetailsTask fetchDrawingDetailsTask = new FetchDrawingDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchDrawingDetailsTask.execute();

							}

							// Video

							else if (eventCategory == 10) {

								FetchVideoDetailsTask fetchVideoDetailsTask = new FetchVideoDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchVideoDetailsTask.execute();

							}

							// Experimental

							else if (eventCategory == 11) {

								FetchExperimentalDetailsTask fetchExperimentalDetailsTask = new FetchExperimentalDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchExperimentalDetailsTask.execute();

							}

							// Digital Arts

							else {

								FetchDigitalArtsDetailsTask fetchDigitalArtsDetailsTask = new FetchDigitalArtsDetailsTask(
										getActivity(), eventId,
										group.getTimeStamp());

								fetchDigitalArtsDetailsTask.execute();

							}

						}

					}
				});

		listTimeLine
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> listView,
							View itemView, int itemPosition, long itemId) {

						// The raw row position counts header rows as well. The adapter converts it
						// into a section and an index inside that section.
						int positionInSection = timeLineSectionedAdapter
								.getPositionInSectionForPosition(itemPosition);
						int section = timeLineSectionedAdapter
								.getSectionForPosition(itemPosition);

						// A value of -1 means the pressed row is a day header. The press is still
						// consumed, so no normal click follows.
						if (positionInSection == -1) {
							return true;
						}

						final Day group = arrayListDays.get(section);
						List<Event> childs = hashMapEvents.get(group);

						final Event event = childs.get(positionInSection);

						// The check is made per event id and per day timestamp, so the same event
						// can still be added for a different day.
						if (peykArtDatabase.isEventInCalendar(event.getId(),
								group.getTimeStamp())) {

							new AnnounceDialog(
									getActivity(),
									getResources()
											.getString(
													R.string.message_event_already_exists_in_calendar),
									null, false).show();

						} else {

							// AddEventToCalendarTask.running is a static flag, so only one add can
							// be in progress at a time across the whole app. While it is set, the
							// user gets a notice instead of the confirmation prompt.
							if (!AddEventToCalendarTask.running) {

								// The task is started only if the user confirms in the dialog. The
								// event and the group are final so this runnable can capture them.
								Runnable yesRunnable = new Runnable() {
									public void run() {

										// add event to calendar

										AddEventToCalendarTask addEventToCalendarTask = new AddEventToCalendarTask(
												getActivity(), event.getId(),
												group.getTimeStamp(), null);

										addEventToCalendarTask.execute();

									}
								};

								// The prompt text is two fixed strings with the day's
								// getPersianShortDate value inserted between them.
								WarningDialog warningDialog = new WarningDialog(
										getActivity(),
										"\u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0627\u06cc\u0646 \u0631\u0648\u06cc\u062f\u0627\u062f \u0631\u0627 \u0628\u0631\u0627\u06cc \u0631\u0648\u0632 "
												+ group.getPersianShortDate()
												+ " \u062f\u0631 \u062a\u0642\u0648\u06cc\u0645 \u0634\u062e\u0635\u06cc \u062e\u0648\u062f \u062b\u0628\u062a \u06a9\u0646\u06cc\u062f\u061f",
										yesRunnable);

								warningDialog.show();

							} else {

								new AnnounceDialog(
										getActivity(),
										getResources()
												.getString(
														R.string.message_another_event_is_being_added),
										null, false).show();

							}

						}

						// Returning true consumes the long press in every branch, so onItemClick
						// never runs for the same gesture.
						return true;
					}
				});

		FetchEventsTask fetchEventsTask = new FetchEventsTask();
		fetchEventsTask.execute();

		return rootView;

	}

	/**
	 * Builds twenty days of timeline data off the UI thread. Each day's events are given a
	 * timeline node drawable that depends on their position within the day. onPostExecute then
	 * publishes the data and a fresh adapter on the UI thread, and shows either the list or the
	 * empty message.
	 */
	private class FetchEventsTask extends AsyncTask<Void, Void, Boolean> {

		// Filled in the background; the fragment's fields, which the click handlers read, take
		// them only in onPostExecute, together with the adapter made of them.
		private List<Day> arrayListDays;
		private HashMap<Day, List<Event>> hashMapEvents;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Becomes true as soon as any of the twenty days has at least one event. It stays
			// false only if all twenty days are empty.
			boolean status = false;

			Calendar currentDateCalendar = Calendar.getInstance();

			// The task's own lists, so a tap during a reload still reads the lists it sees.
			arrayListDays = new ArrayList<Day>();
			hashMapEvents = new HashMap<Day, List<Event>>();

			for (int i = 0; i < 20; i++) {

				// The Calendar gives milliseconds, and dividing by 1000 turns that into seconds.
				// The time of day comes from the moment the task runs and is kept on every later
				// day.
				long timeStamp = currentDateCalendar.getTimeInMillis() / 1000;

				Day eventDate = new Day(context, timeStamp);

				List<Event> arrayListEvents = peykArtDatabase
						.getEventsByDate(currentDateCalendar);

				// Node choice, traced for three events: index 0 gets timeline_node_if, index 2
				// (the last) gets timeline_node_nfie, and the loop gives index 1 timeline_node_nf.
				// With two events the loop does not run. A single event gets timeline_node_ifie
				// instead.
				if (arrayListEvents.size() > 1) {

					status = true;

					arrayListDays.add(eventDate);

					arrayListEvents.get(0).setNode(
							context.getResources().getDrawable(
									R.drawable.timeline_node_if));
					arrayListEvents.get(arrayListEvents.size() - 1).setNode(
							context.getResources().getDrawable(
									R.drawable.timeline_node_nfie));

					for (int j = 1; j < arrayListEvents.size() - 1; j++) {

						arrayListEvents.get(j).setNode(
								context.getResources().getDrawable(
										R.drawable.timeline_node_nf));

					}

				} else if (arrayListEvents.size() == 1) {

					status = true;

					arrayListDays.add(eventDate);

					arrayListEvents.get(0)
							.setNode(
									context.getResources()
											.getDrawable(
													R.drawable.timeline_node_ifie));

				}

				// The day is stored in the map even when it has no events, but it is added to
				// arrayListDays only in the two branches above, so empty days never appear as
				// sections.
				hashMapEvents.put(eventDate, arrayListEvents);

				// Adding one to DATE rolls over month and year boundaries, so twenty passes cover
				// twenty days in a row.
				currentDateCalendar.add(Calendar.DATE, 1);

			}

			return status;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// The fragment's fields are replaced together with the adapter, on the UI thread, so
			// handlers never pair an old adapter with new lists.
			TimeLineFragment.this.arrayListDays = arrayListDays;
			TimeLineFragment.this.hashMapEvents = hashMapEvents;
			timeLineSectionedAdapter = new TimeLineSectionedAdapter(
					getActivity(), arrayListDays, hashMapEvents);

			listTimeLine.setAdapter(timeLineSectionedAdapter);

			// INVISIBLE hides the list but keeps its place in the layout. The empty message takes
			// its place only when no day has any events.
			if (!result) {

				textEmptyMessage.setVisibility(View.VISIBLE);

				listTimeLine.setVisibility(View.INVISIBLE);

			} else {

				textEmptyMessage.setVisibility(View.INVISIBLE);

				listTimeLine.setVisibility(View.VISIBLE);

			}

		}

	}

	Day currentDay;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A new receiver is made on each attach and is unregistered in onDetach, so attach and
		// detach must stay paired.
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// before onCreateView the view fetches the events itself
				if (rootView == null)
					return;
				FetchEventsTask fetchEventsTask = new FetchEventsTask();
				fetchEventsTask.execute();
			}
		};

		getActivity().registerReceiver(broadcastReceiver,
				new IntentFilter("CATEGORIES_CHANGED"));

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// getActivity() is still set at this point because super.onDetach() does not clear it, so
		// the same activity that registered the receiver unregisters it.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Public entry point for a reload. It starts a new task each time and does not wait for or
	 * cancel one that is already running.
	 */
	public void fetchEvents() {
		FetchEventsTask fetchEventsTask = new FetchEventsTask();
		fetchEventsTask.execute();
	}

	int[] listLocationOnScreen = new int[2];

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The list's top edge on screen, taken as the action bar height, is stored for shared use
		// through Settings, once the list is laid out.
		listTimeLine.post(new Runnable() {

			@Override
			public void run() {
				// Fills the array as x then y, so index 1 holds the list's top edge on screen.
				listTimeLine.getLocationOnScreen(listLocationOnScreen);

				Settings.actionBarHeight = listLocationOnScreen[1];
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	PeykArtDatabase peykArtDatabase;
	TimeLineSectionedAdapter timeLineSectionedAdapter;

	int positionType;

	/**
	 * Scrolls the list of the most recently created instance back to its first row. It needs
	 * onCreateView to have run at least once.
	 */
	public static void jumpToTop() {

		listTimeLine.smoothScrollToPosition(0);

	}

	AbsListView.OnScrollListener onScrollListener;

}
