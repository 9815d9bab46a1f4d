/*
 * Reports whether the device has a mobile or Wi-Fi link, counting one still being set up, by
 * querying the system connectivity service for each type separately.
 */
package com.torralor.memelite.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Devices without a radio for a type (e.g. Wi-Fi-only tablets) report no info for it
        NetworkInfo mobileInfo = manager.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE);
        boolean is3g = mobileInfo != null && mobileInfo.isConnectedOrConnecting();

        NetworkInfo wifiInfo = manager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        boolean isWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();

        // Writes both flags to standard output before deciding.
        System.out.println(is3g + " net " + isWifi);
        // Wi-Fi connecting with no mobile data still yields true.
        if (!is3g && !isWifi)
            return false;
        else
            return true;
    }
}
