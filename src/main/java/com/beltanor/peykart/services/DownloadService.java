/*
 * Downloads one file per queued intent into a PeykArt folder on external storage, names it after
 * the event id, and records its path as that event's trailer in PeykArtDatabase. onHandleIntent
 * copies the "url" and "eventid" extras into static fields and calls downloadFile. downloadFile
 * streams the body in 1 KB chunks, updates notification 0 and broadcasts action "FILTER" with a
 * "progress" extra. Listeners see 0 to 99 while bytes arrive, 100 only after the database row is
 * written, and -1 on any failure. A stop request deletes the partial file and broadcasts nothing;
 * errors appear as notification 1.
 */
package com.beltanor.peykart.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.beltanor.peykart.R;
import com.beltanor.peykart.database.PeykArtDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class DownloadService extends IntentService {

    public static final int UPDATE_PROGRESS = 8344;
    /**
     * Both static fields are filled from each intent before downloadFile runs; IntentService
     * handles intents one at a time on its worker thread, so the next job does not overwrite them
     * mid-download.
     */
    public static String urlToDownload;
    public static long eventId;
    private static String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/PeykArt/";
    /**
     * Volatile so a write from another thread is seen by the read loop; when true, the loop ends
     * and the partial file is deleted.
     */
    public static volatile boolean stop = false;
    NotificationManager notificationManager;
    NotificationCompat.Builder mBuilder;
    /**
     * One Intent is reused for every broadcast; its action and progress extra are set again before
     * each send.
     */
    Intent broadCastIntent = new Intent();

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File directory = new File(DOWNLOAD_PATH);
        // The non-short-circuit | calls mkdirs even when the folder exists; mkdirs then returns
        // false, but exists() has already made the condition true.
        if (directory.exists() | directory.mkdirs()) {
            urlToDownload = intent.getStringExtra("url");
            // A missing extra yields -1, which then names the file and keys the database row.
            eventId = intent.getLongExtra("eventid", -1);
            downloadFile();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_sdcard_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadFile() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        int currentapiVersion = Build.VERSION.SDK_INT;
        Intent intent = new Intent();
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(getResources().getString(R.string.app_name));
        mBuilder.setContentText(getResources().getString(R.string.message_downloading));
        mBuilder.setContentIntent(pIntent);
        mBuilder.setProgress(100, 0, false);
        notificationManager.notify(0, mBuilder.build());
        try {
            URL url = new URL(urlToDownload);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1000 * 5);
            urlConnection.setReadTimeout(1000 * 5);
            urlConnection.connect();
            int fileLength = urlConnection.getContentLength();
            // getContentLength gives -1 when the server sends no length, and zero for an empty
            // body; both go to the UnknownHostException handler, since the percentage needs a
            // positive length.
            if (fileLength <= 0) throw new UnknownHostException();
            String contentDesc = urlConnection.getHeaderField("Content-Disposition");
            // The name is the event id followed by the part of the URL from its last dot, so a
            // later download for the same event overwrites the same file.
            String fileName = eventId+ "." + url.toString().substring(url.toString().lastIndexOf("."));
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(DOWNLOAD_PATH + "/" + fileName);
            long total = 0;
            byte data[] = new byte[1024];
            int count;
            // Because & evaluates both sides, read is called even after stop is set; the chunk
            // just read is dropped as the loop ends.
            while (((count = input.read(data)) != -1) & !stop) {
                total += count;
                output.write(data, 0, count);
                // Example: 300 KB received of a 1200 KB length gives 300*100/1200 = 25.
                int progress = (int) ((float) (total * 100) / fileLength);
                // A body longer than the announced length would push the percentage past 100; that
                // is handled as a failed download.
                if (progress > 100) throw new UnknownHostException();
                mBuilder.setProgress(100, progress, false);
                notificationManager.notify(0, mBuilder.build());
                // 100 is held back here so listeners learn of completion only after the database
                // row below exists.
                if (progress < 100) {
                    broadCastIntent.putExtra("progress", progress);
                    broadCastIntent.setAction("FILTER");
                    sendBroadcast(broadCastIntent);
                }
            }
            output.flush();
            output.close();
            input.close();
            // Removes the progress notification on both the finished and the stopped path; the
            // completion message below reuses id 0.
            notificationManager.cancel(0);
            if (stop) {
                // cancelled: the part downloaded is no trailer
                new File(DOWNLOAD_PATH + "/" + fileName).delete();
                return;
            }
            PeykArtDatabase peykArtDatabase = PeykArtDatabase.getInstance(getApplication().getApplicationContext());
            // Keyed by event id: the first download inserts a row, and later ones update the
            // stored path.
            if (!peykArtDatabase.hasDownloadedTrailer(eventId)) {
                peykArtDatabase.insertTrailer(eventId, Environment.getExternalStorageDirectory() + "/PeykArt/" + fileName);
            } else {
                peykArtDatabase.updateTrailer(eventId, Environment.getExternalStorageDirectory() + "/PeykArt/" + fileName);
            }
            broadCastIntent.putExtra("progress", 100);
            broadCastIntent.setAction("FILTER");
            sendBroadcast(broadCastIntent);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setContentTitle(getResources().getString(R.string.app_name));
            mBuilder.setContentText(getResources().getString(R.string.message_download_completed));
            notificationManager.notify(0, mBuilder.build());
        } catch (SocketTimeoutException e) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setContentTitle(getResources().getString(R.string.app_name));
            mBuilder.setContentText(getResources().getString(R.string.message_error_download_failed));
            mBuilder.setContentIntent(pIntent);
            notificationManager.notify(1, mBuilder.build());
            e.printStackTrace();
            notificationManager.cancel(0);
            broadCastIntent.putExtra("progress", -1);
            broadCastIntent.setAction("FILTER");
            sendBroadcast(broadCastIntent);
        } catch (UnknownHostException e) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setContentTitle(getResources().getString(R.string.app_name));
            mBuilder.setContentText(getResources().getString(R.string.message_error_download_failed));
            mBuilder.setContentIntent(pIntent);
            notificationManager.notify(1, mBuilder.build());
            e.printStackTrace();
            notificationManager.cancel(0);
            broadCastIntent.putExtra("progress", -1);
            broadCastIntent.setAction("FILTER");
            sendBroadcast(broadCastIntent);
        } catch (IOException e) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setContentTitle(getResources().getString(R.string.app_name));
            mBuilder.setContentText(getResources().getString(R.string.message_error_download_failed));
            mBuilder.setContentIntent(pIntent);
            notificationManager.notify(1, mBuilder.build());
            e.printStackTrace();
            notificationManager.cancel(0);
            broadCastIntent.putExtra("progress", -1);
            broadCastIntent.setAction("FILTER");
            sendBroadcast(broadCastIntent);
        }
    }
}
