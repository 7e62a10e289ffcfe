/*
 * Checks for a newer build when constructed. Only if the device is online does it read the
 * installed versionCode and start CheckVersion. CheckVersion queries the web service off the main
 * thread and, back on it, posts an update notification when the server version is higher.
 * AsyncTask.execute runs in the constructor, so instances must be created on the main thread.
 */
package com.beltanor.peykart.update;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

public class checkUpdate {

    int versionCode = 0;
    Activity context;

    public checkUpdate(Activity context) {
        this.context = context;
        if (CheckConnection.isConnected(this.context)) {
            versionCode = getVersion();
            Log.e("versionCode",versionCode+".");
            CheckVersion CheckVersion = new CheckVersion();
            CheckVersion.execute();
        }

    }

    /**
     * Returns 0 when the package lookup fails, so any positive server version then counts as
     * newer.
     */
    public int getVersion() {
        int v = 0;
        try {
            v = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }


    class CheckVersion extends AsyncTask<String, String, itemPacketUpdatePackage> {
        @Override
        protected itemPacketUpdatePackage doInBackground(String... params) {
            // Any exception from the SOAP call or from parsing leaves this null, which
            // onPostExecute treats as no update.
            itemPacketUpdatePackage resultId = null;
            try {
                Log.e("resultId","begin");
                webServiceRequest service = new webServiceRequest();
                resultId = service.getMaxVersion();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("resultId","null");
            }
            return resultId;
        }

        @Override
        protected void onPostExecute(itemPacketUpdatePackage result) {
            if (result != null) {

                Log.e("resultId",result.id+",,");

                // Example: installed 12 and server 13 posts the notification; an equal or lower
                // server version does nothing.
                if (result.version > versionCode) {

                    new notification(context).UpdateNotife(result);

                }

            }else {
                Log.e("resultId","null2");
            }
        }
    }

}
