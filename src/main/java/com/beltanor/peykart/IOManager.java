/*
 * Static helpers for the app's file storage. init must run before the two SD-card clean-up
 * methods, because they build their paths from appRoot, a folder under external storage named
 * after the app_name string. The other helpers copy one stream into another, copy a bundled PDF
 * asset into private storage, read a stream as UTF-8 text, and delete the files in the cache
 * directory.
 */
package com.beltanor.peykart;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class IOManager {

	public static File sdCard;
	public static File appRoot;

	/**
	 * Until this runs, appRoot is null and clearArchivesFromSD and clearReportsFromSD cannot build
	 * their paths.
	 */
	public static void init(Context context) {
		String app_name = context.getString(R.string.app_name);
		sdCard = Environment.getExternalStorageDirectory();
		appRoot = new File(sdCard.getAbsolutePath() + "/" + app_name + "/");
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Only the count actually read is written,
	 * so a 300-byte final chunk writes 300 bytes. Neither stream is closed here.
	 */
	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static void CopyPDFAsset(Activity actv) {
		AssetManager assetManager = actv.getAssets();
		// Only the name of outFile is used: openFileOutput writes into getFilesDir(), so it
		// targets the same file.
		File outFile = new File(actv.getFilesDir(), "sample.pdf");
		InputStream in;
		OutputStream out;
		try {
			in = assetManager.open("sample.pdf");

			out = actv.openFileOutput(outFile.getName(), Context.MODE_PRIVATE);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("tag", "" + e.getMessage());
		}
	}

	/**
	 * readLine drops line terminators, so the lines "a" and "b" come back as "ab".
	 */
	public static String readLinesFromStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();

		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * Deletes only the direct entries of the cache directory. &= does not short-circuit, so every
	 * delete is tried, and one failure makes the result false.
	 */
	public static boolean clearCache(Context context) {
		Context appContext = context.getApplicationContext();
		File cacheDir = appContext.getCacheDir();
		File[] filesList = cacheDir.listFiles();
		boolean status = true;
		for (File f : filesList)
			status &= f.delete();
		return status;
	}

	/**
	 * Returns the number of entries found, not the number deleted. A missing directory, where
	 * listFiles gives null, returns 0.
	 */
	public static int clearArchivesFromSD(Context context) {
		File dirArchives;
		dirArchives = new File(IOManager.appRoot.getAbsolutePath() + "/archives/");
		File[] files = dirArchives.listFiles();
		if (files == null)
			return 0;
		int count = files.length;
		for (File f : files)
			f.delete();
		Log.d("Settings", "Removed " + count + " archive files");
		return count;
	}

	/**
	 * A missing folder counts as zero entries, so 3 sounds and no videos folder return 3.
	 */
	public static int clearReportsFromSD(Context context) {
		int count_sounds, count_videos;
		File dir = new File(IOManager.appRoot.getAbsolutePath() + "/reports/media/sounds/");
		File[] files = dir.listFiles();
		if (files == null)
			files = new File[0];
		count_sounds = files.length;
		for (File f : files)
			f.delete();
		dir = new File(IOManager.appRoot.getAbsolutePath() + "/reports/media/videos/");
		files = dir.listFiles();
		if (files == null)
			files = new File[0];
		count_videos = files.length;
		for (File f : files)
			f.delete();
		Log.d("Settings", "Removed " + (count_sounds + count_videos) + " report files");
		return count_sounds + count_videos;
	}
}
