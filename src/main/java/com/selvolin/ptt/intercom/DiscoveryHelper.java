/*
 * Parses comma-separated discovery announcements and keeps a shared host list. handleHost first
 * makes sure this device is in the list, then checks the message: it must have exactly 10 fields
 * with the expected magic and version. Under the list's lock, it updates the host with the same
 * MAC or appends a new one, and broadcasts "updateHosts" with the live list when anything changed.
 * The field layout is: 0 magic, 1 version, 2 last flag, 4 MAC, 5 address, 6 port, 7 ping port, 8
 * URL-encoded user, 9 name. parseDiscoveryString applies the same checks and returns the fields,
 * or null.
 */
package com.selvolin.ptt.intercom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;

public class DiscoveryHelper {
    public static boolean handleHost(String msg, ArrayList<Host> mHosts, Context context, boolean isSync) {
        Msg.debug("DiscoveryHelper got msg " + msg);

        int i;
        // Starts true, so every rejected message also reports itself as the last one.
        boolean isLast = true;

        addThisHost(context, mHosts);

        // String.split drops trailing empty fields, so a message ending with an empty name gives 9
        // words and is rejected.
        String words[] = msg.split(",");
        if (words.length < 4) {
            // misformed msg
            return isLast;
        }

        String magic = words[0];
        String version = words[1];
        String lastWord = words[2];

        if (words.length != 10) {
            // misformed msg
            return isLast;
        }

        String macAddr = words[4];
        String addr = words[5];
        String port = words[6];
        String pingPort = words[7];
        String userEncoded = words[8];
        String user = "";
        try {
            // Decoding turns "Ann%20B" or "Ann+B" into "Ann B"; on failure the user stays "" and
            // the message is still processed.
            user = URLDecoder.decode(userEncoded, "utf-8");
        } catch (Exception e) {
            Msg.log("Caught exception decoding user name");
        }
        // The name is taken as sent, without URL decoding.
        String name = words[9];

        if (!magic.equals(DiscoveryProtocol.magic)) {
            // misformed msg
            return isLast;
        }
        if (!version.equals(DiscoveryProtocol.version)) {
            // msg version mismatch
            return isLast;
        }
        boolean needsUpdate = false;
        boolean found = false;
        // The lookup, the update and the broadcast all happen under the list's lock, the same lock
        // the UI's receiver takes while it copies the list.
        synchronized(mHosts) {
            for (i = 0; i < mHosts.size(); i++) {
                Host host = mHosts.get(i);
                // The MAC is the only key; for a host that is already known, the name is never
                // updated.
                if (host.macAddr.equals(macAddr)) {
                    found = true;
                    Log.i(Tag.tag,"DiscoveryReceiver update exiting host ping time");
                    // The ping time is refreshed on every announcement, but if nothing else
                    // changed, no broadcast is sent.
                    host.lastPingTime = System.currentTimeMillis();
                    if (! host.user.equals(user)) {
                        host.user = user;
                        needsUpdate = true;
                    }
                    if (! host.addr.equals(addr)) {
                        host.addr = addr;
                        needsUpdate = true;
                    }
                    if (! host.port.equals(port)) {
                        host.port = port;
                        needsUpdate = true;
                    }
                    if (! host.pingPort.equals(pingPort)) {
                        host.pingPort = pingPort;
                        needsUpdate = true;
                    }
                    // A fresh announcement clears the greyed-out mark, and that alone triggers a
                    // broadcast.
                    if (host.greyedOut) {
                        host.greyedOut = false;
                        needsUpdate = true;
                    }
                    break;
                }
            }

            if (! found) {
                Host host = new Host();
                host.macAddr = macAddr;
                host.addr = addr;
                host.port = port;
                host.pingPort = pingPort;
                host.user = user;
                host.name = name;
                host.lastPingTime = System.currentTimeMillis();

                String myMacAddr = MacAddr.getMacAddr();
                if (macAddr.equals(myMacAddr)) {
                    host.thisHost = true;
                }
                mHosts.add(host);
                // Only announcements that are not sync replies start a sync, so a sync reply
                // doesn't trigger another round.
                if (! isSync) {
                    DiscoveryService.syncNow(context);
                }
                needsUpdate = true;
            }

            if (needsUpdate) {
                Msg.debug("SEND updatesHosts BROADCAST "+ mHosts.size() + " hosts");
                Intent intent = new Intent("updateHosts");
                // The live list is sent, not a copy, which is why receivers lock it while copying.
                intent.putExtra("hosts", mHosts);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        // Only the exact, case-sensitive text "true" in the third field marks the last message.
        return lastWord.equals("true");
    }

    /**
     * Looks up this device by MAC. If found, it refreshes only the user name from preferences,
     * broadcasting if the name changed. Otherwise it inserts a new entry at the front, built from
     * the wifi IP, the configured ports and the manufacturer and model.
     */
    static void addThisHost(Context context, ArrayList<Host> hostList) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved name, this device is listed with an empty user.
        String user = sharedPref.getString("userName", "");

        synchronized(hostList) {
            for (Host host : hostList) {
                if (host.macAddr.equals(MacAddr.getMacAddr())) {
                    if (!host.user.equals(user)) {
                        host.user = user;
                        Msg.debug("SEND updatesHosts BROADCAST " + hostList.size() + " hosts");
                        Intent intent = new Intent("updateHosts");
                        intent.putExtra("hosts", hostList);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    return;
                }
            }

            Host host = new Host();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String ipAddrStr = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            String model = Build.MANUFACTURER + " " + Build.MODEL;

            host.addr = ipAddrStr;
            // the ports this device announces, which its own announcements are compared with
            host.port = "" + Config.port;
            host.pingPort = "" + Config.pingPort;
            host.macAddr = MacAddr.getMacAddr();
            host.user = user;
            host.name = model;
            // Index 0 keeps this device first in the list.
            hostList.add(0, host);
            Msg.debug("SEND updatesHosts BROADCAST " + hostList.size() + " hosts");
            Intent intent = new Intent("updateHosts");
            intent.putExtra("hosts", hostList);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * The returned array still holds the URL-encoded user in words[8]; decoding is done here only
     * to reject names that can't be decoded.
     */
    public static String[] parseDiscoveryString(String msg) {
        String words[] = msg.split(",");
        if (words.length < 4) {
            // misformed msg
            return null;
        }

        String magic = words[0];
        String version = words[1];

        if (words.length != 10) {
            // misformed msg
            return null;
        }

        String userEncoded = words[8];
        String user = "";
        try {
            user = URLDecoder.decode(userEncoded, "utf-8");
        } catch (Exception e) {
            Msg.log("Caught exception decoding user name");
            return null;
        }

        if (!magic.equals(DiscoveryProtocol.magic)) {
            // misformed msg
            return null;
        }
        if (!version.equals(DiscoveryProtocol.version)) {
            // msg version mismatch
            return null;
        }
        return words;
    }

}
