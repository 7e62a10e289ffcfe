/*
 * Sends a user's typed message to the server. The action bar shows a custom view whose back image
 * closes the screen. On confirm, empty text makes the field shake and no network shows a dialog.
 * Otherwise a background task posts the email, the password and the content as JSON to the
 * feedbacks endpoint, with the credentials taken from the shared preferences file. A "success"
 * status in any letter case clears the field and shows a dialog given a runnable that finishes the
 * activity. Any other reply or error shows a retry message instead.
 */
package com.beltanor.peykart.activities;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WaitDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends ActionBarActivity {

	EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.title_back, null);
		// These padding values are raw pixels, not dp.
		v.setPadding(30, 5, 10, 5);
		ImageView imageBack = (ImageView) v.findViewById(R.id.imageBack);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.setCustomView(v);
		editText = (EditText) findViewById(R.id.editText);
		ImageView imageConfirm = (ImageView) findViewById(R.id.imageConfirm);
		imageConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an exactly empty string is rejected; text made only of spaces is still
				// sent.
				if (!editText.getText().toString().equals("")) {
					if (NetworkUtils.isNetworkAvailable(FeedbackActivity.this)) {
						SendFeedBackTast task = new SendFeedBackTast();
						task.execute();
					} else {
						new AnnounceDialog(FeedbackActivity.this,
								getResources().getString(R.string.message_no_internet_connection), null, true).show();
					}
				} else
					anim(editText, "");
			}
		});
	}

	public void anim(EditText edit, String hint) {
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shakeanimation);
		edit.startAnimation(shake);

	}

	private class SendFeedBackTast extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Created with the task on the UI thread and shown in onPreExecute, before the background
		 * work starts.
		 */
		WaitDialog waitDialog = new WaitDialog(FeedbackActivity.this, "در حال ارسال...");

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			waitDialog.dismiss();
			if (result) {
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						finish();
					}
				};
				new AnnounceDialog(FeedbackActivity.this, "پپیغام شما با موفقیت ارسال شد.", runnable, true).show();
				editText.setText("");
			} else {
				new AnnounceDialog(FeedbackActivity.this, "ارسال ناموفق بود. دوباره تلاش کنید.", null, true).show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			SharedPreferences prefs = FeedbackActivity.this.getSharedPreferences("com.beltanor.peykart", MODE_PRIVATE);
			JSONObject jsonIn = new JSONObject();
			boolean result = false;
			try {
				// A missing key yields null, and JSONObject.put with a null value removes the key,
				// so a missing email is left out of the body.
				jsonIn.put("email", prefs.getString("user email", null));
				jsonIn.put("password", prefs.getString("user password", null));
				jsonIn.put("content", editText.getText().toString());
				String response = NetworkUtils.talkToServer(jsonIn.toString(), getResources().getString(R.string
						.server_address) + "feedbacks/add_content");
				// The reply must be a JSON object with a "status" field. A malformed reply or a
				// missing field throws, so result stays false.
				JSONObject jsonOut = new JSONObject(response);
				String status = jsonOut.getString("status");
				if (status.equalsIgnoreCase("success")) {
					result = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
