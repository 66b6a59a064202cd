/*
 * Drives the activity through its start-up paths. A first start requests the microphone and asks
 * for a name and a network before showing the main screen, while a second start goes straight
 * there. A refused microphone or a missing Wi-Fi connection shows a warning whose OK ends the
 * activity. Renaming and the Options auto start box are checked too.
 */
package com.selvolin.ptt.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds an activity with Wi-Fi connected and no saved name, network or microphone grant, then
	 * lets posted work run so its dialogs are showing.
	 */
	private MainActivity firstStart() throws Exception {
		TestHost.connectWifi();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.idle();
		return activity;
	}

	/**
	 * Grants the permission in the shadow only for a granted answer, so a later permission check
	 * agrees with the result. It then delivers the result with request code 1 and lets the
	 * follow-up dialogs appear.
	 */
	private void answerMicrophone(MainActivity activity, int result) {
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		}
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { result });
		TestHost.idle();
	}

	@Test
	public void firstStartAsksMicrophoneNameAndNetworkThenShowsMainScreen() throws Exception {
		MainActivity activity = firstStart();
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The name dialog is already up before the microphone is answered; it is kept here and
		// filled in last.
		AlertDialog nameDialog = TestHost.latestDialog();

		answerMicrophone(activity, PackageManager.PERMISSION_GRANTED);
		// Granting leads to the network question, which then sits on top of the name dialog.
		AlertDialog wifiDialog = TestHost.latestDialog();
		TestHost.click(wifiDialog, DialogInterface.BUTTON_POSITIVE);
		// The network is saved as reported, quotes included.
		assertEquals("\"TestNet\"", prefs().getString("wifi", null));

		TestHost.nameField(nameDialog).setText("Ann");
		TestHost.click(nameDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ann", prefs().getString("userName", null));

		assertEquals("Wi-fi \"TestNet\"", TestHost.text(activity, R.id.wifiStatus));
		assertEquals("Searching...", TestHost.text(activity, R.id.readyStatus));
		// The table holds one row, this device's own, marked by its visible thisHostText; no peer
		// has been found yet.
		assertEquals(1, TestHost.table(activity).getChildCount());
		assertEquals("Ann", TestHost.text(TestHost.table(activity).getChildAt(0), R.id.userText));
		assertEquals(View.VISIBLE, TestHost.table(activity).getChildAt(0).findViewById(R.id.thisHostText).getVisibility());
	}

	@Test
	public void secondStartGoesStraightToMainScreen() throws Exception {
		MainActivity activity = TestHost.startToMainScreen("Ann");
		// With the name, network and grant already in place, no dialog and no permission request
		// appear.
		assertNull(TestHost.latestDialog());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals("Wi-fi \"TestNet\"", TestHost.text(activity, R.id.wifiStatus));
		assertEquals("Searching...", TestHost.text(activity, R.id.readyStatus));
	}

	@Test
	public void changeUserNameRenamesThisDevicesRow() throws Exception {
		MainActivity activity = TestHost.startToMainScreen("Ann");
		TestHost.selectMenuItem(activity, R.id.action_change_user_name);
		AlertDialog dialog = TestHost.latestDialog();
		// Opened from the menu, the field starts with the current name.
		assertEquals("Ann", TestHost.nameField(dialog).getText().toString());

		TestHost.nameField(dialog).setText("Bea");
		TestHost.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bea", prefs().getString("userName", null));
		// This device's row, first in the table, already shows the new name.
		assertEquals("Bea", TestHost.text(TestHost.table(activity).getChildAt(0), R.id.userText));
	}

	@Test
	public void emptyNameIsNotSaved() throws Exception {
		firstStart();
		AlertDialog nameDialog = TestHost.latestDialog();
		// At first start the name dialog can't be cancelled, and OK with an empty field leaves the
		// key unset.
		assertFalse(shadowOf(nameDialog).isCancelable());
		TestHost.click(nameDialog, DialogInterface.BUTTON_POSITIVE);
		assertNull(prefs().getString("userName", null));
	}

	@Test
	public void optionsKeepsAutoStartAndDoneClosesIt() throws Exception {
		MainActivity activity = TestHost.startToMainScreen("Ann");
		TestHost.selectMenuItem(activity, R.id.action_options);
		CheckBox autoStart = (CheckBox)activity.findViewById(R.id.checkbox_auto_start_enabled);
		assertTrue(autoStart.isChecked());
		autoStart.performClick();
		// The checkbox writes "autoStartEnabled", the key BootReceiver reads, which has the same
		// default of true.
		assertFalse(prefs().getBoolean("autoStartEnabled", true));

		TestHost.selectMenuItem(activity, R.id.action_done);
		// Done removes the Options screen, so its checkbox is no longer in the view tree.
		assertNull(activity.findViewById(R.id.checkbox_auto_start_enabled));

		TestHost.selectMenuItem(activity, R.id.action_options);
		// When reopened, the box shows the saved false.
		assertFalse(((CheckBox)activity.findViewById(R.id.checkbox_auto_start_enabled)).isChecked());
	}

	@Test
	public void refusedMicrophoneWarnsAndEnds() throws Exception {
		MainActivity activity = firstStart();
		answerMicrophone(activity, PackageManager.PERMISSION_DENIED);
		AlertDialog warning = TestHost.latestDialog();
		assertTrue(shadowOf(warning).getMessage().toString().contains("microphone"));
		TestHost.click(warning, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noWifiWarnsAndEnds() throws Exception {
		TestHost.connectWifi();
		// A known network that is down, with a saved name and a granted microphone, leaves the
		// missing connection as the only problem at start.
		TestHost.setWifiConnected(false);
		prefs().edit().putString("userName", "Ann").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog warning = TestHost.latestDialog();
		assertTrue(shadowOf(warning).getMessage().toString().contains("no Wi-fi connection"));
		TestHost.click(warning, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
