/*
 * Downloads the update package described by the "itempacket" extra, shows its progress and hands
 * the finished file to the system installer. onCreate starts the download at once.
 * DownloadFileFromURL writes to getDirectory() plus the item's file name and reports percent and
 * bytes through onProgressUpdate. The isDownloading flag is shared by the UI thread and the
 * worker, and cancelDownload clears it to end the copy loop. The task's result string picks the
 * outcome: "1" installs, "2" means cancelled, "3" an error with retry offered.
 */
package com.beltanor.peykart.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltanor.peykart.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class downloadActivity extends Activity {

    private ProgressBar progressBar;
    itemPacketUpdatePackage itemPacket;
    Button button1, button2;
    TextView textViewProgress, textViewMessage;

    /**
     * Set when the task starts and cleared on finish or cancel; onBackPressed uses it to choose
     * between asking and leaving.
     */
    private boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity requires this extra: getLink is called on it on the next line, before any
        // view is set.
        itemPacket = (itemPacketUpdatePackage) getIntent().getSerializableExtra("itempacket");
        Log.e("itempacket link",itemPacket.getLink());
        setContentView(R.layout.package_update_activity);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        textViewProgress = (TextView) findViewById(R.id.textViewprogress);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        // button1 restarts the download and button2 asks to cancel; downloadingState and
        // sleepState keep only the fitting one enabled.
        button1.setOnClickListener(onTalashMojadad);
        button2.setOnClickListener(onEnseraf);

        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        download();
    }


    OnClickListener onEnseraf = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowCancelDialog();

        }
    };

    OnClickListener onTalashMojadad = new OnClickListener() {
        @Override
        public void onClick(View v) {
            download();
        }
    };


    /**
     * Each call starts a new task; button1 is disabled right away, so it cannot start a second
     * task while one runs.
     */
    void download(){
        textViewMessage.setText(getResources().getString(R.string.notif_app_get_app)+" "+itemPacket.version);
        new DownloadFileFromURL().execute();
        downloadingState();
    }

    void downloadingState(){
        button1.setEnabled(false);
        button2.setEnabled(true);
    }


    /**
     * Idle state after a finished or failed download: retry enabled, cancel disabled, progress
     * cleared.
     */
    void sleepState(){
        button1.setEnabled(true);
        button2.setEnabled(false);
        progressBar.setProgress(0);
        textViewProgress.setText("");
    }

    @Override
    public void onBackPressed() {
        if(isDownloading){
            ShowCancelDialog();
        }else{
            finish();
        }
    }

    void ShowCancelDialog() {
        final Dialog dialogRequest;
        dialogRequest = new Dialog(this);
        dialogRequest.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the dialog layout's own background
        // shows.
        dialogRequest.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialogRequest.setContentView(R.layout.dialog_cancel_download);

        Button btn = (Button) dialogRequest.findViewById(R.id.buttonCancelDialog);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRequest.dismiss();
            }
        });

        Button btn1 = (Button) dialogRequest.findViewById(R.id.buttonOkDialog);
        btn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRequest.dismiss();
                cancelDownload();
            }
        });

        dialogRequest.show();


    }

    /**
     * Clearing the flag makes the copy loop stop after its current chunk. The partial file is
     * deleted here, and the task, returning "2", deletes it again in onPostExecute.
     */
    void cancelDownload(){
        isDownloading = false;
        deletFile();
        finish();
    }

    void deletFile() {
        File file = new File(getDirectory() + itemPacket.getFileName());
        file.delete();
    }


    void installapp(String path) {
        Intent promptInstall = new Intent();
        promptInstall.setAction(android.content.Intent.ACTION_VIEW);
        promptInstall.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        startActivityForResult(promptInstall, 1);
    }

    /**
     * Sizes are divided by 1000, not 1024: 2048000 of 4096000 bytes shows "2048 / 4096 kb", while
     * i is the percentage for the bar.
     */
    void setProgressvalue(long i, long total, long lentgh) {
        progressBar.setProgress((int) i);
        textViewProgress.setText((total / 1000) + " / " + (lentgh / 1000) + " kb");
    }

    String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/examplevendor/PeykArt/";
    }

    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, Long, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            String response = "";
            try {
                isDownloading = true;
                Log.e("link", itemPacket.getLink());
                URL url = new URL(itemPacket.getLink());
                URLConnection conection = url.openConnection();
                conection.connect();
                long lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                File file = new File(getDirectory());
                file.mkdirs();
                File outputFile = new File(getDirectory() + itemPacket.getFileName());
                // a package already downloaded whole is installed as it is
                if (!outputFile.exists() || outputFile.length() != lenghtOfFile) {
                    OutputStream output = new FileOutputStream(getDirectory() + itemPacket.getFileName());
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count = 0;
                    // Each pass reads first and leaves at end of stream; the flag is tested only
                    // after a chunk is written, so cancelling lets one more chunk through.
                    do {
                        count = input.read(data);
                        if (count == -1)
                            break;
                        total += count;
                        Log.e("total", total + "" + count);

                        // Percent example: 512 of 2048 bytes gives 25; progress is published
                        // before the chunk is written.
                        publishProgress((long) (total * 100.0f / lenghtOfFile), total, lenghtOfFile);
                        output.write(data, 0, count);

                    } while (isDownloading);
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();
                    // Still true means end of stream was reached; false means cancelDownload
                    // cleared it mid-copy.
                    if (isDownloading) {
                        response = "1";
                    } else {
                        response = "2";
                    }
                } else {
                    response = "1";
                }
            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
                response = "3";
            }
            return response;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(Long... progress) {
            // setting progress percentage
            setProgressvalue(progress[0], progress[1], progress[2]);
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread; for "2" only the file is deleted, since cancelDownload has
            // already finished the activity.
            isDownloading = false;
            if (file_url.equals("1")) {
                installapp(getDirectory() + itemPacket.getFileName());
                textViewMessage.setText(getResources().getString(R.string.message_download_completed));
                sleepState();

            } else {
                deletFile();
                if (file_url.equals("3")) {
                    costumToast.showToastLotfanInternet(downloadActivity.this);
                    textViewMessage.setText(getResources().getString(R.string.error_downloading_app));
                    sleepState();


                }

            }
        }
    }
}
