package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part, as a phone would do it: Wi-Fi on loopback (IP 127.0.0.1, DhcpInfo
 * 127.0.0.1/24, the multicast group on 127.0.0.1 too), the microphone granted, and the services
 * the app asked to start run.
 */
class TestHost {
	static final String SSID = "TestNet";
	static final byte TONE = 0x11;
	/** The controller of the activity startToMainScreen started, to leave it and come back. */
	static ActivityController<MainActivity> controller;
	/** The services runStartedServices started, to destroy them as Android may. */
	static Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();

	static void connectWifi() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID(SSID);
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x00FFFFFF;
		shadowOf(wm).setDhcpInfo(dhcp);
		DiscoveryProtocol.addr = "127.0.0.1";
		setWifiConnected(true);
	}

	static NetworkInfo setWifiConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
			connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true,
			connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		return wifi;
	}

	/** A user who has run the app before: name and network saved, microphone granted. */
	static MainActivity startToMainScreen(String user) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		connectWifi();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("userName", user).putString("wifi", "\"" + SSID + "\"").commit();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/** The main screen with the services running, once they have listed this device. */
	static MainActivity startWithServices(String user) throws Exception {
		MainActivity activity = startToMainScreen(user);
		runStartedServices();
		waitFor(() -> table(activity).getChildCount() > 0);
		return activity;
	}

	/** Runs the services the app asked Android to start (Robolectric only records them). */
	@SuppressWarnings("unchecked")
	static List<Class<?>> runStartedServices() throws Exception {
		List<Class<?>> started = new ArrayList<Class<?>>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			services.put(cls, Robolectric.buildService(cls, intent).create().startCommand(0, 1));
			started.add(cls);
		}
		return started;
	}

	/** Android ends the app when any of its threads throws; here the test fails. */
	static volatile Throwable crash;
	static {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		if (crash != null) {
			throw new AssertionError("the app crashed", crash);
		}
	}

	/** Idles the main looper until the condition holds, for what other threads post to it. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
			idle();
		}
	}

	/** Builds the options menu as Android does (the activity's, then its fragments') and picks an item. */
	static void selectMenuItem(MainActivity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	static EditText nameField(AlertDialog dialog) {
		return (EditText)shadowOf(dialog).getView();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** A peer's discovery string, in the layout of DiscoveryService.getDiscoveryStr. */
	static String peerString(String mac, String addr, int port, String user) throws Exception {
		return "rvc10,1,false,host," + mac + "," + addr + "," + port + "," + Config.pingPort + ","
			+ URLEncoder.encode(user, "UTF-8") + ",Test Phone";
	}

	/** Sends a peer's sweep message from fromAddr to this device's ping port. */
	static void sendSweep(String fromAddr, String msg) throws Exception {
		send(fromAddr, msg, Config.pingPort);
	}

	/**
	 * Sends a peer's message from fromAddr to this device's UDP port until the peer is listed, as
	 * a peer that goes on sweeping would: on loopback this device's own sweep answers itself and
	 * may fill the socket's buffer.
	 */
	static void send(String fromAddr, String msg, int port) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(fromAddr))) {
			byte[] data = msg.getBytes("US-ASCII");
			for (int i = 0; DiscoveryService.getUser(fromAddr).equals(""); i++) {
				if (i == 100) {
					throw new AssertionError("not listed: " + msg);
				}
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
				Thread.sleep(100);
			}
		}
	}

	/** A microphone that hears a steady tone, paced like a real one. */
	static void speakIntoMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, TONE);
				return sizeInBytes;
			}
		});
	}

	/** A peer's audio port: accepts one call and keeps what it reads until the stream closes. */
	static class Listener extends Thread {
		private final ServerSocket mServer;
		private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
		volatile boolean mClosed = false;

		Listener(String addr, int port) throws Exception {
			mServer = new ServerSocket(port, 1, InetAddress.getByName(addr));
			start();
		}

		@Override
		public void run() {
			try (Socket socket = mServer.accept(); InputStream in = socket.getInputStream()) {
				byte[] buf = new byte[8192];
				int count;
				while ((count = in.read(buf)) > 0) {
					synchronized (mReceived) {
						mReceived.write(buf, 0, count);
					}
				}
				mServer.close();
			} catch (Exception e) {
				// the stream ended
			}
			mClosed = true;
		}

		byte[] received() {
			synchronized (mReceived) {
				return mReceived.toByteArray();
			}
		}

		/** What a caller sends first: this device's discovery string ended by a zero, then audio. */
		void assertGotDiscoveryThenAudio() throws Exception {
			byte[] header = DiscoveryService.getDiscoveryStr(true).getBytes("US-ASCII");
			byte[] got = received();
			assertArrayEquals(header, Arrays.copyOf(got, header.length));
			assertEquals(0, got[header.length]);
			assertEquals(TONE, got[header.length + 1]);
		}
	}

	/** The host table's row showing this user, or null. */
	static View row(MainActivity activity, String user) {
		TableLayout table = table(activity);
		for (int i = 0; i < table.getChildCount(); i++) {
			if (text(table.getChildAt(i), R.id.userText).equals(user)) {
				return table.getChildAt(i);
			}
		}
		return null;
	}

	/** Lists Bob, presses his TALK and waits until the sender thread has ended. */
	static Button talkToBobUntilTheSenderEnds(MainActivity activity) throws Exception {
		sendSweep("127.0.0.2", peerString("aa:00:00:00:00:02", "127.0.0.2", 19990, "Bob"));
		waitFor(() -> row(activity, "Bob") != null);
		Button talk = row(activity, "Bob").findViewById(R.id.hostButton);

		talk.performClick();
		runStartedServices();
		waitFor(() -> AudioSenderThread.mInstance != null
			&& AudioSenderThread.mInstance.getState() == Thread.State.TERMINATED);
		idle();
		return talk;
	}

	static int backgroundId(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	static String text(MainActivity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	static TableLayout table(MainActivity activity) {
		return (TableLayout)activity.findViewById(R.id.hostTable);
	}
}
