/*
 * Checks that pressing TALK for a listed peer whose audio port has nothing listening leaves the
 * app idle, with the button showing TALK and both buttons drawn ready again.
 */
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
		// No TestHost.Listener is opened for Bob, so nothing accepts his call.
		Button talk = TestHost.talkToBobUntilTheSenderEnds(activity);
		assertEquals(StateMachine.State.IDLE, StateMachine.getState());
		assertEquals("TALK", talk.getText().toString());
		assertEquals(R.drawable.ready_button, TestHost.backgroundId(talk));
		assertEquals(R.drawable.ready_button, TestHost.backgroundId(activity.findViewById(R.id.broadcastButton)));
	}
}
