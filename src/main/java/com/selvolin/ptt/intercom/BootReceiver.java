package com.selvolin.ptt.intercom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Auto start: at boot, unless cleared in Options, starts the receiving side and discovery, the
 * services MainActivity.startServices() starts, so the phone can be called without opening the app.
 */
public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Same key and default as OptionsFragment.
		if (sharedPrefs.getBoolean("autoStartEnabled", true))
		{
			Services.startAudioReceiver(context);
			Services.startDiscoveryReceiver(context);
			Services.startDiscoverySender(context);
		}
	}
}
