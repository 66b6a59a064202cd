/*
 * Main screen that keeps the discovery service in step with the activity's visibility. onCreate
 * stores the instance for static access and starts a permission check. A granted result for
 * request 1 moves on to a Wi-Fi check, and a denial shows a warning. onPause ends the sender,
 * closes the discovery sync gate and unregisters receivers. onResume reopens the gate,
 * re-registers receivers, asks for a host-list broadcast and triggers an early sync sweep.
 */
package com.selvolin.ptt.intercom;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	public ArrayList<Host> mHosts = new ArrayList<Host>();
	private boolean servicesStarted = false;
	
	/**
	 * Set in every onCreate and returned by instance(). It is null until the first onCreate.
	 */
	static MainActivity mMainActivity;
	
	static MainActivity instance() {
		return mMainActivity;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = this;
		setContentView(R.layout.activity_main);

		new CheckPermissions().doCheck();
	}

	@Override
	public void onPause() {
		super.onPause();
		Msg.debug( "PAUSE" );
		Services.endSender();
		// Goes through DiscoveryService.handleSleep, which takes the mWaitSema permit so the sync
		// loop blocks before its next sweep.
		DiscoveryService.setScreenOn( false );
		BroadcastReceivers.unregisterReceivers();
	}

	@Override
	public void onResume() {
		super.onResume();
		Msg.debug( "RESUME" );
		DiscoveryService.setScreenOn( true );
		BroadcastReceivers.registerReceivers();
		MyTable.setStateOnResume();
		DiscoveryService.requestUpdate();
		Log.i( Tag.tag, "MainActivity request syncNow" );
		// Adds this device to the host list and ends the sync loop's one-minute wait within 5 s.
		DiscoveryService.syncNow(this);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	public void startServices() {
		Services.startAudioReceiver(this);
		Services.startDiscoveryReceiver(this);
		Services.startDiscoverySender(this);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add( 0, R.id.action_change_user_name, 0, "Change user name" );
		menu.add( 0, R.id.action_options, 0, "Options" );
		// Returning true makes the menu with the two added items show.
		return true;
	}
	
	public void showOptions() {
		  android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
	      OptionsFragment opt = new OptionsFragment();
	      transaction.add(android.R.id.content, opt );
	      transaction.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
            case R.id.action_change_user_name:
            	Dialogs.askForUserName( true );
            	ret = true;
            	break;
            case R.id.action_options:
            	showOptions();
            	ret = true;
            	break;
		}
		// Returns false for items not handled here, so other handlers can still process them.
		return ret;
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
            	// An empty grantResults array means the request was interrupted, and that case is
            	// treated as a denial.
            	if (grantResults.length > 0
            			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
            	{
            		CheckWifi.doCheck(); 
            	} else {
            		Dialogs.warnUserDialog();

            	}
            }
        }
    }

}
