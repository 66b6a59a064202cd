package com.selvolin.ptt.intercom;

public class Fragments {

	/**
	 * Shows the main screen in MainActivity's content.
	 */
	public static void startDiscoveryFragment() {
		MainActivity.instance().getFragmentManager().beginTransaction()
			.replace(R.id.mainContainer, new DiscoveryFragment())
			.commit();
	}
}
