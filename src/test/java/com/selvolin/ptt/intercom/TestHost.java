package com.selvolin.ptt.intercom;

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
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The host's part, as a phone would do it: Wi-Fi on loopback (IP 127.0.0.1, DhcpInfo
 * 127.0.0.1/24), the microphone granted, and the services the app asked to start run.
 */
class TestHost {
	static final String SSID = "TestNet";

	static void connectWifi(int rssi) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setRssi(rssi);
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x00FFFFFF;
		shadowOf(wm).setDhcpInfo(dhcp);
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
		connectWifi(-50);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("userName", user).putString("wifi", "\"" + SSID + "\"").commit();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Runs the services the app asked Android to start (Robolectric only records them). */
	@SuppressWarnings("unchecked")
	static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for what other threads post to it. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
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
