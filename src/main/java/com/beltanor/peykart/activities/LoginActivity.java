/*
 * Decides the first screen from two flags in the shared prefs, then runs the login form. A tap
 * checks both fields and the network, and LoginTask posts the credentials to the server off the UI
 * thread. On a "success" status, LoginTask stores the user's email, password, name, phone and city
 * id before it opens MainActivity. Every failure shows a cancelable AnnounceDialog.
 */
package com.beltanor.peykart.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.beltanor.peykart.R;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WaitDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A logged-in user goes on to MainActivity, and the first run to EulaActivity;
 * otherwise the user logs in with email and password, and what the other screens read of the
 * user is kept in the prefs.
 */
public class LoginActivity extends Activity {

	SharedPreferences prefs;
	EditText editTextEmail;
	EditText editTextPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// LoginTask writes its values to this same file, so readers must open it by this name.
		prefs = getSharedPreferences("com.beltanor.peykart", MODE_PRIVATE);
		// The login check runs before the first-run check, so a logged-in user never reaches
		// EulaActivity from here. finish() drops this screen from the back stack, and return skips
		// the layout setup.
		if (prefs.getBoolean("logged in", false)) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		// "first run" defaults to true and this screen never writes it, so while no false is
		// stored, a logged-out user is sent to EulaActivity.
		if (prefs.getBoolean("first run", true)) {
			startActivity(new Intent(this, EulaActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_login);
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the email is trimmed, so spaces in the password are kept as typed. If
				// either field is empty, a message is shown and no request is made.
				String email = editTextEmail.getText().toString().trim();
				String password = editTextPassword.getText().toString();
				if (email.equals("") || password.equals(""))
					new AnnounceDialog(LoginActivity.this, "ایمیل و گذرواژه را وارد کنید.", null, true).show();
				else if (NetworkUtils.isNetworkAvailable(LoginActivity.this))
					new LoginTask(email, password).execute();
				else
					new AnnounceDialog(LoginActivity.this, getResources().getString(R.string.message_no_internet_connection),
							null, true).show();
			}
		});
	}

	private class LoginTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * The dialog is built when the task is constructed on the UI thread inside onClick. It is
		 * not cancelable, so it blocks input until onPostExecute dismisses it.
		 */
		WaitDialog waitDialog = new WaitDialog(LoginActivity.this, getResources().getString(R.string.message_please_wait));
		String email;
		String password;

		LoginTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				JSONObject request = new JSONObject();
				request.put("email", email);
				request.put("password", password);
				// The url is the server_address string followed by "users/login", so that string
				// needs its trailing slash. A body that is not a JSON object throws JSONException,
				// and every failure returns null.
				return new JSONObject(NetworkUtils.talkToServer(request.toString(),
						getResources().getString(R.string.server_address) + "users/login"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			waitDialog.dismiss();
			// null stands for any network or parse failure. Any parsed reply whose status is not
			// "success", compared ignoring case, counts as wrong credentials, because optString
			// gives "" for a missing status.
			if (result == null) {
				new AnnounceDialog(LoginActivity.this, getResources().getString(R.string.connection_problem_msg_persian),
						null, true).show();
			} else if (result.optString("status").equalsIgnoreCase("success")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user email", email);
				editor.putString("user password", password);
				editor.putString("user name", result.optString("name"));
				editor.putString("user phone", result.optString("phone"));
				// A reply without city_id stores -1.
				editor.putInt("city id", result.optInt("city_id", -1));
				editor.putBoolean("logged in", true);
				// commit writes synchronously, so MainActivity sees the new values when it starts.
				editor.commit();
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			} else {
				new AnnounceDialog(LoginActivity.this, "ایمیل یا گذرواژه نادرست است.", null, true).show();
			}
		}
	}
}
