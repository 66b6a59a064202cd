/*
 * Checks the broadcast button. It streams the microphone to every listed peer at once, and each
 * peer gets the discovery string before the audio. A second press closes both connections, returns
 * the state machine to IDLE and restores the button's text and background.
 */
package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	@Test
	public void broadcastStreamsToEveryOtherRowUntilStop() throws Exception {
		MainActivity activity = TestHost.startWithServices("Me");
		TestHost.speakIntoMicrophone();
		TestHost.Listener bob = new TestHost.Listener("127.0.0.2", 19990);
		TestHost.Listener cid = new TestHost.Listener("127.0.0.3", 19990);
		TestHost.sendSweep("127.0.0.2", TestHost.peerString("aa:00:00:00:00:02", "127.0.0.2", 19990, "Bob"));
		TestHost.sendSweep("127.0.0.3", TestHost.peerString("aa:00:00:00:00:03", "127.0.0.3", 19990, "Cid"));
		// Both peers must be listed before the press, so that each one gets its own connection.
		TestHost.waitFor(() -> TestHost.text(activity, R.id.readyStatus).equals("Found 2 other devices"));
		Button broadcast = (Button)activity.findViewById(R.id.broadcastButton);

		broadcast.performClick();
		assertEquals("STOP", broadcast.getText().toString());
		// The click only queues the sender service; running it is what opens the streams.
		TestHost.runStartedServices();
		TestHost.waitFor(() -> TestHost.text(activity, R.id.transmitStatus).equals("BROADCASTING")
			&& bob.received().length > 20000 && cid.received().length > 20000);
		assertEquals(R.drawable.connected_button, TestHost.backgroundId(broadcast));
		bob.assertGotDiscoveryThenAudio();
		cid.assertGotDiscoveryThenAudio();

		broadcast.performClick();
		TestHost.runStartedServices();
		// Both listeners closed and IDLE together show that the stop ended every stream.
		TestHost.waitFor(() -> bob.mClosed && cid.mClosed && StateMachine.getState() == StateMachine.State.IDLE);
		assertEquals("BROADCAST", broadcast.getText().toString());
		assertEquals(R.drawable.ready_button, TestHost.backgroundId(broadcast));
	}
}
