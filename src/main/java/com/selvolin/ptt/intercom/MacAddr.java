package com.selvolin.ptt.intercom;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * This device's Wi-Fi MAC address as text: the hardware address of wlan0, else of the first
 * interface that has one. Hosts are told apart by it.
 */
public class MacAddr {

	private static String mMacAddr = null;

	public static synchronized String getMacAddr() {
		if (mMacAddr != null) {
			return mMacAddr;
		}
		String first = null;
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] bytes = nif.getHardwareAddress();
				if (bytes == null || bytes.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : bytes) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", b));
				}
				if (nif.getName().equals("wlan0")) {
					first = sb.toString();
					break;
				}
				if (first == null) {
					first = sb.toString();
				}
			}
		} catch (Exception e) {
			Msg.log("MacAddr caught exception reading network interfaces");
		}
		// Never null: with no hardware address at all, the address Android reports in its place.
		mMacAddr = (first != null) ? first : "02:00:00:00:00:00";
		return mMacAddr;
	}
}
