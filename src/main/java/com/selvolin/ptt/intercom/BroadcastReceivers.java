/*
 * Connects the UI to its event sources. registerReceivers builds one receiver per action. The wifi
 * receiver is registered on the activity for the system's network-state broadcast and passes its
 * NetworkInfo to WifiHelper. Every other receiver is registered on LocalBroadcastManager and
 * forwards the intent's extras to a MyTable method. The receivers are kept in static fields so
 * unregisterReceivers can remove the same instances. Calls should be paired: each register call
 * adds fresh receivers to the list, and mWifiReceiver holds only the last wifi receiver.
 */
package com.selvolin.ptt.intercom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

public class BroadcastReceivers {
    /**
     * Holds only the LocalBroadcastManager receivers; the wifi receiver is kept apart because it
     * is unregistered through the activity.
     */
    private static ArrayList<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    // registered on the activity, not on the LocalBroadcastManager
    private static BroadcastReceiver mWifiReceiver;

    public static void registerReceivers() {
        // Register and unregister both go through MainActivity.instance(), so the wifi receiver
        // can be removed only while that call returns the activity it was registered on.
        final MainActivity activity = MainActivity.instance();

        BroadcastReceiver wifiStatusBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // NETWORK_STATE_CHANGED_ACTION carries the new wifi NetworkInfo under this extra.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiHelper.updateWifiState(info);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        activity.registerReceiver(wifiStatusBroadcastReceiver, intentFilter);
        mWifiReceiver = wifiStatusBroadcastReceiver;

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is the service's live list: copy it under its lock, as the service's
                // threads go on changing it.
                ArrayList<Host> hosts = (ArrayList<Host>) intent.getSerializableExtra("hosts");
                synchronized (hosts) {
                    // The activity keeps a copy of the list, so the UI reads from a snapshot that
                    // the service's later changes don't touch.
                    MainActivity.instance().mHosts = new ArrayList<Host>(hosts);
                }
                Log.i(Tag.tag, "RECEIVE updateHosts BROADCAST");
                // MyTable is given the activity's copy, not the broadcast list.
                MyTable.updateHosts(MainActivity.instance().mHosts);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter("updateHosts"));
        mReceivers.add(broadcastReceiver);

        BroadcastReceiver beginSendBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getStringExtra gives null when the sender left out "addr".
                String addr = intent.getStringExtra("addr");
                MyTable.beginSend(addr);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(beginSendBroadcastReceiver, new IntentFilter("beginSend"));
        mReceivers.add(beginSendBroadcastReceiver);

        BroadcastReceiver errorSendBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String macAddr = intent.getStringExtra("macAddr");
                MyTable.errorSend(macAddr);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(errorSendBroadcastReceiver, new IntentFilter("errorSend"));
        mReceivers.add(errorSendBroadcastReceiver);

        // the microphone could not be opened, so nothing was sent
        BroadcastReceiver senderErrorBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No single host failed, so null is passed in place of an address.
                MyTable.errorSend(null);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(senderErrorBroadcastReceiver, new IntentFilter("senderError"));
        mReceivers.add(senderErrorBroadcastReceiver);

        BroadcastReceiver endSendBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String addr = intent.getStringExtra("addr");
                MyTable.endSend(addr);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(endSendBroadcastReceiver, new IntentFilter("endSend"));
        mReceivers.add(endSendBroadcastReceiver);

        BroadcastReceiver beginSendAllBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyTable.beginSendAll();
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(beginSendAllBroadcastReceiver, new IntentFilter("beginSendAll"));
        mReceivers.add(beginSendAllBroadcastReceiver);

        BroadcastReceiver errorSendAllBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyTable.errorSendAll();
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(errorSendAllBroadcastReceiver, new IntentFilter("errorSendAll"));
        mReceivers.add(errorSendAllBroadcastReceiver);

        BroadcastReceiver endSendAllBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyTable.endSendAll();
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(endSendAllBroadcastReceiver, new IntentFilter("endSendAll"));
        mReceivers.add(endSendAllBroadcastReceiver);

        BroadcastReceiver startReceiveBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String addr = intent.getStringExtra("addr");
                MyTable.startReceive(addr);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(startReceiveBroadcastReceiver, new IntentFilter("beginReceive"));
        mReceivers.add(startReceiveBroadcastReceiver);

        BroadcastReceiver endReceiveBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(Tag.tag, "got endReceive broadcast");
                String addr = intent.getStringExtra("addr");
                MyTable.endReceive(addr);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(endReceiveBroadcastReceiver, new IntentFilter("endReceive"));
        mReceivers.add(endReceiveBroadcastReceiver);

        BroadcastReceiver volumeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "level" extra reads as 0.
                int level = intent.getIntExtra("level", 0);
                MyTable.updateVolumeMeter(level);
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(volumeBroadcastReceiver, new IntentFilter("audioVolume"));
        mReceivers.add(volumeBroadcastReceiver);
    }

    public static void unregisterReceivers() {
        // The null check lets this run before any register call, or twice in a row, without
        // unregistering the wifi receiver a second time.
        if (mWifiReceiver != null) {
            MainActivity.instance().unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        for (BroadcastReceiver r: mReceivers) {
            LocalBroadcastManager.getInstance(MainActivity.instance()).unregisterReceiver(r);
        }
        // The list is emptied so the next registerReceivers starts with only its own receivers.
        mReceivers.clear();
    }

}
