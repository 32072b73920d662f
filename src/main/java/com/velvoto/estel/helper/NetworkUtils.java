/*
 * Reports whether the device is on a connected Wi-Fi network.
 */
package com.velvoto.estel.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvoto.estel.App;

public final class NetworkUtils {
    /** True while the active network is a connected Wi-Fi network. */
    public static boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing manager or no active network reads as false. A Wi-Fi network that is still
        // connecting also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
