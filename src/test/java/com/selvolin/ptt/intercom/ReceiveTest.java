/*
 * Plays an incoming call through the running receiver. A listed peer connects from its own
 * loopback address and sends its discovery string and then audio. The test checks playback, the
 * RECEIVING status, the highlighted row and the notification. It then checks that a second caller
 * is refused, that hanging up releases the player, and that a restarted service takes the next
 * call.
 */
package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioTrack;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	@Test
	public void callerIsPlayedShownAndNotifiedUntilItHangsUp() throws Exception {
		MainActivity activity = TestHost.startWithServices("Me");
		AtomicInteger played = new AtomicInteger();
		AtomicReference<AudioTrack> player = new AtomicReference<AudioTrack>();
		// The shadow AudioTrack hands each write to this listener, so played counts the bytes that
		// reach a player, and player keeps the track so its release can be checked later.
		ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> {
			player.set(track);
			played.addAndGet(audioData.length);
		});
		String ann = TestHost.peerString("aa:00:00:00:00:02", "127.0.0.2", 19990, "Ann");
		TestHost.sendSweep("127.0.0.2", ann);
		TestHost.waitFor(() -> TestHost.row(activity, "Ann") != null);

		Socket caller = new Socket();
		caller.bind(new InetSocketAddress("127.0.0.2", 0));
		caller.connect(new InetSocketAddress("127.0.0.1", Config.port));
		OutputStream out = caller.getOutputStream();
		out.write(ann.getBytes("US-ASCII"));
		out.write(0);
		byte[] audio = new byte[4096];
		Arrays.fill(audio, (byte)0x22);
		for (int i = 0; i < 3; i++) {
			out.write(audio);
			out.flush();
			Thread.sleep(100);
		}
		// 8192 bytes is two of the three 4096-byte blocks, enough to show that audio is flowing
		// without waiting for the last block.
		TestHost.waitFor(() -> TestHost.text(activity, R.id.transmitStatus).equals("RECEIVING") && played.get() >= 8192);
		assertEquals(R.drawable.host_active_background, TestHost.backgroundId(TestHost.row(activity, "Ann")));
		NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("New message received from Ann", shadowOf(nm.getActiveNotifications()[0].getNotification())
			.getContentText().toString());

		// A second caller while Ann talks is refused:
		try (Socket second = new Socket("127.0.0.1", Config.port)) {
			second.setSoTimeout(5000);
			// A read of -1 means the receiver closed this socket without sending anything, which
			// is how a caller is turned away while another is being played.
			assertEquals(-1, second.getInputStream().read());
		}

		caller.close();
		TestHost.waitFor(() -> StateMachine.getState() == StateMachine.State.IDLE);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.meter_wrapper).getVisibility());
		assertEquals(R.drawable.host_background, TestHost.backgroundId(TestHost.row(activity, "Ann")));
		// STATE_UNINITIALIZED shows that the track was released after the call ended.
		TestHost.waitFor(() -> player.get().getState() == AudioTrack.STATE_UNINITIALIZED);

		// Android destroys the service and the app starts it again: the next call is taken.
		TestHost.services.get(AudioReceiverService.class).destroy();
		activity.startServices();
		TestHost.runStartedServices();
		played.set(0);
		Socket again = null;
		// The restarted service may not be listening yet, so a refused connect is retried every
		// 100 ms; after 101 tries, about ten seconds, the refusal is thrown.
		for (int i = 0; again == null; i++) {
			try {
				again = new Socket(InetAddress.getByName("127.0.0.1"), Config.port, InetAddress.getByName("127.0.0.2"), 0);
			} catch (ConnectException refused) {
				if (i == 100) throw refused;
				Thread.sleep(100);
			}
		}
		try (OutputStream out2 = again.getOutputStream()) {
			out2.write(ann.getBytes("US-ASCII"));
			out2.write(0);
			for (int i = 0; i < 2; i++) {
				out2.write(audio);
				Thread.sleep(100);
			}
			TestHost.waitFor(() -> played.get() > 0);
		}
	}
}
