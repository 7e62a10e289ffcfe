/*
 * Lets the user change one account detail at a time (password, display name, phone number or city)
 * and sends that change to the server. In onCreate, tapping a "change" row opens its input area,
 * greys out and disables the other rows, shows the confirm menu item and sets one of four mode
 * flags. It also swaps the back image's listener so that a tap undoes all of that instead of
 * closing the screen. When confirm is tapped, onOptionsItemSelected reads the flags, checks the
 * input and network state, and starts one of four AsyncTasks. Each task posts JSON with the stored
 * email and password, and stores the new value in preferences only when the server answers with a
 * "success" status.
 */
package com.beltanor.peykart.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.City;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.CityListDialog;
import com.beltanor.peykart.dialogs.WaitDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingActivity extends ActionBarActivity {

	EditText editTextPassword;
	EditText editTextPasswordAgain;
	PeykArtDatabase peykArtDatabase;
	CityListDialog cityListDialog;
	SharedPreferences prefs;
	NetworkUtils networkUtils;
	/**
	 * Confirm action from confirm_menu. It is assigned in onCreateOptionsMenu and hidden there,
	 * and the row listeners in onCreate make it visible, so those listeners need the menu to exist
	 * before a row is tapped.
	 */
	MenuItem confirmItem;
	EditText editTexName;
	EditText editTextPhone;

	/**
	 * City to send in a city change. It starts as the stored city, looked up from "city id" with
	 * -1 passed when none is stored, and is replaced whenever the user picks an item in the city
	 * dialog.
	 */
	private City city;

	/**
	 * Mode flags. Each row listener sets exactly one of them to true, each back handler sets all
	 * four to false, and onOptionsItemSelected tests them in the order name, password, phone,
	 * city.
	 */
	boolean changingUserName = false;
	boolean changingPass = false;
	boolean changingCity = false;
	boolean changingPhone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);

		// Replaces the title and home icon with the custom title_back view. Its back image is the
		// screen's on-screen navigation, and its listener is replaced as edit modes open and
		// close.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.title_back, null);
		v.setPadding(30, 5, 10, 5);
		final ImageView imageBack = (ImageView) v.findViewById(R.id.imageBack);
		// Default back behaviour closes the activity. Each edit mode installs its own listener
		// and, when it is left, installs a new finish listener like this one.
		imageBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		actionBar.setCustomView(v);

		// Private preferences file holding the keys this screen reads and writes: "city id", "user
		// name", "user phone", "user email", "user password" and "last event id".
		prefs = this.getSharedPreferences("com.beltanor.peykart", Context.MODE_PRIVATE);
		peykArtDatabase = PeykArtDatabase.getInstance(this);

		final View viewChangePhone = findViewById(R.id.layoutChangePhone);
		final View viewEnterPhone = findViewById(R.id.layoutEnterPhone);
		final View viewChangeCity = findViewById(R.id.layoutChangeCity);
		final View viewChangeName = findViewById(R.id.layoutChangeName);
		final View viewChangePass = findViewById(R.id.layoutChangePass);
		final View viewEnterPass = findViewById(R.id.layoutEnterPass);
		final View viewEnterPassAgain = findViewById(R.id.layoutEnterPassAgain);
		final View viewSelectCity = findViewById(R.id.layoutSelectCity);
		final View viewEnterName = findViewById(R.id.layoutEnterName);

		final TextView textChangePhone = (TextView) findViewById(R.id.textChangePhone);
		final TextView textChangeCity = (TextView) findViewById(R.id.textChangeCity);
		final TextView textChangeName = (TextView) findViewById(R.id.textChangeName);
		final TextView textChangePass = (TextView) findViewById(R.id.textChangePass);

		final TextView btnSelectCity = (TextView) findViewById(R.id.btnSelectCity);

		editTextPassword = (EditText) findViewById(R.id.editTextPass);
		editTextPasswordAgain = (EditText) findViewById(R.id.editTextConfirmPass);
		editTexName = (EditText) findViewById(R.id.editTextName);
		editTextPhone = (EditText) findViewById(R.id.editTextPhone);

		city = peykArtDatabase.getCityById(prefs.getInt("city id", -1));
		final List<City> cities = peykArtDatabase.getCities();

		// The clicked position is used as an index into cities, the same list handed to
		// CityListDialog below. For example, position 2 selects cities.get(2).
		OnItemClickListener onItemClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				City city = cities.get(position);
				// Assigns the activity field rather than only the local variable, so
				// ChangeCityTask sends and saves the city just picked. The button label shows its
				// name.
				AccountSettingActivity.this.city = city;
				btnSelectCity.setText(city.getCityName());
				cityListDialog.dismiss();
			}
		};

		cityListDialog = new CityListDialog(this, cities, onItemClickListener);

		// Password mode shows both password fields and hides this row. The other three rows are
		// disabled and drawn in grey (#606060) so only one edit is in progress at a time.
		viewChangePass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				viewEnterPass.setVisibility(View.VISIBLE);
				viewEnterPassAgain.setVisibility(View.VISIBLE);
				viewChangePass.setVisibility(View.GONE);
				viewChangeName.setEnabled(false);
				textChangeName.setTextColor(Color.parseColor("#606060"));

				viewChangeCity.setEnabled(false);
				textChangeCity.setTextColor(Color.parseColor("#606060"));

				viewChangePhone.setEnabled(false);
				textChangePhone.setTextColor(Color.parseColor("#606060"));

				confirmItem.setVisible(true);

				changingUserName = false;
				changingPass = true;
				changingCity = false;
				changingPhone = false;

				// The back image now leaves password mode instead of closing. It restores the rows
				// to white (#ffffff) and enabled, hides confirm, clears both fields so a reopened
				// form starts empty, and reinstalls the finish listener.
				imageBack.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						viewEnterPass.setVisibility(View.GONE);
						viewEnterPassAgain.setVisibility(View.GONE);
						viewChangePass.setVisibility(View.VISIBLE);

						viewChangeName.setEnabled(true);
						textChangeName.setTextColor(Color.parseColor("#ffffff"));

						viewChangeCity.setEnabled(true);
						textChangeCity.setTextColor(Color.parseColor("#ffffff"));

						viewChangePhone.setEnabled(true);
						textChangePhone.setTextColor(Color.parseColor("#ffffff"));

						confirmItem.setVisible(false);

						editTextPassword.setText("");
						editTextPasswordAgain.setText("");
						imageBack.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();
							}
						});

						changingUserName = false;
						changingPass = false;
						changingCity = false;
						changingPhone = false;
					}
				});
			}
		});

		viewChangeName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewEnterName.setVisibility(View.VISIBLE);
				// Prefills the field with the stored name, or with an empty string when none is
				// stored.
				editTexName.setText(prefs.getString("user name", ""));
				confirmItem.setVisible(true);

				viewChangeName.setVisibility(View.GONE);
				viewChangePass.setEnabled(false);
				textChangePass.setTextColor(Color.parseColor("#606060"));

				viewChangeCity.setEnabled(false);
				textChangeCity.setTextColor(Color.parseColor("#606060"));

				viewChangePhone.setEnabled(false);
				textChangePhone.setTextColor(Color.parseColor("#606060"));

				confirmItem.setVisible(true);

				changingUserName = true;
				changingPass = false;
				changingCity = false;
				changingPhone = false;

				// Leaves name mode without sending anything, leaving the typed name in the hidden
				// field and the stored name unchanged.
				imageBack.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						viewEnterName.setVisibility(View.GONE);
						viewChangeName.setVisibility(View.VISIBLE);

						viewChangePass.setEnabled(true);
						textChangePass.setTextColor(Color.parseColor("#ffffff"));

						viewChangeCity.setEnabled(true);
						textChangeCity.setTextColor(Color.parseColor("#ffffff"));

						viewChangePhone.setEnabled(true);
						textChangePhone.setTextColor(Color.parseColor("#ffffff"));

						confirmItem.setVisible(false);
						imageBack.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();
							}
						});

						changingUserName = false;
						changingPass = false;
						changingCity = false;
						changingPhone = false;
					}
				});
			}
		});

		viewChangePhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewChangePhone.setVisibility(View.GONE);
				viewEnterPhone.setVisibility(View.VISIBLE);
				// Prefills the phone field from "user phone", empty when it is absent.
				editTextPhone.setText(prefs.getString("user phone", ""));

				viewChangePass.setEnabled(false);
				textChangePass.setTextColor(Color.parseColor("#606060"));

				viewChangeCity.setEnabled(false);
				textChangeCity.setTextColor(Color.parseColor("#606060"));

				viewChangeName.setEnabled(false);
				textChangeName.setTextColor(Color.parseColor("#606060"));

				confirmItem.setVisible(true);

				changingUserName = false;
				changingPass = false;
				changingCity = false;
				changingPhone = true;

				// Undoes phone mode in the same pattern as the other back handlers: it hides the
				// input, re-enables the rows, hides confirm, restores finish and clears the flags.
				imageBack.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						viewEnterPhone.setVisibility(View.GONE);
						viewChangePhone.setVisibility(View.VISIBLE);

						viewChangePass.setEnabled(true);
						textChangePass.setTextColor(Color.parseColor("#ffffff"));

						viewChangeCity.setEnabled(true);
						textChangeCity.setTextColor(Color.parseColor("#ffffff"));

						viewChangeName.setEnabled(true);
						textChangeName.setTextColor(Color.parseColor("#ffffff"));

						confirmItem.setVisible(false);
						imageBack.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();
							}
						});

						changingUserName = false;
						changingPass = false;
						changingCity = false;
						changingPhone = false;
					}
				});
			}
		});

		viewChangeCity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewChangeCity.setVisibility(View.GONE);
				viewSelectCity.setVisibility(View.VISIBLE);
				// Labels the select button with the result of looking up the stored city, followed
				// by a fixed hint suffix.
				btnSelectCity.setText(peykArtDatabase.getCityById(prefs.getInt("city id", -1)) + " - برای تغییر کلیک کنید.");

				viewChangePass.setEnabled(false);
				textChangePass.setTextColor(Color.parseColor("#606060"));

				viewChangePhone.setEnabled(false);
				textChangePhone.setTextColor(Color.parseColor("#606060"));

				viewChangeName.setEnabled(false);
				textChangeName.setTextColor(Color.parseColor("#606060"));

				confirmItem.setVisible(true);

				changingUserName = false;
				changingPass = false;
				changingCity = true;
				changingPhone = false;

				// Leaving city mode does not reset the city field, so a city picked and then
				// abandoned stays in that field until the next pick.
				imageBack.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						viewSelectCity.setVisibility(View.GONE);
						viewChangeCity.setVisibility(View.VISIBLE);

						viewChangePass.setEnabled(true);
						textChangePass.setTextColor(Color.parseColor("#ffffff"));

						viewChangePhone.setEnabled(true);
						textChangePhone.setTextColor(Color.parseColor("#ffffff"));

						viewChangeName.setEnabled(true);
						textChangeName.setTextColor(Color.parseColor("#ffffff"));

						confirmItem.setVisible(false);
						imageBack.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();
							}
						});

						changingUserName = false;
						changingPass = false;
						changingCity = false;
						changingPhone = false;
					}
				});
			}
		});

		// Opening the list is the only way to change the city field. The selection itself is
		// handled by onItemClickListener above.
		viewSelectCity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cityListDialog.show();
			}
		});

		networkUtils = new NetworkUtils();
	}

	/**
	 * The hardware back key goes straight to the default behaviour, so it does not step out of an
	 * edit mode the way the back image does.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Confirm starts hidden. Returning true makes the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.confirm_menu, menu);
		confirmItem = menu.findItem(R.id.action_confirm);
		confirmItem.setVisible(false);

		return true;
	}

	/**
	 * Only the confirm item is handled here, and it returns true whatever the outcome. In city
	 * mode with a null city, for example when no stored id matched and nothing was picked, no
	 * branch runs and nothing is sent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_confirm) {
			if (changingUserName) {
				// An empty name shows a prompt dialog and starts no request. A blank made only of
				// spaces is not empty and passes.
				if (editTexName.getText().toString().equals(""))
					new AnnounceDialog(this, "نام خود را وارد کنید.", null, true).show();
				else if (NetworkUtils.isNetworkAvailable(this)) {
					ChangeUserNameTask changeUserNameTask = new ChangeUserNameTask();
					changeUserNameTask.execute();
				}
				else
					new AnnounceDialog(this, getResources().getString(R.string.message_no_internet_connection), null, true).show();
			}
			else if (changingPass)
				tryToChangePass(editTextPassword.getText().toString(), editTextPasswordAgain.getText().toString());
			else if (changingPhone) {
				// Same order as for the name: empty input first, then network availability, then
				// the task.
				if (editTextPhone.getText().toString().equals(""))
					new AnnounceDialog(this, "شماره تلفن خود را وارد کنید.", null, true).show();
				else if (NetworkUtils.isNetworkAvailable(this)) {
					ChangePhoneTask changePhoneTask = new ChangePhoneTask();
					changePhoneTask.execute();
				}
				else
					new AnnounceDialog(this, getResources().getString(R.string.message_no_internet_connection), null, true).show();
			}
			else if (changingCity && city != null) {
				if (NetworkUtils.isNetworkAvailable(this)) {
					ChangeCityTask changeCityTask = new ChangeCityTask();
					changeCityTask.execute();
				}
				else
					new AnnounceDialog(this, getResources().getString(R.string.message_no_internet_connection), null, true).show();
			}

			return true;
		}
		return false;
	}

	/**
	 * Checks run in a fixed order: empty password, then mismatch, then connectivity. For example,
	 * "abc" and "abd" show the mismatch dialog without a network check. "abc" twice while offline
	 * shows the no-connection message.
	 */
	private void tryToChangePass(String password, String confirmPassword) {
		if (password.equals(""))
			new AnnounceDialog(this, "گذرواژه وارد نشده است.", null, true).show();
		else if (!password.equals(confirmPassword))
			new AnnounceDialog(this, "گذرواژه با تکرار آن همخوانی ندارد.", null, true).show();
		else if (NetworkUtils.isNetworkAvailable(this)) {
			ChangePasswordTask changePasswordTask = new ChangePasswordTask(password);
			changePasswordTask.execute();
		}
		else
			new AnnounceDialog(this, getResources().getString(R.string.message_no_internet_connection), null, true).show();
	}

	/**
	 * Builds a tab view from tab_root with the bundled bold font asset applied to its title and
	 * tabText as the text.
	 */
	private static View createTabView(final Context context, final String tabText) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_root, null, false);
		TextView tv = (TextView) view.findViewById(R.id.tabTitleText);
		Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/B Zar Bold.ttf");
		tv.setTypeface(typeFace);
		tv.setText(tabText);
		return view;
	}

	/**
	 * Carries the new password from tryToChangePass to onPostExecute. The wait dialog field is
	 * created when the task is constructed on the UI thread, using the activity's resources.
	 */
	private class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
		WaitDialog waitDialog = new WaitDialog(AccountSettingActivity.this, getResources().getString(R.string.message_please_wait));
		String newPassword;

		public ChangePasswordTask(String newPassword) {
			this.newPassword = newPassword;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			waitDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false unless the response parses and its status equals "success", ignoring
			// case. JSON, protocol and IO exceptions all leave it false.
			boolean success = false;

			JSONObject changePassReqJSONObject = new JSONObject();
			try {
				// The request authenticates with the currently stored password. That is why "user
				// password" is replaced only in onPostExecute, after the server accepts the
				// change.
				changePassReqJSONObject.put("email", prefs.getString("user email", null));
				changePassReqJSONObject.put("password", prefs.getString("user password", null));
				changePassReqJSONObject.put("new_pass", newPassword);

				String response = NetworkUtils
						.talkToServer(changePassReqJSONObject.toString(), getResources().getString(R.string.server_address) + "users/change_pass");

				String status = new JSONObject(response).getString("status");
				if (status.equalsIgnoreCase("success"))
					success = true;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			waitDialog.dismiss();

			// On success the new password becomes the stored credential for later requests, both
			// fields are cleared and confirm is hidden. The flags and visible layouts are left as
			// they are.
			if (result) {
				new AnnounceDialog(AccountSettingActivity.this, getResources().getString(R.string.message_password_change_successful), null, false)
						.show();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user password", newPassword);
				editor.commit();
				editTextPassword.setText("");
				editTextPasswordAgain.setText("");
				confirmItem.setVisible(false);
			}
			else
				new AnnounceDialog(AccountSettingActivity.this, getResources().getString(R.string.message_password_change_fail), null, false).show();

		}
	}

	/**
	 * Returns the server's status string, or "" when building the request, the call or parsing
	 * throws. onPostExecute treats anything that is not "success" as failure.
	 */
	private class ChangeUserNameTask extends AsyncTask<Void, Void, String> {
		WaitDialog waitDialog = new WaitDialog(AccountSettingActivity.this, getResources().getString(R.string.message_please_wait));

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			waitDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The failure branch also covers the empty string produced by a caught exception.
			if (result.equalsIgnoreCase("success")) {
				new AnnounceDialog(AccountSettingActivity.this, "نام با موفقیت تغییر کرد.", null, true).show();
				SharedPreferences.Editor editor = prefs.edit();
				// Saves the field's text as it is when the task finishes, not a copy taken when
				// the request was built.
				editor.putString("user name", editTexName.getText().toString());
				editor.commit();
			}
			else
				new AnnounceDialog(AccountSettingActivity.this, "تغییر نام ناموفق بود.", null, true).show();
			// The wait dialog is dismissed after the result dialog is shown.
			waitDialog.dismiss();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("email", prefs.getString("user email", null));
				requestJson.put("password", prefs.getString("user password", null));
				requestJson.put("name", editTexName.getText());

				// The endpoint is the server_address string resource with "users/edit_name"
				// appended.
				String responseString = NetworkUtils.talkToServer(requestJson.toString(), getResources().getString(R.string.server_address)
						+ "users/edit_name");

				JSONObject json = new JSONObject(responseString);
				result = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
	}

	/**
	 * Same pattern as the name task, sending the phone number under the "tell" key to
	 * "users/edit_tell" and storing it under "user phone".
	 */
	private class ChangePhoneTask extends AsyncTask<Void, Void, String> {
		WaitDialog waitDialog = new WaitDialog(AccountSettingActivity.this, getResources().getString(R.string.message_please_wait));

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			waitDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any status other than "success", including "" from a caught exception, shows the
			// failure dialog.
			if (result.equalsIgnoreCase("success")) {
				new AnnounceDialog(AccountSettingActivity.this, "شماره تلفن با موفقیت تغییر کرد.", null, true).show();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user phone", editTextPhone.getText().toString());
				editor.commit();
			}
			else
				new AnnounceDialog(AccountSettingActivity.this, "تغییر شماره تلفن ناموفق بود.", null, true).show();
			waitDialog.dismiss();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("email", prefs.getString("user email", null));
				requestJson.put("password", prefs.getString("user password", null));
				// The phone is sent as text exactly as typed, with no format check beyond being
				// non-empty.
				requestJson.put("tell", editTextPhone.getText().toString());

				String responseString = NetworkUtils.talkToServer(requestJson.toString(), getResources().getString(R.string.server_address)
						+ "users/edit_tell");

				JSONObject json = new JSONObject(responseString);
				result = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
	}

	/**
	 * Sends the city field's id to "users/edit_city". onOptionsItemSelected starts it only when
	 * that field is non-null.
	 */
	private class ChangeCityTask extends AsyncTask<Void, Void, String> {
		WaitDialog waitDialog = new WaitDialog(AccountSettingActivity.this, getResources().getString(R.string.message_please_wait));

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			waitDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equalsIgnoreCase("success")) {
				new AnnounceDialog(AccountSettingActivity.this, "شهر با موفقیت تغییر کرد.", null, true).show();
				SharedPreferences.Editor editor = prefs.edit();
				// Saving the new city id also resets "last event id" to 0 in the same commit. Then
				// a CATEGORIES_CHANGED broadcast lets registered receivers react to the new city.
				editor.putInt("city id", city.getCityId());
				editor.putLong("last event id", 0);
				editor.commit();

				Intent intent = new Intent("CATEGORIES_CHANGED");
				sendBroadcast(intent);
			}
			else
				new AnnounceDialog(AccountSettingActivity.this, "تغییر شهر ناموفق بود.", null, true).show();
			waitDialog.dismiss();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("email", prefs.getString("user email", null));
				requestJson.put("password", prefs.getString("user password", null));
				// Reads the city field on the background thread. A pick made in the dialog while
				// the request is being built would change what is sent.
				requestJson.put("city_id", city.getCityId());

				String responseString = NetworkUtils.talkToServer(requestJson.toString(), getResources().getString(R.string.server_address)
						+ "users/edit_city");

				JSONObject json = new JSONObject(responseString);
				// Only the "status" member is read. A response without it throws JSONException,
				// which leaves the result as "".
				result = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
	}
}
