/*
 * Hosts the app's main five-page screen and keeps the local database in step with the server. On
 * create it either runs FetchEventsTask, or, with no network, builds the pager from stored data
 * after a two-second wait. FetchEventsTask pulls events, the personal calendar, notifications,
 * sponsor icons, rates and cities into PeykArtDatabase and then builds the pager. Page changes
 * update the title image, the bottom buttons and the distance menu items. Static fields hold the
 * current page, the chosen spatial and time distances and the last device location for other
 * classes to read. The options menu drives popup windows for account actions and the two distance
 * filters, and accepted distance choices are announced with a DISTANCE_SET broadcast.
 */
package com.beltanor.peykart.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.beltanor.peykart.R;
import com.beltanor.peykart.SetAppActive;
import com.beltanor.peykart.UIUtils;
import com.beltanor.peykart.adapters.SpatialDistanceArrayAdapter;
import com.beltanor.peykart.adapters.TimeDistanceArrayAdapter;
import com.beltanor.peykart.beans.CalendarEvent;
import com.beltanor.peykart.beans.Category;
import com.beltanor.peykart.beans.City;
import com.beltanor.peykart.beans.Day;
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.beans.SpatialDistanceItem;
import com.beltanor.peykart.beans.TimeDistanceItem;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WaitDialog;
import com.beltanor.peykart.dialogs.WarningDialog;
import com.beltanor.peykart.fragments.NearestEventsFragment;
import com.beltanor.peykart.fragments.NotificationsFragment;
import com.beltanor.peykart.fragments.PersonalCalendarFragment;
import com.beltanor.peykart.fragments.PopularEventsFragment;
import com.beltanor.peykart.fragments.TimeLineFragment;
import com.beltanor.peykart.network.NetworkUtils;
import com.beltanor.peykart.update.checkUpdate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Pager pages are addressed by the constants below, whose values are also the positions
 * ScreenSlidePagerAdapter maps to fragments: notifications 0, nearest 1, timeline 2, popular 3,
 * calendar 4. Several fields are static so fragments and other classes can read them without a
 * reference to this activity. Because statics outlive the activity, onDestroy resets the two
 * distances.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Position of the page last selected in the pager, or -1 before any selection; onBackPressed
	 * compares it to TIMELINE.
	 */
	public static int currentPage = -1;
	/**
	 * Page that was current before the latest selection; each case of onPageSelected copies
	 * currentPage here before overwriting it.
	 */
	public static int previousPage = -1;
	public static int viewPagerCurrentItem;
	public static WheelView spatialDistanceWheel, timeDistanceWheel;
	/**
	 * Filters for the nearest-events page, taken from the popup lists built in
	 * onCreateOptionsMenu; -1 means no filter on that axis. A list choice cannot leave both at -1,
	 * but both start at -1 and onDestroy resets them to -1.
	 */
	public static int spatialDistance = -1, timeDistance = -1;
	public static final int NEARESTS = 1;
	private static final int NOTIFICATIONS = 0;
	private static final int TIMELINE = 2;
	private static final int POPULARS = 3;
	private static final int CALENDAR = 4;
	public ViewPager mPager;
	ImageView imageTitle;
	WaitDialog loadingDialog;
	PopupWindow popupWindow, spatialDistanceWindow, timeDistanceWindow;
	PeykArtDatabase peykArtDatabase;
	/**
	 * Both menu items are assigned in onCreateOptionsMenu, and onPageSelected dereferences them,
	 * so it relies on the menu having been created first.
	 */
	public MenuItem spatialDistanceMenuItem;
	public MenuItem timeDitanceMenuItem;
	public TimeLineFragment timeLineFragment;
	/**
	 * Provider flags rewritten by getLocation on each call.
	 */
	static boolean isGPSEnabled = false;
	static boolean isNetworkEnabled = false;
	static boolean canGetLocation = false;
	/**
	 * Last known device position, shared with other classes and written by getLocation,
	 * locationListener and the GPS status listener. latitude and longitude are copied from it only
	 * when a non-null fix arrives, so they keep the previous coordinates when a lookup returns
	 * null.
	 */
	public static Location location;
	public static double latitude;
	public static double longitude;
	/**
	 * Passed to requestLocationUpdates: at least 10 metres of movement and 60,000 ms (1000 * 60 *
	 * 1) between updates.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
	static String bestLocationProvider;
	/**
	 * Assigned in onCreate. getLocation and refreshLocation need both of these set first;
	 * otherwise the call inside getLocation's try block throws and the exception is only printed.
	 */
	static LocationManager locationManager;
	static LocationListener locationListener;
	/**
	 * Created only on the online path of onCreate or by ActivationTask, and null otherwise, hence
	 * the null check in onDestroy.
	 */
	FetchEventsTask fetchEventsTask;
	/**
	 * Created only on the offline path of onCreate, to post the delayed pager setup.
	 */
	Handler handler;
	GpsStatus.Listener gpsStatusListener;

	/**
	 * Replaces the shared location with a fresh lookup; callers such as the spatial distance list
	 * run it right before reading location.
	 */
	public static void refreshLocation() {
		location = getLocation();
	}

	/**
	 * The network provider is asked first: locationListener is registered for periodic updates and
	 * the last known network fix is taken. GPS is used only when it is enabled and the network
	 * step left location null. If neither provider is enabled, nothing is requested and the
	 * previous static location is returned unchanged, so the result can be stale or null. Any
	 * exception, such as one from a missing location permission, is printed and the current value
	 * is returned.
	 */
	public static Location getLocation() {
		try {
			// Getting GPS status
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Getting network status
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// canGetLocation is set only in the else branch, and it keeps its old value when both
			// providers are off.
			if (!isGPSEnabled && !isNetworkEnabled) {
				// no network provider is enabled
			} else {
				canGetLocation = true;
				// First get location from Network Provider
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
							locationListener);
					Log.d("Network", "Network");
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}


					}

				}

				// if GPS Enabled get lat/long using GPS Services
				if (isGPSEnabled) {
					// This tests the static field, which may still hold a fix from an earlier call
					// or from the listener; in that case no GPS request is made at all.
					if (location == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
						Log.d("GPS Enabled", "GPS Enabled");
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}

						}

					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return location;
	}
	/**
	 * Sets up the action bar with a custom image title, then decides how the pager is filled. With
	 * a network, FetchEventsTask runs and its onPostExecute builds the adapter; without one, the
	 * wait dialog is shown and the same adapter setup is posted after 2000 ms. Listeners for page
	 * changes, the five bottom buttons, location updates and GPS status are attached afterwards.
	 * They are still in place before either path creates the adapter, since both paths run later
	 * on the main thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		View v = LayoutInflater.from(this).inflate(
				R.layout.title_main, null);
		imageTitle = (ImageView) v.findViewById(R.id.imageActionBarTitle);
		imageTitle.setImageResource(R.drawable.title_timeline);
		getSupportActionBar().setCustomView(v);
		loadingDialog = new WaitDialog(MainActivity.this, getResources()
				.getString(R.string.message_loading));



		// Any exception from SetAppActive is printed, so it cannot stop the rest of the screen
		// from being set up.
		try{
			new SetAppActive(MainActivity.this);
		}catch(Exception e){
			e.printStackTrace();
		}
		new checkUpdate(this);
		// PeykArtDatabase.getInstance supplies the database that FetchEventsTask fills and the
		// pager fragments read.
		peykArtDatabase = PeykArtDatabase.getInstance(this);
		mPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 4 keeps the other four of the five pages alive next to the current one, so
		// their fragments are not rebuilt when switching pages.
		mPager.setOffscreenPageLimit(4);
		final ImageView timelineButton = (ImageView) findViewById(R.id.btn_timeline);
		final ImageView notificationButton = (ImageView) findViewById(R.id.btn_notification);
		final ImageView heartButton = (ImageView) findViewById(R.id.btn_heart);
		final ImageView distanceButton = (ImageView) findViewById(R.id.btn_distance);
		final ImageView calendarButton = (ImageView) findViewById(R.id.btn_calendar);
		// This branch decides who builds the pager adapter; handler exists only in the else
		// branch, which onDestroy accounts for with its null check.
		if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
			fetchEventsTask = new FetchEventsTask();
			fetchEventsTask.execute();
		} else {
			// The wait dialog covers the two-second delay and is dismissed by the runnable once
			// the pager is set.
			loadingDialog.show();
			handler = new Handler();
			Runnable r = new Runnable() {

				@Override
				public void run() {

					// timeLineFragment must be assigned before setAdapter, because
					// ScreenSlidePagerAdapter.getItem returns this field for the TIMELINE
					// position.
					timeLineFragment = new TimeLineFragment();
					PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(
							getSupportFragmentManager());
					mPager.setAdapter(mPagerAdapter);
					mPager.setCurrentItem(TIMELINE);
					loadingDialog.dismiss();
				}
			};

			// without network, the pages are shown from local data after a short delay
			handler.postDelayed(r, 2000);
		}
		// Each case records the previous page, updates the title image and marks only the matching
		// bottom button as selected. The two distance menu items are hidden on every page except
		// nearest. On nearest they are shown when at least one distance is set; otherwise they
		// keep whatever visibility they had. Example: moving from timeline (2) to nearest (1) with
		// spatialDistance 3 sets previousPage 2 and currentPage 1, and shows both items.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				viewPagerCurrentItem = position;
				switch (position) {
					case NOTIFICATIONS:
						previousPage = currentPage;
						currentPage = NOTIFICATIONS;
						setCustomTitleText(R.drawable.title_notif);
						distanceButton.setImageResource(R.drawable.distance);
						timelineButton.setImageResource(R.drawable.timeline);
						calendarButton.setImageResource(R.drawable.calendar);
						heartButton.setImageResource(R.drawable.heart);
						notificationButton
								.setImageResource(R.drawable.notification_selected);
						spatialDistanceMenuItem.setVisible(false);
						timeDitanceMenuItem.setVisible(false);
						break;
					case NEARESTS: {
						previousPage = currentPage;
						currentPage = NEARESTS;
						setCustomTitleText(R.drawable.title_nearest);
						distanceButton
								.setImageResource(R.drawable.distance_selected);
						timelineButton.setImageResource(R.drawable.timeline);
						calendarButton.setImageResource(R.drawable.calendar);
						heartButton.setImageResource(R.drawable.heart);
						notificationButton.setImageResource(R.drawable.notification);
						// The single | evaluates both comparisons, which gives the same result as
						// || here because neither side has effects.
						if (spatialDistance != -1 | timeDistance != -1) {
							spatialDistanceMenuItem.setVisible(true);
							timeDitanceMenuItem.setVisible(true);
						}
						break;
					}
					case TIMELINE:
						previousPage = currentPage;
						currentPage = TIMELINE;
						setCustomTitleText(R.drawable.title_timeline);
						distanceButton.setImageResource(R.drawable.distance);
						timelineButton
								.setImageResource(R.drawable.timeline_selected);
						calendarButton.setImageResource(R.drawable.calendar);
						heartButton.setImageResource(R.drawable.heart);
						notificationButton.setImageResource(R.drawable.notification);
						spatialDistanceMenuItem.setVisible(false);
						timeDitanceMenuItem.setVisible(false);
						break;
					case POPULARS:
						previousPage = currentPage;
						currentPage = POPULARS;
						setCustomTitleText(R.drawable.title_popular);
						distanceButton.setImageResource(R.drawable.distance);
						timelineButton.setImageResource(R.drawable.timeline);
						calendarButton.setImageResource(R.drawable.calendar);
						heartButton.setImageResource(R.drawable.heart_selected);
						notificationButton.setImageResource(R.drawable.notification);
						spatialDistanceMenuItem.setVisible(false);
						timeDitanceMenuItem.setVisible(false);
						break;
					case CALENDAR:
						previousPage = currentPage;
						currentPage = CALENDAR;
						setCustomTitleText(R.drawable.title_calendar);
						distanceButton.setImageResource(R.drawable.distance);
						timelineButton.setImageResource(R.drawable.timeline);
						calendarButton
								.setImageResource(R.drawable.calendar_selected);
						heartButton.setImageResource(R.drawable.heart);
						notificationButton.setImageResource(R.drawable.notification);
						spatialDistanceMenuItem.setVisible(false);
						timeDitanceMenuItem.setVisible(false);
						break;
					default:
						break;
				}
			}
		});

		// Tapping the timeline button while already on the timeline scrolls it to the top instead
		// of re-selecting the page.
		timelineButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (mPager.getCurrentItem() == TIMELINE)

					TimeLineFragment.jumpToTop();
				else {
					mPager.setCurrentItem(TIMELINE);

				}
			}
		});

		notificationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPager.setCurrentItem(NOTIFICATIONS);
			}
		});

		heartButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPager.setCurrentItem(POPULARS);
			}
		});

		distanceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPager.setCurrentItem(NEARESTS);
			}
		});

		calendarButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPager.setCurrentItem(CALENDAR);
			}
		});

		// The location objects must exist before any getLocation call; the GPS listener below
		// calls refreshLocation when GPS starts.
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// Receives the updates registered by getLocation and writes them into the shared static
		// fields; the provider callbacks do nothing.
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				MainActivity.location = location;
				if (location != null) {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
				}
			}

			@Override
			public void onProviderDisabled(String arg0) {
			}

			@Override
			public void onProviderEnabled(String arg0) {
			}

			@Override
			public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
			}
		};
		// On GPS_EVENT_STARTED the location is refreshed; satellite status and other events change
		// nothing. The coordinate copy after refreshLocation repeats what getLocation already does
		// for a non-null fix.
		gpsStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				switch (event) {
					case GpsStatus.GPS_EVENT_STARTED:
						refreshLocation();
						if (location != null) {
							longitude = location.getLongitude();
							latitude = location.getLatitude();
						}
						break;
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						break;
				}
			}
		};
		// Paired with removeGpsStatusListener in onDestroy.
		locationManager.addGpsStatusListener(gpsStatusListener);

	}

	/**
	 * Builds three popup windows each time the menu is created: the overflow popup with account
	 * actions, and the spatial and time distance lists. The distance menu items start hidden, and
	 * onPageSelected shows them on the nearest page. Each window is focusable and can be dismissed
	 * by an outside touch; onOptionsItemSelected opens and closes them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		getMenuInflater().inflate(R.menu.main, menu);
		spatialDistanceMenuItem = menu.findItem(R.id.action_spatial_distance);
		timeDitanceMenuItem = menu.findItem(R.id.action_time_distance);
		spatialDistanceMenuItem.setVisible(false);
		timeDitanceMenuItem.setVisible(false);
		popupWindow = new PopupWindow(inflater.inflate(R.layout.menu_main,
				null, false), LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// These views are looked up in the popup's own content view, not in the activity layout.
		final View signOutView = popupWindow.getContentView().findViewById(
				R.id.layoutSignOut);
		final View timelineCustomizeView = popupWindow.getContentView()
				.findViewById(R.id.layoutTimeLineCustomize);
		final View accountSettingView = popupWindow.getContentView()
				.findViewById(R.id.layoutAccountSetting);
		final View feedBackView = popupWindow.getContentView().findViewById(
				R.id.layoutFeedback);
		final View eulaView = popupWindow.getContentView().findViewById(
				R.id.layoutEula);
		final View aboutView = popupWindow.getContentView().findViewById(
				R.id.layoutAbout);

		// About and EULA both open ShowTextActivity, and the "name" extra tells it which text to
		// show.
		aboutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this,
						ShowTextActivity.class);
				intent.putExtra("name", "about_us");
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		eulaView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this,
						ShowTextActivity.class);
				intent.putExtra("name", "eula");
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		feedBackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this,
						FeedbackActivity.class);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		timelineCustomizeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MainActivity.this,
						TimeLineSettingActivity.class));
				popupWindow.dismiss();
			}
		});

		// Sign-out asks for confirmation first, so the work is wrapped in a runnable handed to the
		// WarningDialog. When the runnable runs, it commits "logged in" = false, the same flag
		// onResume checks, before calling signOut.
		signOutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						SharedPreferences prefs = getSharedPreferences(
								"com.beltanor.peykart", MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putBoolean("logged in", false);
						editor.commit();
						signOut();
					}
				};
				WarningDialog warningDialog = new WarningDialog(
						MainActivity.this, getResources().getString(
						R.string.message_warning_sign_out), runnable);
				warningDialog.show();
				popupWindow.dismiss();
			}
		});
		accountSettingView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MainActivity.this,
						AccountSettingActivity.class));
				popupWindow.dismiss();
			}
		});

		/*
		 * ----------------------------distance window---------------------------
		 */

		spatialDistanceWindow = new PopupWindow(inflater.inflate(
				R.layout.menu_spatial_distance, null, false),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		spatialDistanceWindow.setOutsideTouchable(true);
		spatialDistanceWindow.setBackgroundDrawable(new BitmapDrawable());
		ListView listSpatialDistance = (ListView) spatialDistanceWindow
				.getContentView().findViewById(R.id.listSpatialDistance);
		// Choices 1 to 5, plus -1, which clears the spatial filter.
		final ArrayList<SpatialDistanceItem> spatialDistances = new ArrayList<SpatialDistanceItem>();
		spatialDistances.add(new SpatialDistanceItem(1));
		spatialDistances.add(new SpatialDistanceItem(2));
		spatialDistances.add(new SpatialDistanceItem(3));
		spatialDistances.add(new SpatialDistanceItem(4));
		spatialDistances.add(new SpatialDistanceItem(5));
		spatialDistances.add(new SpatialDistanceItem(-1));

		final SpatialDistanceArrayAdapter spatialArrayAdapter = new SpatialDistanceArrayAdapter(
				this, R.layout.item_list_distance, spatialDistances);

		listSpatialDistance.setAdapter(spatialArrayAdapter);
		// refreshLocation runs first, so a distance is kept only when a position is available.
		// With a non-null location, the chosen value is stored and DISTANCE_SET is broadcast. With
		// no location, a dialog offers the location settings screen, the value is put back to -1,
		// and the broadcast is still sent. Example: picking 3 while location is null leaves
		// spatialDistance at -1. Picking -1 is refused with a notice when timeDistance is also -1;
		// otherwise it clears the spatial filter. The window is dismissed in every case.
		listSpatialDistance.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
				refreshLocation();
				if (spatialDistances.get(position).getDistance() != -1) {
					spatialDistance = spatialDistances.get(position)
							.getDistance();
					if (location == null) {
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						};
						WarningDialog locationNotFoundDialog = new WarningDialog(
								MainActivity.this,
								getResources().getString(R.string.location_not_available_msg),
								runnable);
						locationNotFoundDialog.show();
						spatialDistance = -1;
						spatialArrayAdapter.notifyDataSetChanged();
					}

					// This is sent on both paths above, after spatialDistance has settled, so
					// receivers read the final value.
					Intent intent = new Intent("DISTANCE_SET");
					sendBroadcast(intent);
				} else {
					/*
					 * if user selects -1, it means that, he wants that information
					 * not be sorted based on spatial distance if we don't care
					 * TIME distance too, we should let user know that, he want
					 * nothing
					 */
					if (timeDistance == -1
							& spatialDistances.get(position).getDistance() == -1) {
						new AnnounceDialog(
								MainActivity.this,
								"باید حداقل یکی از فاصله های زمانی و مکانی مشخص شوند.",
								null, false).show();
					} else {
						spatialDistance = spatialDistances.get(position)
								.getDistance();
						spatialArrayAdapter.notifyDataSetChanged();

						Intent intent = new Intent("DISTANCE_SET");
						sendBroadcast(intent);
					}
				}
				spatialDistanceWindow.dismiss();
			}
		});

		// Repeats the settings applied right after the window was created.
		spatialDistanceWindow.setOutsideTouchable(true);
		spatialDistanceWindow.setBackgroundDrawable(new BitmapDrawable());

		/*
		 * ----------------------------time distance window---------------------
		 */
		timeDistanceWindow = new PopupWindow(inflater.inflate(
				R.layout.menu_time_distance, null, false),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		timeDistanceWindow.setOutsideTouchable(true);
		timeDistanceWindow.setBackgroundDrawable(new BitmapDrawable());
		ListView listTimeDistance = (ListView) timeDistanceWindow.getContentView().findViewById(R.id.listTimeDistance);
		// Time choices 3, 6, 12, 24, 48 and 72, plus -1, which clears the time filter.
		final ArrayList<TimeDistanceItem> timeDistances = new ArrayList<TimeDistanceItem>();
		timeDistances.add(new TimeDistanceItem(3));
		timeDistances.add(new TimeDistanceItem(6));
		timeDistances.add(new TimeDistanceItem(12));
		timeDistances.add(new TimeDistanceItem(24));
		timeDistances.add(new TimeDistanceItem(48));
		timeDistances.add(new TimeDistanceItem(72));
		timeDistances.add(new TimeDistanceItem(-1));

		final TimeDistanceArrayAdapter timeDistanceArrayAdapter = new TimeDistanceArrayAdapter(this, R.layout.item_list_distance, timeDistances);

		listTimeDistance.setAdapter(timeDistanceArrayAdapter);
		// Mirrors the spatial list but has no location check. -1 is refused when spatialDistance
		// is also -1, and any other pick is stored and broadcast with DISTANCE_SET. Example: with
		// spatialDistance -1, picking 12 sets timeDistance to 12; picking -1 afterwards shows the
		// notice and timeDistance stays 12.
		listTimeDistance.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg2) {
				/*
				 * if user selects -1, it means that, he wants that information
				 * not be sorted based on time distance if we don't care
				 * SPATIAL distance too, we should let user know that, we should
				 * use spatial distance in order to sort data
				 */
				if (timeDistances.get(position).getDistance() == -1
						& spatialDistance == -1) {
					new AnnounceDialog(
							MainActivity.this,
							"باید حداقل یکی از فاصله های زمانی و مکانی مشخص شوند.",
							null, false).show();
				} else {
					timeDistance = timeDistances.get(position).getDistance();
					timeDistanceArrayAdapter.notifyDataSetChanged();

					Intent intent = new Intent("DISTANCE_SET");
					sendBroadcast(intent);
				}

				timeDistanceWindow.dismiss();
			}
		});

		return true;
	}

	/**
	 * Each of the three items toggles its popup, anchored below the item's view. The popup and
	 * spatial cases return true; the time case breaks and falls through to the superclass call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_popup:
				if (popupWindow.isShowing())
					popupWindow.dismiss();
				else
					popupWindow.showAsDropDown(findViewById(R.id.action_popup));
				return true;
			case R.id.action_spatial_distance:
				if (spatialDistanceWindow.isShowing())
					spatialDistanceWindow.dismiss();
				else
					spatialDistanceWindow.showAsDropDown(findViewById(R.id.action_spatial_distance));
				return true;

			case R.id.action_time_distance:
				if (timeDistanceWindow.isShowing()) {
					timeDistanceWindow.dismiss();
				} else
					timeDistanceWindow.showAsDropDown(findViewById(R.id.action_time_distance));
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * this method could be used by each fragment, in order to modify the title
	 * of the action bar dynamically
	 *
	 * @param resource
	 */
	public void setCustomTitleText(int resource) {
		imageTitle.setImageResource(resource);
	}

	/**
	 * Login gate on every resume: a missing "logged in" flag counts as false, so a first run or a
	 * signed-out state opens LoginActivity and finishes this one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences("com.beltanor.peykart",
				MODE_PRIVATE);
		if (!prefs.getBoolean("logged in", false)) {

			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();

		}
	}

	/**
	 * Starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and a "finish" extra, then finishes this
	 * activity; the caller clears the preference flag beforehand.
	 */
	void signOut() {
		Intent intent;
		intent = new Intent(MainActivity.this, LoginActivity.class);
		// clear back stack
		intent.putExtra("finish", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	/**
	 * The static distances are reset so a new instance starts with no filter. cancel(false) lets a
	 * running doInBackground finish its requests but, as AsyncTask does for a cancelled task,
	 * skips onPostExecute, so no adapter is built for a destroyed screen.
	 * removeCallbacksAndMessages(null) drops the delayed offline pager setup. The location
	 * listeners are removed and the view tree is unbound.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		spatialDistance = -1;
		timeDistance = -1;
		// a pending sync or offline load, and the location listeners, end with this screen
		if (fetchEventsTask != null)
			fetchEventsTask.cancel(false);
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		locationManager.removeUpdates(locationListener);
		locationManager.removeGpsStatusListener(gpsStatusListener);
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();
	}

	/**
	 * Walks the view tree depth first. It clears each background drawable's callback so the
	 * drawable no longer refers to its view, recurses into children, then removes them from each
	 * group. Children are visited before removeAllViews, which would otherwise empty the list
	 * being iterated.
	 */
	private void unbindDrawables(View view) {

		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Runs six server exchanges in doInBackground, each in its own try block. A parse or I/O
	 * failure in one is printed, and for some of them announced, while the next exchange still
	 * runs. All but the city request carry the stored email and password. onPostExecute runs on
	 * the main thread whatever the outcome and builds the pager from whatever the database then
	 * holds.
	 */
	private class FetchEventsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// show() is guarded so that a failure to show the dialog does not abort the task.
			try {
				loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			loadingDialog.dismiss();
			/**
			 * Used to delete out of date events
			 */
			Calendar calendar = Calendar.getInstance();
			// Timestamps are kept in seconds: dividing the millisecond clock by 1000 turns 12,345
			// ms into 12. Old data is purged before the fragments are created and read the
			// database.
			peykArtDatabase.deleteUseLessDataByDate(calendar.getTimeInMillis()/1000);

			// Same order as the offline path: the field must be set before setAdapter calls
			// getItem.
			timeLineFragment = new TimeLineFragment();
			PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(
					getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(TIMELINE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			SharedPreferences prefs = getSharedPreferences("com.beltanor.peykart",
					MODE_PRIVATE);
			/**
			 * fetching events
			 */


			JSONObject request = new JSONObject();
			try {
				request.put("email", prefs.getString("user email", null));
				request.put("password", prefs.getString("user password", null));
				// Incremental sync: the server receives the id of the last stored event, 0 on the
				// first run, and the reply is read as the events after it.
				long lastId=prefs.getLong("last event id",0);
				request.put("event_id", lastId);

				String response = NetworkUtils.talkToServer(request.toString(), getResources().getString(R.string.server_address)+"events/event_list/");

				// A literal "null" reply means there is nothing to add.
				if(!response.equals("null")){
					Calendar calendar = Calendar.getInstance();
					TimeZone tz = calendar.getTimeZone();

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					sdf.setTimeZone(tz);
					JSONArray jsonArray = new JSONArray(response);
					int jsonLength = jsonArray.length();
					for (int i = 0; i < jsonLength; i++) {
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						long id = jsonObject.getLong("event_id");
						// Events already present are skipped entirely, including their location
						// and holidays.
						boolean exists = peykArtDatabase.isEventExist(id);
						if (!exists) {
							// Text fields pass through UIUtils.replaceWithArabicNumbers before
							// storage; phone, website and coordinates are stored as received.
							String title = UIUtils.replaceWithArabicNumbers(jsonObject.getString("title"));
							/**
							 * dealing with location
							 */
							JSONObject location = jsonObject.getJSONObject("Location");
							int cityId = location.getInt("city_id");
							long locationId = location.getLong("id");
							// Locations are shared between events, so each one is inserted only
							// the first time its id is seen.
							boolean locationExist = peykArtDatabase.isLocationExist(locationId);
							if (!locationExist) {
								String name = UIUtils.replaceWithArabicNumbers(location.getString("name"));
								String address = UIUtils.replaceWithArabicNumbers(location.getString("address"));
								double latitude = location.getDouble("latitude");
								double longitude = location.getDouble("longitude");
								String phone = location.getString("phone");
								String website = location.getString("website");
								peykArtDatabase.insertLocation(locationId, name, address, latitude,
										longitude, phone, website);
							}
							long startDate = jsonObject.getLong("start_date");
							long finishDate = jsonObject.getLong("finish_date");
							int categoryId = jsonObject.getInt("category_id");
							String description = UIUtils.replaceWithArabicNumbers(jsonObject.getString("description"));
							/**
							 * small image
							 */
							String smallImageUrl = jsonObject.getString("small_image");
							// A non-empty file name becomes a full URL: the server address, the
							// folder, the event id, then the name with spaces turned into %20. An
							// empty name is stored as "". Example: id 42 and "a b.jpg" give the
							// server address followed by files/small_image/42/a%20b.jpg. The large
							// and very large images follow the same rule in their own folders.
							if (smallImageUrl != null & (!smallImageUrl.equals(""))) {
								smallImageUrl = getResources().getString(R.string.server_address) + "files/small_image/" + id + "/" + smallImageUrl.replace(" ", "%20");
							} else
								smallImageUrl = "";
							/**
							 * large image
							 */
							String largeImageUrl = jsonObject.getString("large_image");
							if (largeImageUrl != null & (!largeImageUrl.equals(""))) {
								largeImageUrl = getResources().getString(R.string.server_address) + "files/large_image/" + id + "/" + largeImageUrl.replace(" ", "%20");
							} else
								largeImageUrl = "";
							/**
							 * very large image
							 */
							String veryLargeImageUrl = jsonObject.getString("very_large_image");
							if (veryLargeImageUrl != null & (!veryLargeImageUrl.equals(""))) {
								veryLargeImageUrl = getResources().getString(R.string.server_address) + "files/very_large_image/" + id + "/" + veryLargeImageUrl.replace(" ", "%20");
							} else
								veryLargeImageUrl = "";

							// ave_rate is read as a double and narrowed to float for storage.
							float score = (float) jsonObject.getDouble("ave_rate");
							String startTime = jsonObject.getString("start_time");
							String finishTime = jsonObject.getString("finish_time");
							peykArtDatabase.insertEvent(id, title,
									startDate, finishDate, smallImageUrl,
									largeImageUrl, veryLargeImageUrl,
									categoryId, description, cityId,
									locationId, score, startTime, finishTime);

							/**
							 * specifying last event id for the next request to
							 * server
							 */
							if (i == jsonLength - 1) {
								Editor editor = prefs.edit();
								editor.putLong("last event id", id);
								editor.commit();
							}

							JSONArray closedDaysJson = jsonObject
									.getJSONArray("holidays");
							// Each holiday value is remapped before storage: 0 becomes 6 and then
							// 7, and any other n becomes n - 1 and then n again. Example: [0, 3]
							// is stored as 7 and 3.
							for (int k = 0; k < closedDaysJson.length(); k++) {
								int closedDay = closedDaysJson.getInt(k);
								if (closedDay == 0)
									closedDay = 6;
								else
									closedDay -= 1;
								closedDay++;
								peykArtDatabase.insertClosedDay(id, closedDay);
							}

						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					// Dialogs must be created on the main thread, so the failure notice is posted
					// with runOnUiThread; the same pattern repeats in the catches below.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AnnounceDialog(MainActivity.this, "مشکل در بارگذاری رویدادها.", null, true).show();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AnnounceDialog(MainActivity.this, "مشکل در بارگذاری رویدادها.", null, true).show();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new AnnounceDialog(MainActivity.this, "مشکل در بارگذاری رویدادها.", null, true).show();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			/**
			 * fetching personal calendar
			 */

			ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
			// Calendar entries are first collected in memory, and the stored calendar is replaced
			// only if the whole reply was read without error, so a failed fetch keeps the previous
			// calendar.
			boolean successFetchCalendar = true;

			JSONObject request1 = new JSONObject();
			try {
				request1.put("email", prefs.getString("user email", null));
				request1.put("password", prefs.getString("user password", null));

				String response = NetworkUtils.talkToServer(request1.toString(),
						getResources().getString(R.string.server_address)
								+ "users/calData");

				if (!response.equals("null")) {
					JSONArray jsonArrayCalendarEvents = new JSONArray(response);
					int length = jsonArrayCalendarEvents.length();
					for (int j = 0; j < length; j++) {
						CalendarEvent calendarEvent = new CalendarEvent();
						JSONObject jsonObjectCalendarEvent = jsonArrayCalendarEvents
								.getJSONObject(j);
						long eventId = jsonObjectCalendarEvent.getLong("event_id");
						long date = jsonObjectCalendarEvent.getLong("date");
						calendarEvent.setId(eventId);
						calendarEvent.setDate(new Day(MainActivity.this, date));
						String title = jsonObjectCalendarEvent.getString("title");
						long startDate = jsonObjectCalendarEvent.getLong("start_date");
						long finishDate = jsonObjectCalendarEvent.getLong("finish_date");
						String startTime = jsonObjectCalendarEvent.getString("start_time");
						String finishTime = jsonObjectCalendarEvent.getString("finish_time");
						JSONObject jsonObjectLocation = jsonObjectCalendarEvent
								.getJSONObject("Location");
						int cityId = jsonObjectLocation.getInt("city_id");
						long locationId = jsonObjectLocation.getLong("id");
						String locationName = jsonObjectLocation.getString("name");
						String locationAddress = jsonObjectLocation.getString("address");
						double latitude = jsonObjectLocation.getDouble("latitude");
						double longitude = jsonObjectLocation.getDouble("longitude");
						String locationPhone = jsonObjectLocation.getString("phone");
						String locationWebsite = jsonObjectLocation.getString("website");
						int categoryId = jsonObjectCalendarEvent.getInt("category_id");
						// Unlike the event sync, image names are not checked for being empty, so
						// an empty name still yields a URL ending in the event id and a slash.
						String smallImageUrl = getResources().getString(R.string.server_address)
								+ "files/small_image/"
								+ eventId
								+ "/"
								+ jsonObjectCalendarEvent.getString("small_image").replace(" ", "%20");
						String largeImageUrl = getResources().getString(R.string.server_address)
								+ "files/large_image/"
								+ eventId
								+ "/"
								+ jsonObjectCalendarEvent.getString("large_image").replace(" ", "%20");
						String description = jsonObjectCalendarEvent.getString("description");
						float score = (float) jsonObjectCalendarEvent.getDouble("ave_rate");

						calendarEvent.setTitle(title);
						calendarEvent.setStartDate(new Day(MainActivity.this, startDate));
						calendarEvent.setFinishDate(new Day(MainActivity.this, finishDate));
						calendarEvent.setSmallImageUrl(smallImageUrl);
						calendarEvent.setLargeImageUrl(largeImageUrl);
						calendarEvent.setDescription(description);
						calendarEvent.setScore(score);
						calendarEvent.setStartTime(startTime);
						calendarEvent.setFinishTime(finishTime);

						Category category = new Category();
						category.setCategoryId(categoryId);
						calendarEvent.setCategory(category);

						City city = new City();
						city.setCityId(cityId);
						calendarEvent.setCity(city);

						EventLocation location = new EventLocation();
						location.setId(locationId);
						location.setName(locationName);
						location.setAddress(locationAddress);
						location.setPhone(locationPhone);
						location.setWebSite(locationWebsite);
						location.setLatitude(latitude);
						location.setLongitude(longitude);
						calendarEvent.setLocation(location);

						calendarEvents.add(calendarEvent);
					}
				}
			} catch (JSONException e) {
				successFetchCalendar = false;
				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new AnnounceDialog(MainActivity.this, "مشکل در بارگذاری تقویم شخصی.", null, true).show();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				e.printStackTrace();
			} catch (ClientProtocolException e) {

				successFetchCalendar = false;
				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new AnnounceDialog(MainActivity.this, "مشکل در بارگذاری تقویم شخصی.", null, true).show();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				e.printStackTrace();
			} catch (IOException e) {
				successFetchCalendar = false;
				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new AnnounceDialog(MainActivity.this, "مشکل در بارگذاری تقویم شخصی.", null, true).show();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				e.printStackTrace();
			}
			if (successFetchCalendar) {
				// All stored calendar entries are cleared before re-adding, so entries missing
				// from the reply disappear. For each entry, the event and its location are added
				// only when absent, so events already known from the event sync keep their stored
				// fields.
				peykArtDatabase.deletePersonalCalendar();
				for (CalendarEvent calendarEvent : calendarEvents) {
					peykArtDatabase.insertEventToCalendar(calendarEvent.getId(),
							calendarEvent.getDate().getTimeStamp());
					boolean eventExist = peykArtDatabase
							.isEventExist(calendarEvent.getId());
					if (!eventExist) {
						peykArtDatabase.insertEvent(calendarEvent.getId(),
								calendarEvent.getTitle(), calendarEvent
										.getStartDate().getTimeStamp(),
								calendarEvent.getFinishDate().getTimeStamp(),
								calendarEvent.getSmallImageUrl(), calendarEvent
										.getLargeImageUrl(), calendarEvent
										.getVeryLargImageUrl(), calendarEvent
										.getCategory().getCategoryId(),
								calendarEvent.getDescription(), calendarEvent
										.getCity().getCityId(), calendarEvent
										.getLocation().getId(), calendarEvent
										.getScore(), calendarEvent
										.getStartTime(), calendarEvent
										.getFinishTime());
					}
					boolean locationExists = peykArtDatabase
							.isLocationExist(calendarEvent.getLocation().getId());
					if (!locationExists) {
						peykArtDatabase.insertLocation(calendarEvent.getLocation()
										.getId(), calendarEvent.getLocation()
										.getName(), calendarEvent.getLocation()
										.getAddress(), calendarEvent.getLocation()
										.getLatitude(), calendarEvent.getLocation()
										.getLongitude(), calendarEvent.getLocation()
										.getPhone(), calendarEvent.getLocation()
										.getWebsite());
					}
				}
			}

			/**
			 * getting notifications
			 */

			long date = Calendar.getInstance().getTimeInMillis()/1000;
			JSONObject request2 = new JSONObject();
			try {
				request2.put("email", prefs.getString("user email", null));
				request2.put("password", prefs.getString("user password", null));
				// As with events, notifications are requested after the last stored id, which
				// defaults to 0.
				long lastNotificationId = prefs.getLong("last notification id", 0);
				request2.put("notification_id", lastNotificationId);
				request2.put("date", date);

				String response = NetworkUtils.talkToServer(request2.toString(),
						getResources().getString(R.string.server_address)
								+ "notifications/notList");

				JSONArray notifsJSONArray = new JSONArray(response);
				for (int i = 0; i < notifsJSONArray.length(); i++) {
					JSONObject notifJSONObject = notifsJSONArray.getJSONObject(i);
					long id = notifJSONObject.getLong("id");
					String title = notifJSONObject.getString("title");
					String shortDesc = notifJSONObject.getString("short_description");
					String longDesc = notifJSONObject.getString("long_description");
					// Notification images live under files/notification/, and big_image supplies
					// the large URL.
					String smallImageUrl = getResources().getString(
							R.string.server_address)
							+ "files/notification/small_image/"
							+ id
							+ "/"
							+ notifJSONObject.getString("small_image").replace(" ", "%20");
					String largeImageUrl = getResources().getString(
							R.string.server_address)
							+ "files/notification/big_image/"
							+ id
							+ "/"
							+ notifJSONObject.getString("big_image").replace(" ", "%20");
					long startDate = notifJSONObject.getLong("start_date");
					long finishDate = notifJSONObject.getLong("finish_date");
					int weight = notifJSONObject.getInt("priority");
					peykArtDatabase.insertNotification(id, title, shortDesc,
							longDesc, smallImageUrl, largeImageUrl, startDate,
							finishDate, weight);

					// The bookkeeping runs only at the last element: the newest id is saved and
					// expired notifications are deleted. With an empty array, neither happens.
					if (i == notifsJSONArray.length() - 1) {
						Editor editor = prefs.edit();
						editor.putLong("last notification id", id);
						editor.commit();
						peykArtDatabase.deleteExpiredNotificationsByDate(date);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new AnnounceDialog(MainActivity.this, ".مشکل در بارگذاری اعلان ها", null, true).show();
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new AnnounceDialog(MainActivity.this, ".مشکل در بارگذاری اعلان ها", null, true).show();

					}
				});
			} catch (IOException e) {
				e.printStackTrace();
				try {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new AnnounceDialog(MainActivity.this, ".مشکل در بارگذاری اعلان ها", null, true).show();
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			/**
			 * sponsors
			 */

			ArrayList<String> icons = new ArrayList<String>();
			// Icon URLs are collected first, and the stored set is replaced only after the whole
			// reply has parsed. On any failure the old icons stay, and no notice is shown.
			JSONObject iconsRequest = new JSONObject();
			try {
				iconsRequest.put("email", prefs.getString("user email", null));
				iconsRequest.put("password",
						prefs.getString("user password", null));
				String response = NetworkUtils.talkToServer(
						iconsRequest.toString(), getResources().getString(
								R.string.server_address)
								+ "sponsors/sponsor_list");
				JSONArray iconsJsonArray = new JSONArray(response);
				for (int i = 0; i < iconsJsonArray.length(); i++) {
					JSONObject iconJsonObject = iconsJsonArray.getJSONObject(i);
					// Icon URLs use a fixed media host rather than the server_address resource,
					// with the sponsor id and photo name as the path.
					icons.add("http://media.example/files/photo/"
							+ iconJsonObject.getString("id") + "/"
							+ iconJsonObject.getString("photo"));
				}
				peykArtDatabase.deleteSponsorIcons();
				for (String url : icons) {
					peykArtDatabase.insertSponsorIcon(url);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			/**
			 * event rates
			 */
			JSONObject request3 = new JSONObject();
			try {
				request3.put("email", prefs.getString("user email", null));
				request3.put("password",prefs.getString("user password", null));
				// The current time in seconds is sent as finish_date, and each returned id has its
				// stored average rate overwritten with the reply's value.
				long finish_date= Calendar.getInstance().getTimeInMillis() / 1000;
				request3.put("finish_date", finish_date);
				String response=NetworkUtils.talkToServer(request3.toString(), getResources().getString(R.string.server_address)+"events/rate_list/");
				if(!response.equals("null")){
					JSONArray responseJson=new JSONArray(response);
					for (int i = 0; i < responseJson.length(); i++) {
						JSONObject rateItemJson=responseJson.getJSONObject(i);
						long eventId=rateItemJson.getLong("id");
						float rate=(float)rateItemJson.getDouble("ave_rate");
						peykArtDatabase.updateEventRate(eventId, rate);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			/**
			 * cities
			 */
			ArrayList<City> citiesList = new ArrayList<City>();
			try {
				// The city list is fetched with the single-argument talkToServer, without
				// credentials, and replaces the stored cities only after every entry has parsed.
				String jsonString = NetworkUtils.talkToServer(
						getResources().getString(R.string.server_address)
								+ "users/get_cities");
				JSONArray jsonArray = new JSONArray(jsonString);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					City city = new City();
					city.setCityId(jsonObject.getInt("id"));
					city.setCityName(jsonObject.getString("name"));
					citiesList.add(city);
				}
				peykArtDatabase.deleteCities();
				for (City city : citiesList) {
					peykArtDatabase.insertCity(city.getCityId(),
							city.getCityName());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The task has no result; onPostExecute and the fragments read everything from the
			// database.
			return null;
		}
	}

	/**
	 * FragmentPagerAdapter asks getItem once per position and then keeps the fragment in the
	 * FragmentManager. The timeline position returns the prepared timeLineFragment, and the other
	 * pages are created here. A getCount of 5 matches the five page constants.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			switch (position) {
				case TIMELINE:
					return timeLineFragment;
				case NEARESTS:
					return new NearestEventsFragment();
				case NOTIFICATIONS:
					return new NotificationsFragment();
				case POPULARS:
					return new PopularEventsFragment();
				case CALENDAR:
					return new PersonalCalendarFragment();
				default:
					return new NearestEventsFragment();

			}
		}

		@Override
		public int getCount() {
			return 5;
		}
	}

	/**
	 * back returns to the timeline page from any other page; on the timeline
	 * it closes the activity
	 */
	@Override
	public void onBackPressed() {
			// currentPage is -1 before the first page selection, which also counts as not being on
			// the timeline, so back then moves to the timeline.
			if (currentPage != TIMELINE) {
				mPager.setCurrentItem(TIMELINE);
			} else
				finish();
	}

	/**
	 * Reads the activation flag, which is true when never written; on false, shows a toast and
	 * closes the screen.
	 */
	void checkIsActive(){
		preference pref=new preference(getApplicationContext());
		boolean isActive=pref.isActive();
		if(!isActive){
			Toast.makeText(MainActivity.this, "کاربر گرامی شما مجاز به استفاده از اپلیکیشن نیستید.", Toast.LENGTH_LONG).show();
			finish();
		}

	}

	/**
	 * Asks a SOAP 1.1 service, in dotNet mode, for this app's status, passing the property namet.
	 * The reply's getStatusResult is parsed as JSON, and the integer under key "-1" is returned as
	 * a string; any exception is printed and leaves the result "". onPostExecute treats "1" as
	 * active: it stores that and starts FetchEventsTask. It treats "0" as inactive: it stores that
	 * and calls checkIsActive. For any other string it only dismisses its dialog.
	 */
	private class ActivationTask extends AsyncTask<String,String,String> {
		private String NAMESPACE = "http://activation.example/";
		private String METHOD_NAME_GetMaxVersion = "getStatus";
		private String URL = "http://activation.example/Service.asmx";
		/**
		 * This field hides the activity's loadingDialog inside the task, so the task shows and
		 * dismisses its own dialog.
		 */
		WaitDialog loadingDialog = new WaitDialog(MainActivity.this, getResources().getString(R.string.message_please_wait));
		@Override
		protected String doInBackground(String... arg0) {
			String result="";
			try {
				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME_GetMaxVersion);
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				Request.addProperty("namet","peykart");
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				HttpTransportSE androidHttpTransport = null;
				androidHttpTransport = new HttpTransportSE(URL);
				androidHttpTransport.call(NAMESPACE + METHOD_NAME_GetMaxVersion, soapEnvelope);
				SoapObject soap = (SoapObject) soapEnvelope.bodyIn;
				String s = "" + soap.getProperty("getStatusResult");
				JSONObject json = new JSONObject(s);
				int isActive = json.getInt("-1");
				result="" + isActive;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			loadingDialog.dismiss();
			if(result.equals("1")){
				new preference(getApplicationContext()).setActive(true);
				fetchEventsTask = new FetchEventsTask();
				fetchEventsTask.execute();
			}else if(result.equals("0")){
				new preference(getApplicationContext()).setActive(false);
				checkIsActive();
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}
	}

	/**
	 * Wraps the "activeapp" preferences file, where the flag is stored under the key "first" and
	 * reads as true until setActive writes it.
	 */
	public class preference{

		SharedPreferences sharedPreferences;

		public preference(Context context){
			sharedPreferences = context.getSharedPreferences("activeapp", MODE_PRIVATE);

		}
		public boolean isActive(){
			return sharedPreferences.getBoolean("first", true);
		}
		public void setActive(boolean b){
			// commit writes synchronously, so a following isActive call, such as the one in
			// checkIsActive, sees the new value.
			sharedPreferences.edit().putBoolean("first",b).commit();
		}

	}
}
