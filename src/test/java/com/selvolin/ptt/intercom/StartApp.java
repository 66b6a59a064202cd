/*
 * Starts the app with its services running and prints the Wi-Fi status, the search status and one
 * line for each table row.
 */
package com.selvolin.ptt.intercom;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host and prints the main screen (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = TestHost.startWithServices("Me");
		System.out.println("---- main screen ----");
		System.out.println(TestHost.text(activity, R.id.wifiStatus));
		System.out.println(TestHost.text(activity, R.id.readyStatus));
		for (int i = 0; i < TestHost.table(activity).getChildCount(); i++) {
			View row = TestHost.table(activity).getChildAt(i);
			// A visible thisHostText, as on this device's row or a silent peer's row, is printed
			// in brackets; any other row is shown as having a TALK button.
			View mine = row.findViewById(R.id.thisHostText);
			System.out.println("  " + TestHost.text(row, R.id.userText)
				+ (mine.getVisibility() == View.VISIBLE ? "  (" + TestHost.text(row, R.id.thisHostText) + ")" : "  [TALK]"));
		}
		System.out.println("---------------------");
	}
}
