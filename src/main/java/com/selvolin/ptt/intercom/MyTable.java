/*
 * Keeps a list of host rows and a control strip with a broadcast button in step with the state
 * held by StateMachine. Each transition method (begin, end and error for send and broadcast, start
 * and end for receive) sets the state and then calls updateTable, which runs the single redraw
 * method for that state. updateHosts merges a discovered host list into the rows, matching them by
 * MAC address. All of this works on static views that setViews must register first: updateTable
 * and updateHosts return early while they are null, but methods that use mLinearLayout directly do
 * not. Every row's hostButton carries its Host as a tag, and the redraws read it. The local
 * device's row sits at the top and the redraws leave it alone.
 */
package com.selvolin.ptt.intercom;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolin.ptt.intercom.StateMachine.State;

import java.util.ArrayList;

public class MyTable
{
	public static TableLayout mTableLayout;
	public static LinearLayout mLinearLayout;
	
	private static boolean mWifiPaused = false;
	private static boolean mVerifyingWifiName = false;
	
	private enum WifiState
	{
		UNKNOWN,
		CONNECTED,
		DISCONNECTED
	}
	private static WifiState mWifiState = WifiState.UNKNOWN;

	
	/**
	 * Must run before the other methods, since they all read these two static views.
	 */
	public static void setViews(TableLayout tableLayout, LinearLayout linearLayout)
	{
		mTableLayout = tableLayout;
		mLinearLayout = linearLayout;
	}
	
	public static void removeAllViews()
	{
		mTableLayout.removeAllViews();
	}
	
	public static void beginSend(String addr)
	{
		StateMachine.setState(State.SENDING);
		StateMachine.setSenderAddr(addr);
		updateTable();
	}
	
	/**
	 * Like endSend, but it also calls DiscoveryService.syncNow, so a failed send is followed by a
	 * discovery sync.
	 */
	public static void errorSend(String macAddr)
	{
		StateMachine.setState(State.IDLE);
		VolumeMeter.hideMeter(mLinearLayout);			
		updateTable();
		DiscoveryService.syncNow(MainActivity.instance());
	}

	public static void endSend(String addr)
	{
		StateMachine.setState(State.IDLE);
		VolumeMeter.hideMeter(mLinearLayout);			
		updateTable();
	}
	
	/**
	 * The address stored here is later matched in updateTableReceiving against "/" + host.addr, so
	 * it is expected in that slash-prefixed form.
	 */
	public static void startReceive(String addr)
	{
		Msg.debug("MyTable startReceive");
		StateMachine.setState(State.RECEIVING);
		StateMachine.setReceiverAddr(addr);
		updateTable();
	}
	
	public static void endReceive(String addr)
	{
		Msg.debug("MyTable endReceive");
		StateMachine.setState(State.IDLE);
		updateTable();
	}
	
	public static void beginSendAll()
	{
		StateMachine.setState(State.BROADCASTING);
		updateTable();
	}
	
	public static void endSendAll()
	{
		StateMachine.setState(State.IDLE);
		Button broadcast = mLinearLayout.findViewById(R.id.broadcastButton);
		MyColor.setButtonReady(broadcast);
		VolumeMeter.hideMeter(mLinearLayout);			
		updateTable();
	}
	
	/**
	 * Returns to IDLE, marks the broadcast button with the error style and shows a "Can't connect"
	 * toast before the table is redrawn.
	 */
	public static void errorSendAll()
	{
		StateMachine.setState(State.IDLE);
		
		Button broadcast = mLinearLayout.findViewById(R.id.broadcastButton);
		MyColor.setButtonError(broadcast);

		VolumeMeter.hideMeter(mLinearLayout);
		
		Toast.makeText(MainActivity.instance(), "Can't connect", Toast.LENGTH_LONG).show();
		
		updateTable();
	}
	
	/**
	 * Merges the given hosts into the rows in two passes. Example: rows A and B with hosts [B, C]
	 * refreshes B's shown name, adds a row for C and removes A. An empty list removes every row.
	 */
	public static void updateHosts(ArrayList<Host> hosts)
	{
		if (mLinearLayout == null || mTableLayout == null) return;
		
		for (Host host : hosts)
		{
			boolean found = false;
			for (int i=0; i < mTableLayout.getChildCount(); ++i)
			{
				View v = mTableLayout.getChildAt(i);
				Button button = v.findViewById(R.id.hostButton);
				Host myHost = (Host)button.getTag();
				// A matched row keeps the Host tagged on its button; only the displayed user name
				// is refreshed from the new entry.
				if (host.macAddr.equals(myHost.macAddr))
				{
					// Already have this host, but verify user name matches:
					TextView userText = v.findViewById(R.id.userText);
					String tableUser = userText.getText().toString();
					if (!host.user.equals(tableUser))
					{
						userText.setText(host.user);
					}
					found = true;
					break;
				}
			}
			if (!found)
			{
				// Add a new row:
				newHost(host);
			}
		}
		
		// Find hosts that are no longer being received:
		ArrayList<View> childrenToRemove = new ArrayList<View>();
		// Rows added in the first pass are also checked here, and they always match.
		for (int i=0; i < mTableLayout.getChildCount(); ++i)
		{
			View v = mTableLayout.getChildAt(i);
			Button button = v.findViewById(R.id.hostButton);
			Host myHost = (Host)button.getTag();
	
			boolean found = false;
			for (Host host : hosts)
			{
				if (myHost.macAddr.equals(host.macAddr))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				childrenToRemove.add(v);
			}
		}

		// Remove the rows of hosts no longer received:
		for (View v : childrenToRemove)
		{
			// Removal happens after the scan because removing during the indexed loop would shift
			// the following children.
			mTableLayout.removeView(v);
		}
		
		updateTable();
	}

	/**
	 * The click toggles on the current state: while BROADCASTING it restores the ready style and
	 * ends the sender; while IDLE it shows a pending STOP button and starts a multi-send to
	 * MainActivity's host list. The click never changes the state itself, and in any other state
	 * it does nothing.
	 */
	public static void configureBroadcastButton(LinearLayout linearLayout, DiscoveryFragment discoveryFragment)
	{
		Button broadcastButton = linearLayout.findViewById(R.id.broadcastButton);
		broadcastButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (StateMachine.getState() == State.BROADCASTING)
				{
					v.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.ready_button));
					Services.endSender();
					((Button)v).setText("BROADCAST");
				}
				else if (StateMachine.getState() == State.IDLE)
				{
					MyColor.setButtonPending(v);
					((Button)v).setText("STOP");

					MyColor.setButtonPending(v);
					Services.startMultiSender(MainActivity.instance().mHosts);
				}
			}
		});
	}

	static void updateVolumeMeter(int amplitude)
	{
		VolumeMeter.updateMeter(mLinearLayout, amplitude);
	}

	/**
	 * Inflates one host row and tags its button with the Host. The local row is added at index 0,
	 * so it stays first; other rows are appended.
	 */
	private static void newHost(Host host)
	{
		LayoutInflater inflater = LayoutInflater.from(MainActivity.instance());
		View child = inflater.inflate(R.layout.host_row, null);
		
		{
			TextView userText = child.findViewById(R.id.userText);
			userText.setText(host.user);
		}

		// Add this host's row to the list:
		if (host.macAddr.equals(MacAddr.getMacAddr()))
		{
			// Keep "my host" at top of list:
			mTableLayout.addView(child, 0);
		}
		else
		{
			mTableLayout.addView(child);
		}

		final boolean thisHost = host.macAddr.equals(MacAddr.getMacAddr());

		Button button = child.findViewById(R.id.hostButton);

		if (thisHost)
		{
			// The local row's button stays invisible but is still tagged, because every redraw and
			// updateHosts read the tag of each row.
			button.setVisibility(View.INVISIBLE);
			button.setTag(host);
		}
		else
		{
			// On remote rows thisHostText is hidden; the redraws reuse it to show "Not responding"
			// for greyed-out hosts.
			TextView textView = child.findViewById(R.id.thisHostText);
			textView.setVisibility(View.INVISIBLE);

			button.setTag(host);
			button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A host click sets the state at once: SENDING before startSender, and IDLE
					// before endSender. This differs from the broadcast button, which leaves the
					// state alone.
					if (StateMachine.getState() == State.SENDING)
					{
						StateMachine.setState(State.IDLE);
						v.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.ready_button));
						Services.endSender();
						((Button)v).setText("TALK");
					}
					else if (StateMachine.getState() == State.IDLE)
					{
						StateMachine.setState(State.SENDING);
						MyColor.setButtonPending(v);
						((Button)v).setText("STOP");

						MyColor.setButtonPending(v);
						Host tag = (Host)v.getTag();
						Services.startSender(tag);
					}
				}
			});
		}
	}
	
	/**
	 * Locks the receiver state shared with AudioReceiverService. If a receive is still active, the
	 * table is redrawn as receiving from that sender. Otherwise the state is IDLE: leaving the
	 * activity ended any send, and the end broadcasts sent meanwhile had no receiver.
	 */
	static void setStateOnResume()
	{
		synchronized (AudioReceiverService.mReceiverState)
		{
			if (AudioReceiverService.mReceiverState.mActive)
			{
				// startReceive already sets RECEIVING and redraws the table; the next line sets
				// the same state again while the lock is still held.
				startReceive(AudioReceiverService.mReceiverState.mSender);
				StateMachine.setState(State.RECEIVING);
			}
			else
			{
				StateMachine.setState(State.IDLE);
			}
		}			
	}
	
	/**
	 * Does nothing until setViews has supplied the table. Each State value maps to exactly one
	 * redraw method.
	 */
	static void updateTable()
	{
		if (mTableLayout == null)
		{
			return;
		}
		
		State state = StateMachine.getState();
		switch (state)
		{
		case IDLE:
			updateTableIdle();
			break;
		case BROADCASTING:
			updateTableBroadcasting();
			break;
		case RECEIVING:
			updateTableReceiving();
			break;
		case SENDING:
			updateTableSending();
			break;
		}
	}
	
	/**
	 * Resets each remote row and counts two totals: remote rows, and those not greyed out.
	 * Example: 3 remote rows with 1 greyed out shows "Found 3 other devices" and enables
	 * broadcast, because 2 are active. If all are greyed out, the count still shows but broadcast
	 * is disabled. With none, the view shows "Searching...".
	 */
	private static void updateTableIdle()
	{
		Button broadcast = mLinearLayout.findViewById(R.id.broadcastButton);

		VolumeMeter.hideMeter(mLinearLayout);

		int remoteHostsFound = 0;
		int activeHostsFound = 0;
		
		String myMacAddr = MacAddr.getMacAddr();
		for (int i=0; i < mTableLayout.getChildCount(); ++i)
		{
			View v = mTableLayout.getChildAt(i);
			Button button = v.findViewById(R.id.hostButton);
			Host myHost = (Host)button.getTag();

			if (myHost.macAddr.equals(myMacAddr))
			{
				// Nothing to do for this host
			}
			else
			{
				MyColor.setReceiverInactive(v);
				// A greyed-out host loses its talk button and shows "Not responding" in the same
				// TextView that marks the local row.
				if (myHost.greyedOut)
				{
					button.setVisibility(View.INVISIBLE);
					button.setText("TALK");
					TextView textView = v.findViewById(R.id.thisHostText);
					textView.setVisibility(View.VISIBLE);
					textView.setText("Not responding");					
				}
				else
				{
					button.setVisibility(View.VISIBLE);
					TextView textView = v.findViewById(R.id.thisHostText);
					textView.setVisibility(View.INVISIBLE);

					MyColor.setButtonReady(button);
					button.setEnabled(true);
					button.setText("TALK");
					++activeHostsFound;
				}
				++remoteHostsFound;
			}
		}
		
		TextView noHostsStatus = mLinearLayout.findViewById(R.id.noHostsStatus);
		TextView readyStatus = mLinearLayout.findViewById(R.id.readyStatus);
		if (remoteHostsFound == 0)
		{
			broadcast.setEnabled(false);
			MyColor.setButtonInactive(broadcast);
			noHostsStatus.setVisibility(View.VISIBLE);
			readyStatus.setText("Searching...");
		}
		else
		{
			noHostsStatus.setVisibility(View.INVISIBLE);
			// The singular form is used only when the count is exactly 1.
			readyStatus.setText("Found " + remoteHostsFound + " other " + (remoteHostsFound == 1 ? "device" : "devices"));
			
			if (activeHostsFound > 0)
			{
				// One or more remote hosts not greyed out so enable broadcast button:
				broadcast.setText("BROADCAST");
				broadcast.setEnabled(true);
				MyColor.setButtonReady(broadcast);
			}
			else
			{
				broadcast.setText("BROADCAST");
				broadcast.setEnabled(false);
				MyColor.setButtonInactive(broadcast);
			}
		}
	}
	/**
	 * Shows the meter and the connected broadcast style. Active remote buttons are disabled, while
	 * greyed-out ones show "Not responding".
	 */
	private static void updateTableBroadcasting()
	{
		Button broadcast = mLinearLayout.findViewById(R.id.broadcastButton);

		VolumeMeter.setStatusText(mLinearLayout, "BROADCASTING");
		VolumeMeter.showMeter(mLinearLayout);
		MyColor.setButtonConnected(broadcast);
		for (int i=0; i < mTableLayout.getChildCount(); ++i)
		{
			View v = mTableLayout.getChildAt(i);
			Button button = v.findViewById(R.id.hostButton);
			Host host = (Host)button.getTag();
			String myMacAddr = MacAddr.getMacAddr();

			if (host.macAddr.equals(myMacAddr))
			{
				// Nothing to do here
			}
			else
			{
				if (host.greyedOut)
				{
					button.setVisibility(View.INVISIBLE);
					TextView textView = v.findViewById(R.id.thisHostText);
					textView.setVisibility(View.VISIBLE);
					textView.setText("Not responding");
				}
				else
				{
					button.setEnabled(false);
					MyColor.setButtonInactive(button);
				}
			}
		}		
	}
	/**
	 * Highlights the row whose addr equals StateMachine's sender address exactly, with no slash
	 * prefix, and disables every other active remote button and the broadcast button.
	 */
	private static void updateTableSending()
	{
		Button button = mLinearLayout.findViewById(R.id.broadcastButton);

		VolumeMeter.setStatusText(mLinearLayout, "SENDING");
		VolumeMeter.showMeter(mLinearLayout);
		String addr = StateMachine.getSenderAddr();
		for (int i=0; i < mTableLayout.getChildCount(); ++i)
		{
			View v = mTableLayout.getChildAt(i);
			Button hostButton = v.findViewById(R.id.hostButton);
			Host host = (Host)hostButton.getTag();
			String myMacAddr = MacAddr.getMacAddr();
			
			if (host.macAddr.equals(myMacAddr))
			{
				// Nothing to do here
			}
			else
			{
				if (host.greyedOut)
				{
					hostButton.setVisibility(View.INVISIBLE);
					TextView textView = v.findViewById(R.id.thisHostText);
					textView.setVisibility(View.VISIBLE);
					textView.setText("Not responding");
				}
				else if (host.addr.equals(addr))
				{
					MyColor.setButtonConnected(hostButton);
				}
				else
				{
					// Another host, not the one being sent to
					MyColor.setButtonInactive(hostButton);
					hostButton.setEnabled(false);
				}
			}
		}

		MyColor.setButtonInactive(button);
		button.setEnabled(false);
	}
	
	/**
	 * Disables broadcast and every active remote button. The row whose "/" + addr matches the
	 * stored receiver address gets the receiver-active background, which also hides its button.
	 */
	private static void updateTableReceiving()
	{
		Button broadcast = mLinearLayout.findViewById(R.id.broadcastButton);

		VolumeMeter.setStatusText(mLinearLayout, "RECEIVING");
		VolumeMeter.showMeter(mLinearLayout);
		MyColor.setButtonInactive(broadcast);
		broadcast.setEnabled(false);
		String addr = StateMachine.getReceiverAddr();
		for (int i=0; i < mTableLayout.getChildCount(); ++i)
		{
			View v = mTableLayout.getChildAt(i);
			Button button = v.findViewById(R.id.hostButton);
			Host host = (Host)button.getTag();
			// The receiver check runs before the local-row check, so the highlight applies
			// whichever row matches.
			if (("/" + host.addr).equals(addr))
			{
				// Receiver
				MyColor.setReceiverActive(v);
			}
			String myMacAddr = MacAddr.getMacAddr();
			
			if (host.macAddr.equals(myMacAddr))
			{
				// Nothing to do here
			}
			else
			{
				if (host.greyedOut)
				{
					button.setVisibility(View.INVISIBLE);
					TextView textView = v.findViewById(R.id.thisHostText);
					textView.setVisibility(View.VISIBLE);
					textView.setText("Not responding");
				}
				else
				{
					button.setEnabled(false);
					MyColor.setButtonInactive(button);
				}
			}
		}		
	}	
}
