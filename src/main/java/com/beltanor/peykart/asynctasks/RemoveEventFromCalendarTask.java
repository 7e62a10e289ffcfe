/*
 * Removes one event, identified by its event id and date, from the user's personal calendar on the
 * server, and then from the local database once the server agrees. onPreExecute hides the menu
 * item and shows a wait dialog. doInBackground posts the stored credentials and the event to the
 * users/delete_cal endpoint. onPostExecute reports the outcome, updates the local copy, switches
 * the menu item to an add action and broadcasts CALENDAR_CHANGED. The static running flag is
 * shared by all instances and marks a removal in progress.
 */
package com.beltanor.peykart.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.MenuItem;

import com.beltanor.peykart.R;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WaitDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveEventFromCalendarTask extends AsyncTask<Void, Void, Boolean> {

	WaitDialog waitDialog;
	Activity activity;
	Context context;
	long eventId;
	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute, both on the UI thread; being
	 * static, it can be read without holding an instance.
	 */
	public static boolean running = false;
	MenuItem menuItem;
	long date;

	PeykArtDatabase peykArtDatabase;

	public RemoveEventFromCalendarTask(Activity activity, long eventId,
	                                   long date, MenuItem menuItem) {
		this.date = date;
		this.menuItem = menuItem;
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.eventId = eventId;
		this.peykArtDatabase = PeykArtDatabase.getInstance(activity);
		waitDialog = new WaitDialog(activity,
				"در حال حذف از تقویم شخصی...");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (menuItem != null) {
			menuItem.setVisible(false);
		}
		running = true;
		waitDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result;

		// The credentials come from the app's private preferences. A JSONException from any put is
		// only logged, and the request is still sent with whatever fields were added before it.
		SharedPreferences prefs = activity.getSharedPreferences(
				"com.beltanor.peykart", Context.MODE_PRIVATE);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("email", prefs.getString("user email", null));
			jsonObject.put("password",
					prefs.getString("user password", null));
			jsonObject.put("event_id", this.eventId);
			jsonObject.put("date", this.date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			String responseMessage = NetworkUtils.talkToServer(jsonObject.toString(),
					activity.getResources().getString(R.string.server_address) + "users/delete_cal");
			// Success requires the body to equal this exact string, so any extra field or
			// whitespace in the reply counts as failure.
			if (responseMessage.equals("{\"status\":\"ok\"}"))
				result = true;
			else
				result = false;
		} catch (ClientProtocolException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result) {
			try {
				new AnnounceDialog(activity, activity.getResources()
						.getString(R.string.event_removed_from_calendar_msg),
						null, false).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The local database is changed only after the server has confirmed the removal. This
			// still runs if showing the dialog above threw, since that exception is caught and
			// logged.
			peykArtDatabase.removeEventFromPersonalCalendar(eventId, date);

			if (menuItem != null) {
				menuItem.setIcon(R.drawable.option_tab_add_icon);
				menuItem.setTitle(R.string.action_add);
			}
			// Sent through the application context taken at construction rather than through the
			// activity.
			Intent changeCalIntent = new Intent("CALENDAR_CHANGED");
			context.sendBroadcast(changeCalIntent);
		} else {
			try {
				new AnnounceDialog(
						activity,
						activity.getResources().getString(
								R.string.connection_problem_msg_persian), null,
						false).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Done on both branches, so the item reappears whether or not the removal succeeded.
		if (menuItem != null)
			menuItem.setVisible(true);
		running = false;
		waitDialog.dismiss();
	}
}
