package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnreachablePeerTest {

	@Test
	public void talkToAPeerNothingListensForReturnsToIdle() throws Exception {
		MainActivity activity = TestHost.startWithServices("Me");
		TestHost.speakIntoMicrophone();
		TestHost.sendSweep("127.0.0.2", TestHost.peerString("aa:00:00:00:00:02", "127.0.0.2", 19990, "Bob"));
		TestHost.waitFor(() -> TestHost.row(activity, "Bob") != null);
		Button talk = (Button)TestHost.row(activity, "Bob").findViewById(R.id.hostButton);

		talk.performClick();
		TestHost.runStartedServices();
		TestHost.waitFor(() -> AudioSenderThread.mInstance != null
			&& AudioSenderThread.mInstance.getState() == Thread.State.TERMINATED);
		TestHost.idle();
		assertEquals(StateMachine.State.IDLE, StateMachine.getState());
		assertEquals("TALK", talk.getText().toString());
		assertEquals(R.drawable.ready_button, TestHost.backgroundId(talk));
		assertEquals(R.drawable.ready_button, TestHost.backgroundId(activity.findViewById(R.id.broadcastButton)));
	}
}
