/*
 * Checks the TALK button on a peer's row. It sends the microphone to that one peer and shows
 * SENDING, the volume meter and the connected style. A second press closes the connection and
 * restores both buttons and the meter. Pausing the activity during a send also closes the
 * connection.
 */
package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {

	@Test
	public void talkStreamsTheMicrophoneToOnePeerUntilStop() throws Exception {
		MainActivity activity = TestHost.startWithServices("Me");
		TestHost.speakIntoMicrophone();
		TestHost.Listener bob = new TestHost.Listener("127.0.0.2", 19990);
		TestHost.sendSweep("127.0.0.2", TestHost.peerString("aa:00:00:00:00:02", "127.0.0.2", 19990, "Bob"));
		TestHost.waitFor(() -> TestHost.row(activity, "Bob") != null);
		// The row exists only after the sweep answer is handled, so the button is looked up after
		// the wait.
		Button talk = (Button)TestHost.row(activity, "Bob").findViewById(R.id.hostButton);
		Button broadcast = (Button)activity.findViewById(R.id.broadcastButton);
		View meter = activity.findViewById(R.id.meter_wrapper);

		talk.performClick();
		assertEquals("STOP", talk.getText().toString());
		TestHost.runStartedServices();
		TestHost.waitFor(() -> TestHost.text(activity, R.id.transmitStatus).equals("SENDING")
			&& bob.received().length > 20000);
		assertEquals(View.VISIBLE, meter.getVisibility());
		assertEquals(R.drawable.connected_button, TestHost.backgroundId(talk));
		bob.assertGotDiscoveryThenAudio();

		talk.performClick();
		TestHost.runStartedServices();
		// bob.mClosed shows that the sender closed its connection.
		TestHost.waitFor(() -> bob.mClosed && broadcast.isEnabled());
		assertEquals("TALK", talk.getText().toString());
		assertEquals(R.drawable.ready_button, TestHost.backgroundId(talk));
		assertEquals(R.drawable.ready_button, TestHost.backgroundId(broadcast));
		assertEquals(View.INVISIBLE, meter.getVisibility());

		// Leaving the activity ends the send too, and the screen is idle on return.
		TestHost.Listener again = new TestHost.Listener("127.0.0.2", 19990);
		talk.performClick();
		TestHost.runStartedServices();
		TestHost.waitFor(() -> again.received().length > 20000);
		// Services started by the pause are run so that the send can end.
		TestHost.controller.pause();
		TestHost.runStartedServices();
		TestHost.waitFor(() -> again.mClosed);
		TestHost.controller.resume();
		TestHost.waitFor(() -> broadcast.isEnabled());
		assertEquals("TALK", talk.getText().toString());
		assertEquals(View.INVISIBLE, meter.getVisibility());
	}
}
