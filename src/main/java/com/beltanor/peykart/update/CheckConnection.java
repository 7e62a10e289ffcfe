/*
 * Reports whether any Wi-Fi, mobile or currently active network is connected or connecting,
 * checking each through ConnectivityManager and skipping any it returns as null.
 */
package com.beltanor.peykart.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnection {
    //check that device is connected to internet
    public static boolean isConnected(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null)
            if (wifi.isConnectedOrConnecting()) haveConnectedWifi = true;
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null) if (mobile.isConnectedOrConnecting())
            haveConnectedMobile = true;
        NetworkInfo active = cm.getActiveNetworkInfo();
        // The active network may be of any type; a connected one sets the mobile flag, so other
        // network types also count as connected.
        if (active != null) if (active.isConnectedOrConnecting()) haveConnectedMobile = true;
        return haveConnectedWifi || haveConnectedMobile;
    }
}
