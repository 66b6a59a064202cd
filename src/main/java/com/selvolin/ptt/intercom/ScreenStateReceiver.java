/*
 * Passes screen-off and screen-on broadcasts to DiscoveryService.setScreenOn and ignores other
 * actions. Screen-on also sets the static mStop flag, which nothing here ever clears.
 */
package com.selvolin.ptt.intercom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver
{
	public static boolean mStop;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			Msg.debug("Screen went OFF");
			DiscoveryService.setScreenOn(false);
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			Msg.debug("Screen went ON");
			DiscoveryService.setScreenOn(true);
			mStop = true;
		}
	}
}
