/*
 * Provides the app's network helpers: a connectivity check, a stream-to-text reader, and two
 * talkToServer calls. One posts a JSON body and the other sends a plain GET, and both read the
 * reply through readBody. Each request opens its own HttpURLConnection and disconnects it
 * afterwards, whether reading succeeds or throws.
 */
package com.beltanor.peykart.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltanor.peykart.IOManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
	/**
	 * init sets this field, but isNetworkAvailable uses its own parameter of the same name
	 * instead.
	 */
	private static Context appContext = null;
	public final static String CLASS_TAG = "NetworkUtils";

	public static void init(Context context) {
		appContext = context;
	}

	public static boolean isNetworkAvailable(Context appContext) {
		// Returns true if the wifi, mobile or active network is connected or connecting. A network
		// type the device lacks gives null and is skipped.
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
        // An IOException ends the loop early and returns what was read so far, and the stream is
        // closed in every case. The reader decodes with the platform default charset, and every
        // line, the last one included, ends with a newline.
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

    /**
     * Posts the JSON to the url and returns the response body exactly as the server sent it.
     */
    public static String talkToServer(String json, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Output must be enabled before getOutputStream is called. Closing the stream
            // completes the request body before the response is read.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is sent as UTF-8, which matches the charset in the Content-Type header.
            out.write(json.getBytes("UTF-8"));
            out.close();
            return readBody(connection);
        } finally {
            // This runs on success and on exception, so no connection is left open.
            connection.disconnect();
        }
    }

    /**
     * Gets the url and returns the response body exactly as the server sent it.
     */
    public static String talkToServer(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        // getInputStream throws IOException for an HTTP error status, so such replies reach the
        // caller as exceptions rather than bodies.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            IOManager.copyFile(in, body);
        } finally {
            in.close();
        }
        // The collected bytes are decoded as UTF-8 whatever charset the server declares.
        return body.toString("UTF-8");
    }

}
