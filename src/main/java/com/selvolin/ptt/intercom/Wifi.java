/*
 * Returns the device's current Wi-Fi IPv4 address as dotted text, taken from WifiManager's
 * connection info.
 */
package com.selvolin.ptt.intercom;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class Wifi {
	
	public static String getMyAddr(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
	}
	
}
