/*
 * Wraps each command to the app's services in an Intent sent with startService. The data URI names
 * the action ("start", "startSender" or "stopSender"), so stopping a send also goes through
 * startService. Sender intents carry a host list under "hosts" and an "isMulti" flag. The
 * discovery and audio-receiver starts use the given Context, while sender calls use
 * MainActivity.instance().
 */
package com.selvolin.ptt.intercom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class Services
{
	static void startDiscoverySender(Context context)
	{
		Intent discoverySenderServiceIntent = new Intent(context, DiscoverySenderService.class);
		Uri uri = Uri.parse("");
		discoverySenderServiceIntent.setData(uri);
		context.startService(discoverySenderServiceIntent);
	}
	
	static void startDiscoveryReceiver(Context context)
	{
		Intent intent = new Intent(context, DiscoveryService.class);
		Uri uri = Uri.parse("");
		intent.setData(uri);
		context.startService(intent);		
	}
	
	static void startAudioReceiver(Context context)
	{
		Intent audioIntent = new Intent(context, AudioReceiverService.class);
		Uri uri = Uri.parse("start");
		audioIntent.setData(uri);
		context.startService(audioIntent);		
	}
	
	/**
	 * Wraps the single host in a list, so the service reads the same "hosts" extra for single and
	 * multi sends; isMulti tells the two apart.
	 */
	public static void startSender(Host host)
	{
		Intent audioIntent = new Intent(MainActivity.instance(), AudioSenderService.class);
		Uri uri = Uri.parse("startSender");
		audioIntent.setData(uri);
		
		ArrayList<Host> hosts = new ArrayList<Host>();
		hosts.add(host);
		// An ArrayList goes through the Serializable overload of putExtra, so Host has to be
		// serializable.
		audioIntent.putExtra("hosts", hosts);
		audioIntent.putExtra("isMulti", false);
		
		MainActivity.instance().startService(audioIntent);		
	}

	public static void startMultiSender(ArrayList<Host> hosts)
	{
		Intent audioIntent = new Intent(MainActivity.instance(), AudioSenderService.class);
		Uri uri = Uri.parse("startSender");
		audioIntent.setData(uri);
		audioIntent.putExtra("hosts", hosts);
		audioIntent.putExtra("isMulti", true);
		
		MainActivity.instance().startService(audioIntent);		
	}

	public static void endSender()
	{
		Intent audioIntent = new Intent(MainActivity.instance(), AudioSenderService.class);
		Uri uri = Uri.parse("stopSender");
		audioIntent.setData(uri);
		MainActivity.instance().startService(audioIntent);		
	}
}
