/*
 * Calls DiscoveryHelper directly on fresh lists, and drives the main screen with broadcast intents
 * instead of real Wi-Fi or microphone events. Host checks read the list that handleHost fills;
 * Wi-Fi and meter checks read the drawable ids the screen sets.
 */
package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;

/**
 * The rules the jobs rest on: which strings make a host, how a known host is updated, what the
 * Wi-Fi state does to the screen, and how the volume meter is scaled.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static final String PEER_MAC = "aa:00:00:00:00:02";

	@Test
	public void malformedStringsAddNoHost() throws Exception {
		TestHost.connectWifi();
		Application app = RuntimeEnvironment.getApplication();
		String good = TestHost.peerString(PEER_MAC, "127.0.0.2", 19990, "Bob");
		// Each entry breaks one rule of the valid string good, so a failure points at that rule.
		// Dropping one field gives nine, which shows that a valid string has ten comma-separated
		// fields.
		String[] bad = {
			good.replace("rvc10,", "rvc11,"),                  // magic
			good.replace("rvc10,1,", "rvc10,2,"),              // version
			good.replace(",Test Phone", ""),                   // nine fields
			good.replace(",Bob,", ",Bob,Jr,"),                 // eleven fields
			"rvc10,1,false",                                   // too short
		};
		for (String msg : bad) {
			ArrayList<Host> hosts = new ArrayList<Host>();
			DiscoveryHelper.handleHost(msg, hosts, app, true);
			// handleHost adds this device's own host even to an empty list, so one host carrying
			// our MAC address means the bad string added nothing.
			assertEquals(msg, 1, hosts.size());
			assertEquals(MacAddr.getMacAddr(), hosts.get(0).macAddr);
			assertNull(msg, DiscoveryHelper.parseDiscoveryString(msg));
		}
		assertNotNull(DiscoveryHelper.parseDiscoveryString(good));
	}

	@Test
	public void knownHostIsUpdatedInPlaceAndResponseEndsTheExchange() throws Exception {
		TestHost.connectWifi();
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<Host> hosts = new ArrayList<Host>();
		// A new peer whose flag field is false makes handleHost return false, and the peer is
		// appended after this device's own host, at index 1.
		assertFalse(DiscoveryHelper.handleHost(TestHost.peerString(PEER_MAC, "127.0.0.2", 19990, "Bob"), hosts, app, true));
		// Set by hand so the check below shows that a fresh announcement clears it.
		hosts.get(1).greyedOut = true;

		// Same MAC address with a new address, port and name, and the flag field turned to true,
		// which makes handleHost return true.
		String moved = TestHost.peerString(PEER_MAC, "127.0.0.5", 19991, "Bob, Jr.").replace(",false,", ",true,");
		assertTrue(DiscoveryHelper.handleHost(moved, hosts, app, true));
		// Still two hosts: a known MAC address updates its entry in place instead of adding a row.
		assertEquals(2, hosts.size());
		Host peer = hosts.get(1);
		assertEquals("Bob, Jr.", peer.user);
		assertEquals("127.0.0.5", peer.addr);
		assertEquals("19991", peer.port);
		assertFalse(peer.greyedOut);
	}

	@Test
	public void wifiStateChangesClearOrLightTheScreen() throws Exception {
		MainActivity activity = TestHost.startToMainScreen("Me");
		Application app = RuntimeEnvironment.getApplication();
		DiscoveryHelper.handleHost(TestHost.peerString(PEER_MAC, "127.0.0.2", 19990, "Bob"), DiscoveryService.mHosts, app, true);
		TestHost.idle();
		assertNotNull(TestHost.row(activity, "Bob"));

		sendNetworkState(app, false);
		// Losing Wi-Fi empties the table, this device's row included, sets the status text and
		// darkens the first signal bar.
		assertEquals(0, TestHost.table(activity).getChildCount());
		assertEquals("No wifi connection.", TestHost.text(activity, R.id.wifiStatus));
		assertEquals(R.drawable.signal_bar_inactive, TestHost.backgroundId(activity.findViewById(R.id.bar1_1)));

		// Robolectric's WifiManager turns the RSSI into a level by a set fraction: half of 0..4 is 2,
		// so bars 1 and 2 light and 3 to 5 don't.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		sendNetworkState(app, true);
		assertEquals("Wi-fi \"TestNet\"", TestHost.text(activity, R.id.wifiStatus));
		assertEquals(R.drawable.signal_bar_active, TestHost.backgroundId(activity.findViewById(R.id.bar2_2)));
		assertEquals(R.drawable.signal_bar_inactive, TestHost.backgroundId(activity.findViewById(R.id.bar3_1)));
		// The Wi-Fi area's background switches to its ready drawable once connected.
		assertEquals(R.drawable.wifi_ready_background, TestHost.backgroundId(activity.findViewById(R.id.wifiWrapper)));

		// Leaving and coming back keeps one Wi-Fi receiver, none while away.
		TestHost.controller.pause();
		// Pausing unregisters the Wi-Fi state receiver and resuming registers it again, so one
		// pause and resume leaves exactly one.
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).size());
		TestHost.controller.resume();
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).size());
	}

	@Test
	public void volumeMeterLightsBarsAgainstTheRecentMax() throws Exception {
		MainActivity activity = TestHost.startToMainScreen("Me");
		// 4000 comes first and sets the recent maximum; 1000 is then measured against it.
		for (int level : new int[] { 4000, 1000 }) {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("audioVolume").putExtra("level", level));
		}
		TestHost.idle();
		// 1000 against a recent max of 4000 is 2 bars of 10.
		assertEquals(R.drawable.signal_bar_active, TestHost.backgroundId(activity.findViewById(R.id.vol_2)));
		assertEquals(R.drawable.signal_bar_inactive, TestHost.backgroundId(activity.findViewById(R.id.vol_3)));

		// A loud level, past an int's range once taken ten times, equal to the recent max lights all ten.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("audioVolume").putExtra("level", 356000000));
		TestHost.idle();
		// vol_10 is the top bar, so lighting it means all ten are lit.
		assertEquals(R.drawable.signal_bar_active, TestHost.backgroundId(activity.findViewById(R.id.vol_10)));
	}

	/**
	 * Sends the system Wi-Fi broadcast with network info that TestHost marks as connected or not,
	 * then lets pending work run so the screen has updated before the asserts.
	 */
	private void sendNetworkState(Application app, boolean connected) {
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, TestHost.setWifiConnected(connected));
		app.sendBroadcast(intent);
		TestHost.idle();
	}
}
