package com.selvolin.ptt.intercom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

/**
 * The app's dialogs, each an AlertDialog on MainActivity.instance().
 */
public class Dialogs {

	/**
	 * Saves the name under "userName". At first start (false) the dialog can't be cancelled; from
	 * the menu (true) it shows the current name and can be. An empty entry saves nothing.
	 */
	public static void askForUserName(boolean change) {
		final MainActivity activity = MainActivity.instance();
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		final EditText input = new EditText(activity);
		input.setSingleLine();
		if (change) {
			input.setText(sharedPref.getString("userName", ""));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle("User name")
			.setMessage("The name the other devices show for you:")
			.setView(input)
			.setCancelable(change)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String user = input.getText().toString();
					if (!user.equals("")) {
						sharedPref.edit().putString("userName", user).commit();
						DiscoveryService.syncNow(activity);
					}
				}
			});
		if (change) {
			builder.setNegativeButton("Cancel", null);
		}
		builder.show();
	}

	public static void warnUserDialog() {
		showFinishDialog("The intercom can't work without the microphone. Allow it, then start the app again.");
	}

	public static void warnUserWifiDialog() {
		showFinishDialog("There is no Wi-fi connection. Connect to a Wi-fi network, then start the app again.");
	}

	/**
	 * The app can't go on, so OK ends the activity.
	 */
	private static void showFinishDialog(String message) {
		final MainActivity activity = MainActivity.instance();
		new AlertDialog.Builder(activity)
			.setTitle("Wi-fi Intercom")
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.show();
	}

	/**
	 * Yes saves the network under "wifi". At start-up (running false) Yes goes on to the main
	 * screen and No ends the activity.
	 */
	public static void verifyWifiName(final String ssid, final boolean running) {
		final MainActivity activity = MainActivity.instance();
		new AlertDialog.Builder(activity)
			.setTitle("Wi-fi network")
			.setMessage("Use the Wi-fi network " + ssid + " for the intercom?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
					sharedPref.edit().putString("wifi", ssid).commit();
					if (!running) {
						Fragments.startDiscoveryFragment();
					}
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!running) {
						activity.finish();
					}
				}
			})
			.show();
	}
}
