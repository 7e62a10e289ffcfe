package com.beltanor.peykart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkManager {
	private static Context appContext = null;
	public final static String CLASS_TAG = "NetworkManager";

	public static void init(Context context) {
		appContext = context;
	}

	public static boolean isNetworkAvailable(Context appContext) {
		boolean status = false;
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni != null)
			status |= ni.isConnectedOrConnecting();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null)
			status |= ni.isConnectedOrConnecting();
		ni = cm.getActiveNetworkInfo();
		if (ni != null)
			status |= ni.isConnectedOrConnecting();
		return status;
	}

    public static String convertStreamToString (InputStream is) {
        // reads the stream line by line, appending a newline after each line
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
