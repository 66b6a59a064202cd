package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Peers found by the subnet sweep, through the running DiscoveryService.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	@Test
	public void sweepingPeersAreListedThenGreyedWhenSilent() throws Exception {
		MainActivity activity = TestHost.startWithServices("Me");
		Button broadcast = (Button)activity.findViewById(R.id.broadcastButton);

		TestHost.sendSweep("127.0.0.2", TestHost.peerString("aa:00:00:00:00:02", "127.0.0.2", 19990, "Bob, Jr."));
		TestHost.waitFor(() -> TestHost.row(activity, "Bob, Jr.") != null);
		assertEquals("Found 1 other device", TestHost.text(activity, R.id.readyStatus));
		assertTrue(broadcast.isEnabled());
		assertEquals(View.VISIBLE, TestHost.row(activity, "Bob, Jr.").findViewById(R.id.hostButton).getVisibility());

		TestHost.sendSweep("127.0.0.3", TestHost.peerString("aa:00:00:00:00:03", "127.0.0.3", 19990, "Cid"));
		TestHost.waitFor(() -> TestHost.text(activity, R.id.readyStatus).equals("Found 2 other devices"));

		// Both peers silent for over 3 minutes:
		synchronized (DiscoveryService.mHosts) {
			for (Host host : DiscoveryService.mHosts) {
				if (!host.macAddr.equals(MacAddr.getMacAddr())) {
					host.lastPingTime -= 181000L;
				}
			}
		}
		TestHost.waitFor(() -> !broadcast.isEnabled());
		View bob = TestHost.row(activity, "Bob, Jr.");
		assertEquals("Not responding", TestHost.text(bob, R.id.thisHostText));
		assertEquals(View.VISIBLE, bob.findViewById(R.id.thisHostText).getVisibility());
		assertFalse(bob.findViewById(R.id.hostButton).getVisibility() == View.VISIBLE);
	}
}
