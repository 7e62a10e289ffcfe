/*
 * Shows one event's details, loaded from the local database by the "event_id" extra, and lets the
 * user rate it, add it to or remove it from a calendar, share it and read its comments. onCreate
 * fills the header views and sets a half-step star rating. It also wires the image, map and rating
 * listeners, puts a category-specific fragment in the details frame, and loads comments from the
 * server when online or from the database otherwise. FetchCommentsTask and RateEventTask post JSON
 * with the stored email and password, then write results to the database and views on the UI
 * thread. Their running flags let onBackPressed cancel them. onCreateOptionsMenu builds the
 * calendar item and a popup menu, which onOptionsItemSelected and onBackPressed toggle or dismiss.
 */
package com.beltanor.peykart.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltanor.peykart.R;
import com.beltanor.peykart.Settings;
import com.beltanor.peykart.TextViewJustify;
import com.beltanor.peykart.UIUtils;
import com.beltanor.peykart.adapters.CommentsArrayAdapter;
import com.beltanor.peykart.asynctasks.AddEventToCalendarTask;
import com.beltanor.peykart.asynctasks.RemoveEventFromCalendarTask;
import com.beltanor.peykart.beans.Comment;
import com.beltanor.peykart.beans.Event;
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WarningDialog;
import com.beltanor.peykart.fragments.BookFragment;
import com.beltanor.peykart.fragments.ConcertFragment;
import com.beltanor.peykart.fragments.DigitalArtFragment;
import com.beltanor.peykart.fragments.DrawingFragment;
import com.beltanor.peykart.fragments.ExperimentalFragment;
import com.beltanor.peykart.fragments.GraphicDesignFragment;
import com.beltanor.peykart.fragments.MovieFragment;
import com.beltanor.peykart.fragments.NewMediaFragment;
import com.beltanor.peykart.fragments.PhotographyFragment;
import com.beltanor.peykart.fragments.SculptureFragment;
import com.beltanor.peykart.fragments.TheaterFragment;
import com.beltanor.peykart.fragments.VideoFragment;
import com.beltanor.peykart.network.NetworkUtils;
import com.beltanor.peykart.views.LockableScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the launching intent to carry "event_id" and, optionally, "timestamp". Without a
 * positive timestamp the calendar menu item is hidden.
 */
public class EventDetailsActivity extends ActionBarActivity {
	/**
	 * Loaded once in onCreate. Every listener and both tasks read it, and RateEventTask also
	 * overwrites its score after a successful rating.
	 */
	Event event;

	/**
	 * Read from the "timestamp" extra and 0 when absent. Only values above zero show the calendar
	 * item. It is passed with the event id to the calendar lookup and the add and remove tasks.
	 */
	long timeStamp;

	boolean addRemoveTaskRunning = false;
	/**
	 * True between onPreExecute and onPostExecute of RateEventTask. onBackPressed cancels the task
	 * only while this is set.
	 */
	boolean rateTaskRunning = false;
	public boolean fetchDetailsTaskRunning = false;
	/**
	 * Same pattern for FetchCommentsTask, so leaving the screen interrupts a comment download that
	 * is still in progress.
	 */
	boolean fetchCommentsTaskRunning = false;

	TextView textCommentsMessage;
	ProgressBar progressBarComments;
	ProgressBar progressBarWaiting;
	ListView listComments;
	RatingBar ratingBarScore;

	/**
	 * Shared database instance. It supplies the event, closed days, cached comments and calendar
	 * state, and stores new comments and scores.
	 */
	PeykArtDatabase peykArtDatabase;

	/**
	 * Task references are kept so onBackPressed can cancel them. Each network request creates a
	 * new instance, because an AsyncTask runs only once.
	 */
	FetchCommentsTask fetchCommentsTask;
	RateEventTask rateEventTask;

	/**
	 * Created in onCreateOptionsMenu. onOptionsItemSelected and onBackPressed call it without a
	 * null check, so they rely on the menu having been built first.
	 */
	PopupWindow popupWindow;
	/**
	 * score holds the server's latest average. It is written in RateEventTask.doInBackground and
	 * read in onPostExecute. roundedScore is the half-step value shown, and it is restored when a
	 * rating cannot be sent or fails.
	 */
	float score, roundedScore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_details);

		// Replaces the default title with a custom view that holds only a back image, which acts
		// like the system back key.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.title_back, null);
		ImageView imageBack = (ImageView) v.findViewById(R.id.imageBack);
		// Padding values are raw pixels, not dp.
		v.setPadding(10, 5, 10, 5);
		// if the user clicks the back button of the app
		imageBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();

			}
		});
		actionBar.setCustomView(v);

		// Clears the view before loading so an old picture never shows, caches to disk, scales
		// exactly to the view, honors EXIF orientation and fades the image in over 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true).displayer(new FadeInBitmapDisplayer(300))
				.build();

		peykArtDatabase = PeykArtDatabase.getInstance(this);

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		TextView textCategory = (TextView) findViewById(R.id.textCategory);

		TextView textDateIntervals = (TextView) findViewById(R.id.textDateIntervals);

		TextView textTimeIntervals = (TextView) findViewById(R.id.textTimeIntervals);
		TextView textLocation = (TextView) findViewById(R.id.textLocation);
		TextView textAddress = (TextView) findViewById(R.id.textAddress);

		TextView textClosedDays = (TextView) findViewById(R.id.textClosedDays);

		TextView textClosedDaysTitle = (TextView) findViewById(R.id.textClosedDaysTitle);
		textCommentsMessage = (TextView) findViewById(R.id.textCommentsMessage);
		ratingBarScore = (RatingBar) findViewById(R.id.ratingBar);

		progressBarComments = (ProgressBar) findViewById(R.id.progressBarComments);
		progressBarWaiting = (ProgressBar) findViewById(R.id.progressBarWaiting);
		progressBarWaiting.setVisibility(View.GONE);

		ImageView imageMap = (ImageView) findViewById(R.id.imageMap);

		ImageView imageEvent = (ImageView) findViewById(R.id.imageEvent);

		// Opens the full-size viewer with the very large image URL, falling back to the large URL
		// when the very large one is null or empty.
		imageEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventDetailsActivity.this,
						ImageViewActivity.class);
				intent.putExtra(
						"url",
						event.getVeryLargImageUrl() != null
								&& !event.getVeryLargImageUrl().equals("")
								? event.getVeryLargImageUrl()
								: event.getLargeImageUrl());
				startActivity(intent);
			}
		});

		Intent receivedIntent = getIntent();
		// -1 marks a missing extra. The database lookup below is expected to return an event,
		// because its fields are used without a null check.
		long eventId = receivedIntent.getLongExtra("event_id", -1);

		// we have to retrieve the event using the eventId from the database
		event = peykArtDatabase.getEventById(eventId);
		final EventLocation eventLocation = event.getLocation();
		// 0 when the caller passed no timestamp. See the timeStamp field.
		timeStamp = receivedIntent.getLongExtra("timestamp", 0);

		// Chooses which category fragment fills the details frame further down.
		final int categoryId = event.getCategory().getCategoryId();

		textCategory.setText("[" + event.getCategory().getCategoryName() + "]");
		textTitle.setText(event.getTitle() + "\n" + event.getDescription());

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Rounds the score down to a half step after first rounding it to one decimal.
		// Float.valueOf trims the line separator that %n adds. Example: 3.76 formats to 3.8, minus
		// floor 3 gives 0.8, so 3.5 is shown. 3.44 gives 0.4, so 3 is shown. 3.46 formats to 3.5,
		// giving exactly 0.5, so 3.5 is shown.
		float newScore = Float.valueOf(String.format(Locale.US, "%.1f%n", event.getScore()));
		float difference = newScore - (float) Math.floor(event.getScore());
		if (difference < 0.5f) {
			roundedScore = (float) Math.floor(event.getScore());
		} else {
			roundedScore = (float) Math.floor(event.getScore())
					+ 0.5f;
		}
		ratingBarScore.setRating(roundedScore);
		// A single-day event is detected by comparing the start and finish dates as "-"-joined
		// Christian short dates. In that case only one Persian day and month are shown; otherwise
		// both dates are joined as a range. Day numbers are converted to Arabic-script digits.
		if (event.getStartDate().getChristianShortDate("-").equals(event.getFinishDate().getChristianShortDate("-"))) {
			textDateIntervals.setText(UIUtils.replaceWithArabicNumbers(String.valueOf(
					event.getStartDate().getPersianDay())) + " " + event.getStartDate().getPersianMonth());
		} else {
			textDateIntervals.setText(UIUtils.replaceWithArabicNumbers(String.valueOf(
					event.getStartDate().getPersianDay())) + " " + event.getStartDate().getPersianMonth()
					+ " تا " + UIUtils.replaceWithArabicNumbers(String.valueOf(event.getFinishDate().getPersianDay()))
					+ " " + event.getFinishDate().getPersianMonth());
		}

		// substring(0, 5) keeps the hours and minutes of each time, for example "18:30:00" becomes
		// "18:30". Both time strings must therefore have at least five characters.
		textTimeIntervals.setText(UIUtils.replaceWithArabicNumbers(
				event.getStartTime().substring(0, 5)) + " تا "
				+ UIUtils.replaceWithArabicNumbers(
				event.getFinishTime().substring(0, 5)) + "\n");
		textLocation.setText(eventLocation.getName());
		textAddress.setText(eventLocation.getAddress());
		// Justifies the address to the screen width minus 45 dp of margin. The width is in pixels,
		// hence the dpToPx conversion.
		TextViewJustify.justifyText(textAddress, metrics.widthPixels - UIUtils.dpToPx(this, 45));

		String closedDays = peykArtDatabase.getEventClosedDays(eventId);

		// When there are no closed days, both the value and its heading are hidden, so no empty
		// section remains.
		if (closedDays != null && !closedDays.equals("")) {
			textClosedDays.setText(peykArtDatabase.getEventClosedDays(eventId) + "\n");
		} else {
			textClosedDays.setVisibility(View.GONE);
			textClosedDaysTitle.setVisibility(View.GONE);
		}

		// The map screen needs Google Play services. If they are unavailable, the library's own
		// cancelable error dialog is shown instead of starting MapActivity.
		imageMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int statusCode = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(getApplicationContext());

				if (statusCode != ConnectionResult.SUCCESS) {

					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
							EventDetailsActivity.this, 69);
					dialog.setCancelable(true);
					dialog.show();

				} else {
					Intent intent = new Intent(EventDetailsActivity.this,
							MapActivity.class);
					intent.putExtra("event_location", eventLocation);
					startActivity(intent);
				}

			}
		});

		// The spinner is shown when loading starts and hidden on either failure or completion.
		final ProgressBar progressImage = (ProgressBar) findViewById(R.id.progressImage);
		ImageLoader.getInstance().displayImage(event.getLargeImageUrl(),
				imageEvent, options, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressImage.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Maps each library failure type to a short Persian message for the toast.
						String message = null;
						switch (failReason.getType()) {
							case IO_ERROR:
								message = "خطای ورودی/خروجی";
								break;
							case DECODING_ERROR:
								message = "مشکل در قالب تصویر";
								break;
							case NETWORK_DENIED:
								message = "بارگذاری انجام نشد";
								break;
							case OUT_OF_MEMORY:
								message = "خطای کمبود حافظه";
								break;
							case UNKNOWN:
								message = "خطای ناشناخته";
								break;
						}
						Toast.makeText(EventDetailsActivity.this, message, Toast.LENGTH_SHORT)
								.show();

						progressImage.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						progressImage.setVisibility(View.GONE);
					}
				});

		// Only changes made by the user send a rating. The setRating calls in this class pass
		// fromUser false, so restoring roundedScore never triggers another request. Offline, the
		// bar snaps back to the last shown value and a no-connection dialog appears.
		ratingBarScore.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
										boolean fromUser) {
				if (fromUser) {
					if (NetworkUtils.isNetworkAvailable(EventDetailsActivity.this)) {
						rateEventTask = new RateEventTask();
						rateEventTask.execute();
					} else {
						ratingBarScore.setRating(roundedScore);
						new AnnounceDialog(EventDetailsActivity.this, getResources()
								.getString(R.string.message_no_internet_connection), null, false).show();
					}
				}
			}
		});


		// Category ids 1 to 12 each replace the contents of frameCategorisedDetails with their own
		// fragment. Every fragment gets "event_id", and all except category 6 also get the
		// location. Any other id leaves the frame empty.
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putLong("event_id", eventId);
		if (categoryId == 1) {
			args.putParcelable("location", eventLocation);
			TheaterFragment theaterDetailsFragment = new TheaterFragment();
			theaterDetailsFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, theaterDetailsFragment).commit();
		} else if (categoryId == 2) {
			args.putParcelable("location", eventLocation);
			NewMediaFragment newMediaFragment = new NewMediaFragment();
			newMediaFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, newMediaFragment).commit();
		} else if (categoryId == 3) {
			args.putParcelable("location", eventLocation);
			GraphicDesignFragment graphicDesignFragment = new GraphicDesignFragment();
			graphicDesignFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, graphicDesignFragment).commit();
		} else if (categoryId == 4) {
			args.putParcelable("location", eventLocation);
			PhotographyFragment photographyFragment = new PhotographyFragment();
			photographyFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, photographyFragment).commit();
		} else if (categoryId == 5) {
			args.putParcelable("location", eventLocation);
			MovieFragment movieFragment = new MovieFragment();
			movieFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, movieFragment).commit();
		} else if (categoryId == 6) {
			BookFragment bookPresentationFragment = new BookFragment();
			bookPresentationFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, bookPresentationFragment).commit();
		} else if (categoryId == 7) {
			args.putParcelable("location", eventLocation);
			SculptureFragment sculptureFragment = new SculptureFragment();
			sculptureFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, sculptureFragment).commit();
		} else if (categoryId == 8) {
			args.putParcelable("location", eventLocation);
			ConcertFragment concertFragment = new ConcertFragment();
			concertFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, concertFragment).commit();
		} else if (categoryId == 9) {
			args.putParcelable("location", eventLocation);
			DrawingFragment drawingFragment = new DrawingFragment();
			drawingFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, drawingFragment).commit();
		} else if (categoryId == 10) {
			args.putParcelable("location", eventLocation);
			VideoFragment videoFragment = new VideoFragment();
			videoFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, videoFragment).commit();
		} else if (categoryId == 11) {
			args.putParcelable("location", eventLocation);
			ExperimentalFragment experimentalFragment = new ExperimentalFragment();
			experimentalFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, experimentalFragment).commit();
		} else if (categoryId == 12) {
			args.putParcelable("location", eventLocation);
			DigitalArtFragment digitalArtFragment = new DigitalArtFragment();
			digitalArtFragment.setArguments(args);
			fragmentManager.beginTransaction()
					.replace(R.id.frameCategorisedDetails, digitalArtFragment).commit();
		}

		// This scroll view can have scrolling switched off, which the drawer listeners below rely
		// on.
		final LockableScrollView scrollView = (LockableScrollView) findViewById(R.id.scrollView);
		View layoutDetails = findViewById(R.id.eventDetailsContainer);

		// Get screen size
		Display display = getWindowManager().getDefaultDisplay();
		int[] windowPos = new int[2];
		scrollView.getLocationOnScreen(windowPos);
		// Raw display height in pixels. It is used for the drawer height and the comment
		// animations.
		int height = display.getHeight();

		Animation showCommentsAnimation = new TranslateAnimation(0, 0, 0, -1000);
		showCommentsAnimation.setDuration(1000);
		Animation hideCommentsanimation = new TranslateAnimation(0, 0, 0, height - 210);
		hideCommentsanimation.setDuration(1000);
		hideCommentsanimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				scrollView.setVisibility(View.VISIBLE);
			}
		});
		listComments = (ListView) findViewById(R.id.listComments);
		ImageView imageCommentsBottom = (ImageView) findViewById(R.id.imageComments);
		imageCommentsBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				scrollView.setVisibility(View.GONE);
			}
		});

		ImageView imageCommentsTop = (ImageView) findViewById(R.id.imageComments);
		imageCommentsTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				scrollView.setVisibility(View.VISIBLE);
			}
		});

		SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		// Sizes the comment drawer to the screen height minus the action bar height from Settings,
		// anchored at the bottom, so when fully open it sits right under the action bar.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height
				- Settings.actionBarHeight);
		params.gravity = Gravity.BOTTOM;
		slidingDrawer.setLayoutParams(params);

		// On opening, the scroll is posted so it runs after layout and lands at the real bottom.
		// Scrolling is then locked so the content behind the drawer stays still. Closing the
		// drawer unlocks it.
		slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				scrollView.setScrollingEnabled(false);
			}
		});

		slidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				scrollView.setScrollingEnabled(true);
			}
		});

		// fetch comments from the server when online, otherwise show the cached ones
		if (NetworkUtils.isNetworkAvailable(this)) {
			fetchCommentsTask = new FetchCommentsTask();
			fetchCommentsTask.execute();
		} else {
			List<Comment> commentsList = peykArtDatabase.getCommentsByEventId(event
					.getId());
			CommentsArrayAdapter commentsArrayAdapter = new CommentsArrayAdapter(this,
					R.layout.item_list_comment, commentsList);
			listComments.setAdapter(commentsArrayAdapter);

			// The empty-comments message is shown only when the cache has no comments for this
			// event.
			if (commentsList.size() == 0) {
				textCommentsMessage.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.event_details, menu);
		MenuItem menuItem = menu.getItem(0);
		if (timeStamp > 0) {
			if (peykArtDatabase.isEventInCalendar(event.getId(), timeStamp)) {
				menuItem.setIcon(R.drawable.option_tab_remove_icon);
				menuItem.setTitle(R.string.action_remove);
			} else {
				menuItem.setIcon(R.drawable.option_tab_add_icon);
				menuItem.setTitle(R.string.action_add);
			}
		} else {
			menuItem.setVisible(false);
		}

		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup is focusable and touchable outside. A background drawable is set because
		// PopupWindow only dismisses on outside touches when it has a background.
		popupWindow = new PopupWindow(layoutInflater.inflate(R.layout.menu_main, null, false), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		View signOutView = popupWindow.getContentView().findViewById(R.id.layoutSignOut);
		View timelineCustomizeView = popupWindow.getContentView().findViewById(R.id.layoutTimeLineCustomize);
		View accountSettingView = popupWindow.getContentView().findViewById(R.id.layoutAccountSetting);
		View feedBackView = popupWindow.getContentView().findViewById(R.id.layoutFeedback);
		View eulaView = popupWindow.getContentView().findViewById(R.id.layoutEula);
		View aboutView = popupWindow.getContentView().findViewById(R.id.layoutAbout);

		// Each popup entry starts its screen and then dismisses the popup. About and EULA share
		// ShowTextActivity and are told apart by the "name" extra.
		aboutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EventDetailsActivity.this, ShowTextActivity.class);
				intent.putExtra("name", "about_us");
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		eulaView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EventDetailsActivity.this, ShowTextActivity.class);
				intent.putExtra("name", "eula");
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		feedBackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EventDetailsActivity.this, FeedbackActivity.class);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		timelineCustomizeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EventDetailsActivity.this, TimeLineSettingActivity.class);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		accountSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EventDetailsActivity.this, AccountSettingActivity.class);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});

		// Sign-out first asks for confirmation. The popup is dismissed at once, and the flag is
		// cleared only if the user confirms.
		signOutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Runnable yesRunnable = new Runnable() {
					@Override
					public void run() {
						SharedPreferences sharedPreferences = getSharedPreferences("com.beltanor.peykart",
								Context.MODE_PRIVATE);
						Editor editor = sharedPreferences.edit();
						editor.putBoolean("logged in", false);
						// commit writes synchronously, so the logged-out flag is saved before this
						// activity finishes.
						editor.commit();
						popupWindow.dismiss();
						finish();
					}
				};

				WarningDialog warningDialog = new WarningDialog(EventDetailsActivity.this, getResources()
						.getString(R.string.message_warning_sign_out), yesRunnable);
				warningDialog.show();
				popupWindow.dismiss();
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add_remove:
				// Calendar membership is checked at click time, not from the icon, to choose
				// between the add and remove tasks. Both need a network connection, and the menu
				// item is handed to the task.
				if (!peykArtDatabase.isEventInCalendar(event.getId(), timeStamp)) {
					if (NetworkUtils.isNetworkAvailable(this)) {
						AddEventToCalendarTask addEventToCalendarTask = new AddEventToCalendarTask(this,
								event.getId(), timeStamp, item);
						addEventToCalendarTask.execute();
					} else {
						new AnnounceDialog(this, getResources().getString(R.string.message_no_internet_connection), null,
								false).show();
					}

				} else {
					if (NetworkUtils.isNetworkAvailable(this)) {
						RemoveEventFromCalendarTask removeEventFromCalendarTask = new RemoveEventFromCalendarTask(this,
								event.getId(), timeStamp, item);
						removeEventFromCalendarTask.execute();
					} else {
						new AnnounceDialog(this, getResources().getString(R.string.message_no_internet_connection), null,
								false).show();
					}
				}
				return true;

			case R.id.action_popup:
				// Acts as a toggle, showing the popup under the popup action's view or hiding it
				// if it is already open.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					popupWindow.showAsDropDown(findViewById(R.id.action_popup));
				}
				return true;

			case R.id.action_share:
				// The share text is the title, the description, a date range and the location name
				// on separate lines. Unlike the screen, the day numbers here are not converted to
				// Arabic-script digits, and the range is always written even for single-day
				// events.
				String shareBody = "";
				shareBody += event.getTitle();
				shareBody += "\n";
				shareBody += event.getDescription();
				shareBody += "\n";
				shareBody += event.getStartDate().getPersianDay() + " " + event.getStartDate().getPersianMonth()
						+ " تا " + event.getFinishDate().getPersianDay() + " " + event.getFinishDate().getPersianMonth() + "\n";
				shareBody += event.getLocation().getName();

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				sharingIntent.putExtra(Intent.EXTRA_TITLE, event.getTitle());
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this site!");
				startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری"));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open popup and does nothing else. Only when no popup is showing are
		// running tasks cancelled with interruption and normal back handling done.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			if (fetchCommentsTask != null) {
				if (fetchCommentsTaskRunning) {
					fetchCommentsTask.cancel(true);
				}
			}
			if (rateEventTask != null) {
				if (rateTaskRunning) {
					rateEventTask.cancel(true);
				}
			}
			super.onBackPressed();
		}
	}

	/**
	 * Downloads the event's comments, replaces the cached copy on success, and always shows
	 * whatever the database then holds.
	 */
	private class FetchCommentsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled on the background thread and read in onPostExecute, which runs only after
		 * doInBackground has returned.
		 */
		ArrayList<Comment> commentsList = new ArrayList<Comment>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fetchCommentsTaskRunning = true;
			progressBarComments.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean commentListRetrieved = true;
			SharedPreferences sharedPreferences = getSharedPreferences(
					"com.beltanor.peykart", Context.MODE_PRIVATE);
			// Request body: the stored user email and password (null if never saved) and the event
			// id.
			JSONObject commentsReq = new JSONObject();
			try {
				commentsReq.put("email", sharedPreferences.getString("user email", null));
				commentsReq.put("password", sharedPreferences.getString("user password", null));
				commentsReq.put("event_id", event.getId());
				String serverUrl = getResources().getString(R.string.server_address)
						+ "eventComments/comments";
				String response = NetworkUtils.talkToServer(commentsReq.toString(), serverUrl);
				// The server must reply with a JSON array of objects with id, event_id, name,
				// title and description. A missing key or malformed reply throws JSONException and
				// marks the fetch as failed.
				JSONArray newCommmentsJSONArray = new JSONArray(response);
				for (int i = 0; i < newCommmentsJSONArray.length(); i++) {
					JSONObject commentJSONObj = newCommmentsJSONArray.getJSONObject(i);
					long id = commentJSONObj.getLong("id");
					long eventId = commentJSONObj.getLong("event_id");
					String commentatorName = commentJSONObj.getString("name");
					String title = commentJSONObj.getString("title");
					String description = commentJSONObj.getString("description");
					Comment comment = new Comment();
					comment.setId(id);
					comment.setEventId(eventId);
					comment.setCommentatorName(commentatorName);
					comment.setCommentText(description);
					comment.setCommentTitle(title);
					commentsList.add(comment);
				}
			} catch (JSONException e) {
				commentListRetrieved = false;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				commentListRetrieved = false;
				e.printStackTrace();
			} catch (IOException e) {
				commentListRetrieved = false;
				e.printStackTrace();
			}

			// Any network or parse error returns false. Comments parsed before the error stay in
			// the list but are not stored.
			return commentListRetrieved;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On success the event's cached comments are deleted and then replaced with the
			// server's list, so comments removed on the server disappear too. On failure the old
			// cache is kept untouched.
			if (result) {
				peykArtDatabase.deleteCommentsByEventId(event.getId());
				for (Comment comment : commentsList) {
					peykArtDatabase.insertComment(comment.getId(), comment.getEventId(),
							comment.getCommentatorName(), comment.getCommentText(),
							comment.getCommentTitle());
				}
			}

			// This local list hides the task's field. It holds exactly what the database now
			// stores for the event.
			List<Comment> commentsList = peykArtDatabase.getCommentsByEventId(event.getId());
			CommentsArrayAdapter commentsArrayAdapter = new CommentsArrayAdapter(EventDetailsActivity.this,
					R.layout.item_list_comment, commentsList);
			listComments.setAdapter(commentsArrayAdapter);
			if (commentsList.size() == 0) {
				textCommentsMessage.setVisibility(View.VISIBLE);
			}
			fetchCommentsTaskRunning = false;
			progressBarComments.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the user's rating and receives the new average. The rating bar is hidden meanwhile so
	 * another rating cannot be started.
	 */
	private class RateEventTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			rateTaskRunning = true;
			progressBarWaiting.setVisibility(View.VISIBLE);
			ratingBarScore.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean scoreRetrieved = true;
			SharedPreferences sharedPreferences = getSharedPreferences(
					"com.beltanor.peykart", Context.MODE_PRIVATE);
			JSONObject rateRequestJSONObject = new JSONObject();
			try {
				rateRequestJSONObject.put("email", sharedPreferences.getString("user email",
						null));
				rateRequestJSONObject.put("password", sharedPreferences.getString(
						"user password", null));
				rateRequestJSONObject.put("event_id", event.getId());
				// Sends the value the user just picked, which is still on the bar because nothing
				// resets it until onPostExecute.
				rateRequestJSONObject.put("rate", ratingBarScore.getRating());
				String response = NetworkUtils.talkToServer(rateRequestJSONObject.toString(),
						getResources().getString(R.string.server_address) + "users/rate");

				JSONObject responseJSONObject = new JSONObject(response);
				// The reply's "average" field is the event's new average score, not the user's own
				// rating.
				score = (float) responseJSONObject.getDouble("average");
			} catch (JSONException e) {
				e.printStackTrace();
				scoreRetrieved = false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				scoreRetrieved = false;
			} catch (IOException e) {
				e.printStackTrace();
				scoreRetrieved = false;
			}

			return scoreRetrieved;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// The flag and widgets are reset before the result is checked, so the bar reappears
			// whether or not the request succeeded.
			rateTaskRunning = false;
			progressBarWaiting.setVisibility(View.GONE);
			ratingBarScore.setVisibility(View.VISIBLE);

			if (result) {
				// On success the average is rounded to a half step the same way as in onCreate,
				// shown, and saved in the database. On failure the bar returns to the previous
				// roundedScore and a connection-problem dialog appears.
				event.setScore(score);

				float newScore = Float.valueOf(String.format(Locale.US, "%.1f%n", event.getScore()));
				float difference = newScore - (float) Math.floor(event.getScore());
				if (difference < 0.5f) {
					roundedScore = (float) Math.floor(event.getScore());
				} else {
					roundedScore = (float) Math.floor(event.getScore())
							+ 0.5f;
				}
				ratingBarScore.setRating(roundedScore);
				peykArtDatabase.setEventRate(event.getId(), score);
			} else {
				ratingBarScore.setRating(roundedScore);
				new AnnounceDialog(EventDetailsActivity.this, getResources()
						.getString(R.string.connection_problem_msg_persian), null, false).show();
			}
		}
	}

}
