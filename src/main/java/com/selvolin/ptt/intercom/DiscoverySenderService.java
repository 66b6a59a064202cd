/*
 * Keeps this device announcing itself on the local Wi-Fi subnet with a comma-separated UDP
 * broadcast, and sends separate refresh broadcasts on request. onStartCommand starts two threads
 * once: doWork computes the broadcast address, holds Wi-Fi, wake and multicast locks, and loops
 * sending announcements, while doRefreshWork polls for a pending refresh request. The threads and
 * the static control methods share only static flags and the socket field. stopService sets the
 * stop flag both loops check before returning, and clears the started flag so a later start
 * command launches new threads.
 */
package com.selvolin.ptt.intercom;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;

public class DiscoverySenderService extends Service {

	/**
	 * Set on the first start command so repeated start commands do not launch a second pair of
	 * threads.
	 */
	private static boolean mThreadStarted = false;
	/**
	 * While true, announcements go out one second apart; each short sleep decrements mRetriesLeft,
	 * so the initial 30 gives about 30 fast announcements before the loop switches to 15-second
	 * spacing.
	 */
	private static boolean mUseShortInterval = true;
	final int shortInterval = 1;
	final int longInterval = 15;
	final static int shortRetries = 5;
	private static int mRetriesLeft = 30;
	private static Object mLock = new Object();
	private static boolean mSendRefresh = false;
	private Context mContext;
	private static DatagramSocket mServerSocket = null;
	private static InetAddress mBroadcastAddr = null;
	private static boolean mPaused = false;
	private static boolean mStop = false;
	private static boolean mRefreshSocket = false;
	private static boolean mInNetwork = false;
	private static long mLastPingTime = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// START_STICKY asks the system to recreate the service if it is killed; a repeated start
		// returns START_NOT_STICKY instead.
		int result = START_STICKY;
		mContext = this;
		mStop = false;
		if (!mThreadStarted ) {
			mThreadStarted = true;
			Thread myThread = new Thread(new Runnable() {
				public void run() {
					doWork();
				}
			});
			myThread.start();
			
			Thread myRefreshThread = new Thread(new Runnable() {
				public void run() {
					doRefreshWork();
				}
			});
			myRefreshThread.start();
		} else {
			Log.i(Tag.tag, "DiscoverySenderService started AGAIN");
		result = START_NOT_STICKY;
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void setInNetwork(boolean inNetwork) {
		mInNetwork = inNetwork;
	}
	
	public static void stopService() {
		mStop = true;
		mThreadStarted = false;
	}
	
	public static void refreshSocket() {
		mRefreshSocket = true;
	}
	
	/**
	 * Restarts fast announcing for five one-second rounds; holding mLock keeps this reset from
	 * interleaving with the sender's decrement.
	 */
	public static void useShortInterval() {
		synchronized (mLock) {
			mUseShortInterval = true;
			mRetriesLeft = shortRetries;
		}
	}

	public static void sendRefresh() {
		mSendRefresh = true;
	}
	
	private void doWork() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		int broadcast;
		try {
			broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			mBroadcastAddr = InetAddress.getByAddress(quads);
		} catch (Exception e) {
		}
		
		// Together these three locks keep the Wi-Fi radio at high performance, the CPU awake and
		// broadcast packets accepted while the service runs; only the stop branch releases them.
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Wifi Intercom");
    	wifiLock.acquire();
    	
		
		 PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	     PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wifi Intercom");
		wl.acquire();
		
		WifiManager.MulticastLock lock = wifiManager.createMulticastLock("Wifi Intercom");
		lock.setReferenceCounted(true);
		lock.acquire();
		
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);

		String model = Build.MANUFACTURER + " " + Build.MODEL;
		
		String text = "";
		
		while (true) {
			// Handled before the stop check, and the closed socket is recreated further down on
			// this same pass.
			if (mRefreshSocket) {
				Log.i(Tag.tag, "DiscoverySender refresh socket");
				mRefreshSocket = false;
				if (mServerSocket != null) {
					mServerSocket.close();
					mServerSocket = null;
				}
			}
			if (mStop) {
				wifiLock.release();
				wl.release();
				lock.release();
				if (mServerSocket != null) {
					mServerSocket.close();
					mServerSocket = null;
				}
				return;
			}
			
			if (mServerSocket == null) {
				try {
					mServerSocket = new DatagramSocket();
					mServerSocket.setBroadcast(true);
				}
				catch (Exception e) {
				}
			}
		
			try {
				String user = prefs.getString("userName", "");
	 			WifiInfo info = wifiManager.getConnectionInfo();
				String ipAddr = Formatter.formatIpAddress(info.getIpAddress());
				// The user name is URL-encoded so a comma in it cannot split the comma-separated
				// fields. The layout is DiscoveryService.getDiscoveryStr's, not a response.
				text = DiscoveryProtocol.magic + "," + DiscoveryProtocol.version + ",false" + ",host"+
						"," + MacAddr.getMacAddr() +
						"," + ipAddr +
						"," + Config.port + "," + Config.pingPort + 
						"," + URLEncoder.encode(user, "UTF-8") +
						"," + model;
				DatagramPacket sendPacket = new DatagramPacket(text.getBytes(), text.getBytes().length, mBroadcastAddr, DiscoveryProtocol.port);
				
				// The socket is shared with the refresh thread, so lock it while sending
				if (!mInNetwork) {
					synchronized (mServerSocket) {
						mServerSocket.send(sendPacket);
					}
				}
				
				// The timing and log run even when the send was skipped because mInNetwork is set;
				// delta is 0 on the first pass.
				long curTime = System.currentTimeMillis();
				long delta = 0;
				if (mLastPingTime != 0) {
					delta = curTime - mLastPingTime;
				}
				
				Log.i(Tag.tag, "sent UDP broadcast" + text + " time=" + delta);
				mLastPingTime = curTime;
			}
			catch (IOException e) {
				Log.i(Tag.tag, "Caught exception sending UDP broadcast");
			}
		
			try {
				// Once the count reaches 0 the flag drops to false, and the next pass takes the
				// long branch.
				if (mUseShortInterval) {
					Log.i(Tag.tag, "DiscoverySender sleep 1000");
					Thread.sleep(1000 * shortInterval);
					synchronized (mLock) {
						mRetriesLeft--;
						if (mRetriesLeft <= 0) {
							mUseShortInterval = false;
						}
					}
				}
				else {
					// We need to break out of long interval sleep right  
					// away if shortinterval is turned on
					int numSeconds = longInterval;
					// The 15-second wait is split into one-second sleeps so that a stop, a socket
					// refresh or a switch back to short interval is noticed within about a second.
					while (numSeconds > 0) {
						Log.i(Tag.tag, "DiscoverySender sleep 1000 (long)");
						Thread.sleep(1000 * 1);
						if (mStop) {
							// the check above releases the locks
							break;
						}
						if (mRefreshSocket) {
							break;
						}
						synchronized (mLock) {
							if (mUseShortInterval) {
								break;
							}
						}
						numSeconds--;
					}
				}
			}
			catch (InterruptedException e) {				
			}
		}
    }


	private void doRefreshWork() {
		String text = "";
		
		while (true) {
			// Requests are checked only every ten seconds, so a sendRefresh call can wait up to
			// that long before anything is sent.
			try { Thread.sleep(10000); } catch (Exception e) {}
			if (mStop) {
				return;
			}
			if (mSendRefresh) {
				text = DiscoveryProtocol.magic + "," + DiscoveryProtocol.version + ",refresh";
				
				DatagramPacket sendPacket = new DatagramPacket(text.getBytes(), text.getBytes().length, mBroadcastAddr, DiscoveryProtocol.port);
				
				// read once: a socket refresh may close and null the shared field meanwhile
				DatagramSocket serverSocket = mServerSocket;
				// If no socket exists yet, mSendRefresh stays set and the request is retried on
				// the next poll. Otherwise the refresh is sent shortRetries (5) times, since UDP
				// does not confirm delivery.
				if (serverSocket != null) {
					// Send the refresh several times
					for (int i = 0; i < shortRetries; i++) {
						// The socket is shared with the discovery thread, so lock it while sending
						synchronized (serverSocket) {
							try {
								serverSocket.send(sendPacket);
							}
							catch (Exception e) {
								
							}
							
							// Cleared after each attempt, even when send threw, so a failed
							// refresh is not retried later.
							mSendRefresh = false;
							Log.i(Tag.tag, "Config SEND refresh");
						}
					}
				}
			}
		}
	}
}
