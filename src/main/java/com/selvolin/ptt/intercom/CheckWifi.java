/*
 * Checks that wifi is connected and that its SSID matches the saved "wifi" preference before
 * discovery starts. When wifi is not connected, it shows a warning. When no network is saved, or
 * the saved one differs from the current SSID, it asks the user to confirm the current SSID. Only
 * a match starts the discovery fragment.
 */
package com.selvolin.ptt.intercom;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

// Check wifi status after confirming application permissions have been granted
public class CheckWifi {
    public static void doCheck() {
        ConnectivityManager connManager = (ConnectivityManager) MainActivity.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (! mWifi.isConnected()) {
            Dialogs.warnUserWifiDialog();
        } else {
            WifiManager wifiMgr = (WifiManager) MainActivity.instance().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance());
            String wifiNetwork = sharedPref.getString("wifi", null);
            // The check is an exact string comparison, so the saved value must be in the same form
            // getSSID returns, including any surrounding quotes.
            String ssid = wifiInfo.getSSID();
            if (wifiNetwork == null) {
                Dialogs.verifyWifiName(ssid, false);
            } else {
                if (! ssid.equals(wifiNetwork)) {
                    Dialogs.verifyWifiName(ssid, false);
                } else {
                    // Wifi network set, all is good
                    Fragments.startDiscoveryFragment();
                }
            }
        }
    }
}
