/*
 * Checks what a boot broadcast starts. With auto start never set, it starts the receiving and
 * discovery services, which then list a peer and turn that peer's incoming call into a
 * notification with no activity open. After the Options checkbox is cleared, a later boot starts
 * nothing.
 */
package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootStartsDiscoveryAndReceiverUnlessClearedInOptions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestHost.connectWifi();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userName", "Me").commit();

		// Never set: the boot starts the receiver and discovery, and they work with no activity open.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestHost.idle();
		// The three services come out in the order BootReceiver starts them: receiver, discovery,
		// sender.
		assertEquals(Arrays.asList(AudioReceiverService.class, DiscoveryService.class, DiscoverySenderService.class),
			TestHost.runStartedServices());
		// Waits until discovery has put a first host into the shared list, showing that it is
		// running.
		TestHost.waitFor(() -> DiscoveryService.mHosts.size() > 0);
		String ann = TestHost.peerString("aa:00:00:00:00:02", "127.0.0.2", 19990, "Ann");
		TestHost.send("127.0.0.2", ann, DiscoveryProtocol.port);
		TestHost.waitFor(() -> DiscoveryService.getUser("127.0.0.2").equals("Ann"));
		try (Socket caller = new Socket()) {
			caller.bind(new InetSocketAddress("127.0.0.2", 0));
			caller.connect(new InetSocketAddress("127.0.0.1", Config.port));
			OutputStream out = caller.getOutputStream();
			out.write(ann.getBytes("US-ASCII"));
			// The caller sends its announcement string and then 4097 zero bytes, and the listed
			// name Ann gives the notification text checked below.
			out.write(new byte[4097]);
			NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
			TestHost.waitFor(() -> nm.getActiveNotifications().length == 1);
			assertEquals("New message received from Ann",
				shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString());
		}
		// No activity was ever created, so everything above came from the boot alone.
		assertNull(MainActivity.instance());

		// Cleared in Options: the boot starts nothing.
		MainActivity activity = TestHost.startToMainScreen("Me");
		TestHost.selectMenuItem(activity, R.id.action_options);
		((CheckBox)activity.findViewById(R.id.checkbox_auto_start_enabled)).performClick();
		// Drains the queue of started services so the null check below sees only what the second
		// boot starts.
		while (shadowOf(app).getNextStartedService() != null) {
			// what the main screen started
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestHost.idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
