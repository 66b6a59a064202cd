/*
 * Updates the Wi-Fi views in MyTable's layout and the discovery state when the network status
 * changes. When connected, it calls Dialogs.verifyWifiName if the SSID differs from the saved
 * "wifi" preference, requests a discovery sync after a disconnect or at start, and shows the SSID
 * and a five-step signal level. When disconnected, it clears the discovered hosts and the host
 * table and shows a no-connection status. The static fields carry state between calls.
 */
package com.selvolin.ptt.intercom;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WifiHelper {

    /**
     * The state stays UNKNOWN until the first update, so the very first connected event counts as
     * a reconnect and triggers a sync.
     */
    private enum WifiState { UNKNOWN, CONNECTED, DISCONNECTED };

    private static boolean mWifiPaused = false;
    private static boolean mVerifyingWifiName = false;
    private static WifiState mWifiState = WifiState.UNKNOWN;

    public static void updateWifiState(NetworkInfo networkInfo) {

        LinearLayout l = MyTable.mLinearLayout;
        // Without the main layout there is nothing to update, so the event is dropped and the
        // state is left unchanged.
        if (l == null) {
            return;
        }

        WifiManager wifiMgr = (WifiManager) MainActivity.instance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // A null connection info skips both branches, so the state and views keep their previous
        // values.
        if (wifiInfo != null) {
            if (networkInfo.isConnected()) {
                final String wifiName = wifiInfo.getSSID();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance());
                final String savedWifiName = sp.getString("wifi", null);
                // The SSID is compared exactly as WifiManager reports it. A missing preference
                // also triggers the check.
                if (savedWifiName == null || !savedWifiName.equals(wifiName)) {
                    if (!mVerifyingWifiName) {
                        Dialogs.verifyWifiName(wifiName,true);
                    }
                }

                // A sync is requested once per change into CONNECTED. Later connected events while
                // already CONNECTED skip it.
                if (mWifiState == WifiState.DISCONNECTED || mWifiState == WifiState.UNKNOWN) {
                    Msg.debug("Wifi reconnected, request syncNow");
                    DiscoveryService.syncNow(MainActivity.instance());
                    mWifiState = WifiState.CONNECTED;
                }

                TextView tv = l.findViewById(R.id.wifiStatus);
                tv.setText("Wi-fi " + wifiName);

                int nLevels = 5;
                // With five levels, calculateSignalLevel maps the RSSI to a value from 0 to 4.
                int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), nLevels);

                LinearLayout ll = l.findViewById(R.id.wifiWrapper);
                MyColor.setWifiActive(ll);
                SignalMeter.updateMeter(l,level);

                if (mWifiPaused) {
                    mWifiPaused = false;
                }

            } else {
                mWifiState = WifiState.DISCONNECTED;

                DiscoveryService.clearHosts();
                MyTable.mTableLayout.removeAllViews();
                mWifiPaused = true;

                TextView tv = l.findViewById(R.id.readyStatus);
                tv.setText("");
                tv = l.findViewById(R.id.wifiStatus);
                tv.setText("No wifi connection.");

                LinearLayout ll = l.findViewById(R.id.wifiWrapper);
                MyColor.setWifiInactive(ll);
                SignalMeter.updateMeter(l,0);
            }
        }

    }

}
