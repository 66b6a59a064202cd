/*
 * Builds the main screen and, while doing so, starts the app's services, reads the current Wi-Fi
 * state into the status views and fills the host table from the activity's host list. MyTable is
 * given its views first, because configuring the broadcast button and drawing hosts both use them.
 */
package com.selvolin.ptt.intercom;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The main screen: Wi-Fi status, the broadcast button, the volume meter and the table of hosts.
 */
public class DiscoveryFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.fragment_discovery, container, false);
		MyTable.setViews(linearLayout.findViewById(R.id.hostTable), linearLayout);
		MyTable.configureBroadcastButton(linearLayout, this);

		MainActivity activity = MainActivity.instance();
		// Reaching this screen starts the services; BootReceiver starts the same three without any
		// screen.
		activity.startServices();

		ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiHelper.updateWifiState(connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		MyTable.updateHosts(activity.mHosts);

		return linearLayout;
	}
}
