/*
 * Shadows AudioRecord so that its native setup fails, as when the microphone is held elsewhere. It
 * then checks that pressing TALK sends nothing to the peer and leaves the button and the state
 * machine idle.
 */
package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;

import android.media.AudioRecord;
import android.os.Parcel;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BusyMicrophoneTest.BusyMicrophone.class)
public class BusyMicrophoneTest {

	/** A microphone another app holds: the recorder can't be set up. */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel source,
				long nativeRecord, int maxSharedAudioHistory, int halInputFlags) {
			// Returning AudioRecord.ERROR leaves every recorder the app builds uninitialized.
			return AudioRecord.ERROR;
		}
	}

	@Test
	public void talkWithoutAMicrophoneCallsNobodyAndReturnsToIdle() throws Exception {
		MainActivity activity = TestHost.startWithServices("Me");
		TestHost.Listener bob = new TestHost.Listener("127.0.0.2", 19990);
		Button talk = TestHost.talkToBobUntilTheSenderEnds(activity);
		assertEquals(StateMachine.State.IDLE, StateMachine.getState());
		assertEquals("TALK", talk.getText().toString());
		// Bob's listener got no bytes at all, not even a discovery string.
		assertEquals(0, bob.received().length);
	}
}
