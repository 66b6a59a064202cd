/*
 * Static helpers that restyle views to show wifi, host-row and button states, mostly by swapping
 * in a drawable loaded through MainActivity.instance(), so that activity must exist before any
 * call. The receiver variants also show or hide the hostButton inside the given view, so they
 * expect a host row that contains that id. MyTable uses the button and receiver helpers on every
 * table redraw.
 */
package com.selvolin.ptt.intercom;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

public class MyColor
{
	public static void setWifiActive(View v)
	{
		// From drawable:
		v.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.wifi_ready_background));
	}

	public static void setWifiInactive(View v)
	{
		// Unlike the other helpers, this sets a plain ARGB colour rather than a drawable.
		v.setBackgroundColor(0xffffff00);
	}

	/**
	 * Marks the row of the host currently being received from; hiding its hostButton leaves no
	 * talk button on that row.
	 */
	public static void setReceiverActive(View v)
	{
		// From drawable:
		v.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.host_active_background));
		
		Button hostButton = v.findViewById(R.id.hostButton);
		hostButton.setVisibility(View.GONE);
	}

	/**
	 * Restores the normal row background and makes the hostButton visible again; the idle redraw
	 * calls it on every remote row.
	 */
	public static void setReceiverInactive(View v)
	{
		// From drawable:
		v.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.host_background));

		Button hostButton = v.findViewById(R.id.hostButton);
		hostButton.setVisibility(View.VISIBLE);
	}

	public static void setButtonConnected(View button)
	{
		button.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.connected_button));
	}

	public static void setButtonReady(View button)
	{
		button.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.ready_button));
	}

	public static void setButtonPending(View button)
	{
		button.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.button_pending));
	}

	public static void setButtonError(View button)
	{
		button.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.error_button));
	}

	public static void setButtonInactive(View button)
	{
		button.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.inactive_button));
	}
}
