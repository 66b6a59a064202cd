/*
 * Shows an in-app dialog with one checkbox bound to the "autoStartEnabled" boolean in the default
 * SharedPreferences. The checkbox starts from the stored value and saves on every click. A
 * half-transparent outer layer greys out the screen and absorbs touches. The fragment replaces the
 * options menu with a single Done item, which removes the fragment and rebuilds the activity's
 * menu.
 */
package com.selvolin.ptt.intercom;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class OptionsFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View outerView = inflater.inflate(R.layout.fragment_options, container, false);

		// The outer color is to grey out that which isn't a dialog:
		outerView.setBackgroundColor(0x80000000);

		// Block touches from passing into the background view:
		outerView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Has the effect of consuming the event so background doesn't get it.
				return true;
			}
		});

		// The inner color is to make the dialog look like its a dialog:
		outerView.findViewById(R.id.optionsLayout).setBackgroundColor(0xffffffff);

		// Restore from SharedPreferences:
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String autoStartEnabledString = "autoStartEnabled";
		// When the key has never been saved, the option counts as enabled.
		boolean autoStartEnabled = sharedPrefs.getBoolean(autoStartEnabledString, true);

		CheckBox checkboxAutoStartEnabled = outerView.findViewById(R.id.checkbox_auto_start_enabled);
		checkboxAutoStartEnabled.setChecked(autoStartEnabled);
		checkboxAutoStartEnabled.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckBox checkboxAutoStartEnabled = (CheckBox)v;
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String autoStartEnabledString = "autoStartEnabled";
				
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean(autoStartEnabledString, checkboxAutoStartEnabled.isChecked());
				// commit writes synchronously on the UI thread; its success result is ignored.
				editor.commit();
			}
		});

		return outerView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing drops the items the activity added, so only Done shows while the dialog is
		// open.
		menu.clear();
		MenuItem menuItem = menu.add(Menu.NONE, R.id.action_done, Menu.NONE, "Done");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_done:
			{
				// Remove options window (as simulated in-app dialog)
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				// After the fragment is removed, the menu is rebuilt so the activity's own items
				// come back.
				getActivity().invalidateOptionsMenu();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
