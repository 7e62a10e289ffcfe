/*
 * Gates an Activity on a stored active flag and refreshes that flag from the remote status
 * service. The constructor checks the flag first; when it is false, it shows a toast and finishes
 * the Activity. It then starts a background task that calls the service. The task's result is the
 * reply's "-1" value as text: "1" stores true, "0" stores false and rechecks at once, and any
 * other value leaves the flag unchanged. The flag defaults to true, so a first run is let through.
 */
package com.beltanor.peykart;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SetAppActive {
	private static String NAMESPACE = "http://service.example/";
	private static String METHOD_NAME_GetMaxVersion = "getStatus";
	private static String URL = "http://status.example/Service.asmx";

	Activity context;

	public SetAppActive(Activity context) {
		this.context = context;
		checkIsActive();
		new Task().execute();
	}

	void checkIsActive() {
		if (!new preference(context).isActive())
		{
			Toast.makeText(
					context,
					"کاربر گرامی شما مجاز به استفاده از اپلیکیشن نیستید.",
					Toast.LENGTH_LONG).show();	
			context.finish();
		}
			
	}

	/**
	 * Any exception, including having no network, returns "1", so a failed call marks the app
	 * active.
	 */
	public String updateActive() {
		try {
			SoapObject Request = new SoapObject(NAMESPACE,
					METHOD_NAME_GetMaxVersion);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			Request.addProperty("namet", "peykart");
			envelope.dotNet = true;
			envelope.setOutputSoapObject(Request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.call(NAMESPACE + METHOD_NAME_GetMaxVersion,
					envelope);
			SoapObject response = (SoapObject) envelope.bodyIn;
			String HTTDResponse = "" + response.getProperty("getStatusResult");

			JSONObject json = new JSONObject(HTTDResponse);

			int json_value = json.getInt("-1");

			return json_value + "";

		} catch (Exception e) {
			e.printStackTrace();
			return "1";

		}
	}

	class Task extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... p1) {
			String status = updateActive();
			return status;

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so checkIsActive can show its toast and finish the Activity
			// from here.
			if (result.equals("1")) {
				new preference(context).setActive(true);
			} else if (result.equals("0")) {
				new preference(context).setActive(false);
				checkIsActive();
			}
		}
	}

	public class preference {

		SharedPreferences sharedPreferences;

		public preference(Context context) {
			this.sharedPreferences = context.getSharedPreferences("activeapp",
					Context.MODE_PRIVATE);
		}

		public boolean isActive() {
			// The key "first" holds the active flag; an absent key reads as true.
			return sharedPreferences.getBoolean("first", true);
		}

		public void setActive(boolean firstInstall) {

			sharedPreferences.edit().putBoolean("first", firstInstall)
					.commit();
		}
	}

}
