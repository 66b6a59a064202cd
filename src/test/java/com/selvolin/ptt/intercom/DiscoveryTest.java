/*
 * Runs the real services and checks this device's own announcement, then the life of a peer row. A
 * peer is first listed with a TALK button and an enabled broadcast button. Once it has been silent
 * for more than three minutes it shows "Not responding" and no button. After five minutes it is
 * removed, leaving only this device's row.
 */
package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Peers found by the subnet sweep and by their announcements, through the running services.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	@Test
	public void peersAreListedThenGreyedWhenSilentThenRemoved() throws Exception {
		MainActivity activity = TestHost.startWithServices("Me");
		Button broadcast = (Button)activity.findViewById(R.id.broadcastButton);

		// This device announces itself to the subnet's broadcast address, as a peer there hears it:
		String heard;
		// Binding the subnet's broadcast address with address reuse lets the test hear what this
		// device sends there. Packets ending in ",refresh" are skipped, so the first full
		// announcement is the one parsed.
		try (DatagramSocket peer = new DatagramSocket(null)) {
			peer.setReuseAddress(true);
			peer.bind(new InetSocketAddress("127.0.0.255", DiscoveryProtocol.port));
			peer.setSoTimeout(15000);
			do {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				peer.receive(packet);
				heard = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
			} while (heard.endsWith(",refresh"));
		}
		String[] fields = DiscoveryHelper.parseDiscoveryString(heard);
		assertNotNull(heard, fields);
		// Field 8 of a parsed announcement holds the user name, so the saved "Me" must be there.
		assertEquals("Me", fields[8]);

		TestHost.sendSweep("127.0.0.2", TestHost.peerString("aa:00:00:00:00:02", "127.0.0.2", 19990, "Bob, Jr."));
		TestHost.waitFor(() -> TestHost.row(activity, "Bob, Jr.") != null);
		assertEquals("Found 1 other device", TestHost.text(activity, R.id.readyStatus));
		assertTrue(broadcast.isEnabled());
		assertEquals(View.VISIBLE, TestHost.row(activity, "Bob, Jr.").findViewById(R.id.hostButton).getVisibility());

		// A peer's announcement lists it too:
		TestHost.send("127.0.0.3", TestHost.peerString("aa:00:00:00:00:03", "127.0.0.3", 19990, "Cid"), DiscoveryProtocol.port);
		TestHost.waitFor(() -> TestHost.text(activity, R.id.readyStatus).equals("Found 2 other devices"));

		// Both peers silent for over 3 minutes:
		agePeers(181000L);
		TestHost.waitFor(() -> !broadcast.isEnabled());
		View bob = TestHost.row(activity, "Bob, Jr.");
		assertEquals("Not responding", TestHost.text(bob, R.id.thisHostText));
		assertEquals(View.VISIBLE, bob.findViewById(R.id.thisHostText).getVisibility());
		assertFalse(bob.findViewById(R.id.hostButton).getVisibility() == View.VISIBLE);

		// ... and for over 5 minutes: both go, this device's row stays.
		agePeers(120000L);
		TestHost.waitFor(() -> TestHost.table(activity).getChildCount() == 1);
		assertEquals("Searching...", TestHost.text(activity, R.id.readyStatus));
		assertEquals("Me", TestHost.text(TestHost.table(activity).getChildAt(0), R.id.userText));
	}

	/**
	 * Moves each peer's last ping time back by ms, as if it had been silent that long, and leaves
	 * this device's own host alone, matched by MAC address. Holding the shared list's lock keeps
	 * the discovery thread from changing it during the loop.
	 */
	private void agePeers(long ms) {
		synchronized (DiscoveryService.mHosts) {
			for (Host host : DiscoveryService.mHosts) {
				if (!host.macAddr.equals(MacAddr.getMacAddr())) {
					host.lastPingTime -= ms;
				}
			}
		}
	}
}
