/*
 * Shows the license text from the assets, laid out by MakeLayoutParams, and on confirmation
 * downloads the city list before moving on to login. The confirm button starts a background fetch
 * only when the network is available. The fetch parses a JSON array of id/name objects into City
 * beans. When at least one city arrives, the stored cities are replaced, the "cities loaded" and
 * "first run" flags are saved, and LoginActivity replaces this screen. An empty list, which any
 * network or parse error before the first city also produces, shows a failure dialog and leaves
 * the user here to retry.
 */
package com.beltanor.peykart.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltanor.peykart.MakeLayoutParams;
import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.City;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.beltanor.peykart.dialogs.AnnounceDialog;
import com.beltanor.peykart.dialogs.WaitDialog;
import com.beltanor.peykart.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EulaActivity extends Activity {

	NetworkUtils networkUtils;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eula);
		// FeedbackActivity reads the stored user credentials from this same preferences file.
		prefs = getSharedPreferences("com.beltanor.peykart", MODE_PRIVATE);
		TextView textView = (TextView) findViewById(R.id.textEula);
		try {
			InputStream in = getAssets().open("texts/eula.txt");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
			String eulaData = "";
			String line;
			line = bufferedReader.readLine();
			while (line != null) {
				// readLine strips line ends, so the HTML is joined into one string before
				// Html.fromHtml renders it.
				eulaData += line;
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			textView.setText(Html.fromHtml(eulaData));
			DisplayMetrics dm = getResources().getDisplayMetrics();
			new MakeLayoutParams(this).makeItemRahkar((ScrollView) findViewById(R.id.scrollEula),
					textView);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ImageView buttonConfirm = (ImageView) findViewById(R.id.buttonConfirm);
		networkUtils = new NetworkUtils();
		final SharedPreferences.Editor ed = prefs.edit();
		buttonConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetworkUtils.isNetworkAvailable(EulaActivity.this)) {
					FetchCitiesTask task = new FetchCitiesTask(EulaActivity.this);
					task.execute();
				} else {
					new AnnounceDialog(EulaActivity.this, getResources().getString(R.string.message_no_internet_connection), null,
							false).show();
				}
			}
		});

	}

	/**
	 * Scales by physical horizontal density over the 160 baseline, so 10 dp at an xdpi of 320
	 * gives 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	private class FetchCitiesTask extends AsyncTask<String, Void, List<City>> {

		PeykArtDatabase peykArtDatabase;
		Context context;
		/**
		 * Built and shown from the constructor, which runs on the UI thread inside the click
		 * handler.
		 */
		WaitDialog loadingDialog = new WaitDialog(EulaActivity.this, getResources().getString(
				R.string.message_loading_required_information));

		public FetchCitiesTask(Context context) {
			super();
			this.context = context;
			peykArtDatabase = PeykArtDatabase.getInstance(context);
			loadingDialog.show();
		}

		@Override
		protected List<City> doInBackground(String... strings) {
			String url = null;
			String response = null;
			City city;
			ArrayList<City> cities = new ArrayList<City>();
			try {
				url = getResources().getString(R.string.server_address) + "users/get_cities";
				response = NetworkUtils.talkToServer(url);
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Log.d("object " + i, jsonObject.toString());
					city = new City();
					city.setCityId(jsonObject.getInt("id"));
					city.setCityName(jsonObject.getString("name"));
					cities.add(city);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return cities;
		}

		@Override
		protected void onPostExecute(List<City> cities) {
			loadingDialog.dismiss();
			SharedPreferences.Editor ed = prefs.edit();
			// Old rows are deleted only after a non-empty download, so a failed fetch keeps the
			// existing cities.
			if (cities.size() != 0) {
				peykArtDatabase.deleteCities();
				for (City city : cities) {
					peykArtDatabase.insertCity(city.getCityId(), city.getCityName());
				}
				ed.putBoolean("cities loaded", true);
				ed.putBoolean("first run", false);
				ed.commit();
				Intent intent = new Intent(EulaActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				new AnnounceDialog(EulaActivity.this,
						getResources().getString(R.string.message_loading_required_information_failed), null, false)
						.show();
			}
		}
	}

}
