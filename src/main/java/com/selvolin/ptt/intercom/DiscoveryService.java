/*
 * Runs peer discovery on the Wi-Fi subnet and keeps the shared host list mHosts current.
 * onStartCommand starts one worker thread, and that thread registers a screen-state receiver and
 * then starts four looping threads: a multicast listener, a unicast sweep sender, a unicast reply
 * server and a stale-host cleaner. The worker thread then runs the updater loop itself; that loop
 * marks quiet hosts greyed out and broadcasts "updateHosts" intents. Other classes set static
 * flags through requestUpdate, clearHosts, refreshSocket and syncNow, and these loops poll them.
 * Two one-permit semaphores act as gates: setPaused and setScreenOn close and open them to hold
 * the sweep and updater loops.
 */
package com.selvolin.ptt.intercom;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class DiscoveryService extends Service { 

	  /**
	   * Bound to the looper of the HandlerThread started in doWork.
	   */
	  private Handler handler;
	  
    /**
     * Set by requestUpdate. The updater loop consumes it on its next one-second pass and
     * broadcasts the host list once.
     */
    private static boolean mNeedsUpdate = false; 
    /**
     * Read by the cleaner loop, which stops removing hosts while this is true, and by handleSleep,
     * which keeps the sync gate closed while it is true.
     */
    private static boolean mPaused = false;
    private static boolean mClearHosts = false;
    /**
     * Static, so onStartCommand launches doWork at most once per process, even if the service is
     * started again.
     */
    private static boolean mThreadStarted = false;
    /**
     * The multicast listener reads this at the top of each pass. A pass only begins after a packet
     * arrives or a receive fails, so a refresh waits for the next datagram.
     */
    private static boolean mRefreshSocket = false;
    /**
     * Starts true, so the first sync wait ends after one 5 s sleep. It is written under the class
     * lock both here and in the sync loop.
     */
    private static boolean mSyncNow = true;
    /**
     * True while mHosts holds two or more entries, as set by checkInNetwork.
     */
    private static boolean mInNetwork = false;
    private static boolean mScreenOn = true;
    /**
     * Set to the service in onStartCommand. getDiscoveryStr and the sync loop read it, so the
     * service must have started before they run.
     */
    private static Context mContext;
    /**
     * Gate for the sync loop. The loop acquires and immediately releases the permit, so it blocks
     * only while setPaused or handleSleep is holding the permit.
     */
    private static Semaphore mWaitSema = new Semaphore(1);
    /**
     * Gate for the updater loop. It is used the same way as mWaitSema, but only setPaused takes
     * and returns its permit.
     */
    private static Semaphore mUpdateWaitSema = new Semaphore(1);
    private DiscoveryFragment mListener;

    /**
     * Every thread that iterates or changes this list does so inside synchronized(mHosts).
     */
    static ArrayList<Host> mHosts = new ArrayList<Host>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only through startService.
        return null;
    }

    public static void requestUpdate() {
        mNeedsUpdate = true;
    }
    
    /**
     * Adds this device to the list at once. The flag then ends the sync loop's 60 s wait within
     * one 5 s sleep, and a new sweep starts.
     */
    public static void syncNow( Context context ) {
    	Log.i(Tag.tag,  "DiscoverReceiverService got syncNow XXX" );
    	DiscoveryHelper.addThisHost(context, mHosts);
    	synchronized( DiscoveryService.class ) {
    		mSyncNow = true;
    	}
    }
    public static void refreshSocket() {
    	mRefreshSocket = true;
    }
 
    /**
     * Pausing takes each free permit and resuming returns each held one, mWaitSema's only while
     * the screen is on. The availablePermits checks keep the count at 0 or 1 when the same value
     * is set twice in a row.
     */
    public static void setPaused( boolean val ) {
    	mPaused = val;
    	if ( !mPaused ) {
    		try {
    			// While the screen is off, the mWaitSema permit stays with handleSleep, so
    			// unpausing does not restart the sweep.
    			if ( mScreenOn && mWaitSema.availablePermits() == 0)
    				mWaitSema.release();
    		} catch (Exception e){}
    		try {
    			if ( mUpdateWaitSema.availablePermits() == 0 )
    				mUpdateWaitSema.release();
    		} catch (Exception e){}
    	} else {
    		try {
    			// Acquiring only when a permit is free keeps acquire from blocking the calling
    			// thread.
    			if ( mWaitSema.availablePermits() == 1)
    				mWaitSema.acquire();
    		} catch (Exception e)
    		{
    			Msg.log( "Sync caught exception trying to acquire sema" );
    		}
    		try {
    			if ( mUpdateWaitSema.availablePermits() == 1)
    				mUpdateWaitSema.acquire();
    		} catch (Exception e)
    		{
    			Msg.log( "Sync caught exception trying to acquire sema" );
    		}
    	}
    }
    
    /**
     * Called from MainActivity.onPause and onResume.
     */
    public static void setScreenOn( boolean on ) {
    	mScreenOn = on;
    	handleSleep();
    }
    
    /**
     * Screen on and not paused opens the sync gate, and screen off closes it. Screen on while
     * paused leaves the gate closed, as setPaused left it.
     */
    public static void handleSleep() {
        synchronized( DiscoveryService.class ) {
        	if ( mScreenOn && !mPaused )
        		try {
        			if ( mWaitSema.availablePermits() == 0)
        				mWaitSema.release();
        		} catch (Exception e){}
        	else
        	if ( !mScreenOn ) {
        		try {
        			if ( mWaitSema.availablePermits() == 1)
        				mWaitSema.acquire();
        		} catch (Exception e)
        		{
        			Msg.log( "Sync caught exception trying to acquire sema" );
        		}
        	}	 
        }        	
    }
    
    /**
     * On its next pass the updater loop empties the list and broadcasts. It broadcasts only if the
     * list had entries.
     */
    public static void clearHosts() {
    	mClearHosts = true;
   }
 
    public void setListener( DiscoveryFragment listener) {
    	mListener = listener;
    }
    
    /*
     * The worker threads are only started once.
     */ 
    @Override    
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Let it continue running until it is stopped.
    	int retval = 0;
    	// The first start returns START_STICKY so the system recreates the service after killing
    	// it. Later starts return START_NOT_STICKY and launch nothing.
    	if ( !mThreadStarted ) {
    		retval = START_STICKY;
    		mContext = this;
    		mThreadStarted = true;
    		// doWork runs on its own thread because it ends by running the endless updater loop.
    		Thread thread = new Thread(new Runnable() {
    			@Override
    			public void run() {
    				doWork();
    			}
    		});
    		thread.start();
    	} else {
    		Log.i( Tag.tag, "DiscoveryService started AGAIN");
    		retval = START_NOT_STICKY;
    	}
    	
    	return retval;
    }
	/*
	 * doWork()
	 * 
	 * Get DHCP addresses and use it to generate broadcast address
	 * 
	 * The Receiver creates a new Thread for each message received, for processing. 
	 * Ensure that this does not cause problems with wanting events in sequence (for instance two notifyboxes 
	 * from same host).
	 *    
	 */
	
    private void doWork() {
        
        HandlerThread handlerThread = new HandlerThread("MyNewThread");
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
        /*
         * Register receiver to suspend or resume services when screen locked or unlocked
         */
		IntentFilter intentFilter = new IntentFilter();       		
		// Screen on and off broadcasts reach only receivers registered in code, so the filter is
		// registered here rather than in the manifest.
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		ScreenStateReceiver s = new ScreenStateReceiver();
		registerReceiver(s, intentFilter);       		
		
        DiscoverySenderService.sendRefresh();
        final DiscoveryService service = this;
		/*
		 * DiscoveryReceiver
		 * 
		 * udp multicast listener for config information. The socket itself must listen.
		 *  
		 * When we receive something in the socket, we fire up a new worker thread
		 * to process the message. 
		 * 
		 */
		Thread receiverThread = new Thread(new Runnable() {		
			@Override
			public void run() {
				// If the lookup fails, group stays null and the join below throws, so each pass
				// retries and fails.
				InetAddress group = null;
				try {
					group = InetAddress.getByName(DiscoveryProtocol.addr);
				} catch (UnknownHostException e) {
				}
				MulticastSocket clientSocket = null;  
		        // Each message is copied into a String before its worker thread starts. The next
		        // receive can therefore overwrite this buffer without changing a message still
		        // being handled.
		        final byte[] receiveData = new byte[1024];
		        InetAddress broadCastAddr = null;
		        /*
		         * May have to do this inside loop if not constant
		         */
				try {
					
					WifiManager wifi = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);  
					DhcpInfo d = wifi.getDhcpInfo();  
					int ipAddress = d.ipAddress;  
					int netMask = d.netmask;  
					int broadcast = (ipAddress & netMask) | ~netMask;   
		        byte[] quads = new byte[4];  
		        for (int k = 0; k < 4; k++)  
		               quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);  
		        broadCastAddr = InetAddress.getByAddress(quads);  
				} catch ( Exception e ) {
				}
		        for (;true;) {
				try {
					// Closing the socket sets it to null, so the block below creates a new socket
					// and joins the group again on this same pass.
					if ( mRefreshSocket ) {
						Log.i(Tag.tag,  "DiscoveryReceiver try refresh socket" );
						mRefreshSocket = false;
						if ( clientSocket != null ) {
							Log.i(Tag.tag,  "DiscoveryReceiver refresh socket" );
							clientSocket.close();
							clientSocket = null;
						} else {
							Log.i(Tag.tag,  "DiscoveryReceiver clientSocket is null" );
						}
					}
					if ( clientSocket == null ) {
		                clientSocket = new MulticastSocket(DiscoveryProtocol.port);  
		                clientSocket.setReceiveBufferSize( 4096 ); // this depends on OS settings net.inet.udp.maxdgram on MacOS for instance
		                clientSocket.joinGroup(group);  	
					}
	                DatagramPacket receivePacket = new DatagramPacket(receiveData, 
	                                   receiveData.length);
	                Msg.debug( "DiscoveryReceiver wait on receive" );
	                clientSocket.receive(receivePacket);
	                Msg.debug( "DiscoveryReceiver got message from receive" );
	                final String msg = new String(receivePacket.getData(), 0, receivePacket.getLength());
	                
	                // Each message is handled on a new thread, so messages from one host may be
	                // processed out of order.
	                Thread thread = new Thread(new Runnable() {
            			@Override
            			public void run() {
            		        Msg.debug( "Config got msg " + msg );
            		        // Messages with fewer than three comma-separated fields are dropped.
            		        // In getDiscoveryStr's format, index 2 holds "true" or "false", so
            		        // those host messages reach handleHost.
            		        String fields[] = msg.split(",");
            		        if  (fields.length >= 3 ) {
            		        	
	            				/*
	            				 * Handle all config messages here.
	            				 */
	            				if ( fields[2].equals("refresh"  )) {
	            					Msg.debug( "DiscoveryReceiver got update request" );
	            					/*
	            					 * Always set this in case we are switching between networks (or pausing/unpausing)
	            					 */
									DiscoverySenderService.useShortInterval();
	            					DiscoveryService.syncNow(mContext);
	            				} else {
	            					DiscoveryHelper.handleHost( msg, mHosts, service, false );
	            					// Run after every handled host message, because handleHost may
	            					// have added or updated entries.
	            					DiscoveryService.checkInNetwork();
	            				}
            		        }
            			}
            		}, "DiscoveryReceiver helper");
	                thread.start();
		            Msg.debug( "DiscoveryReceiver started worker thread" );
		        } catch ( Exception e ) {
	            	// After logging, the loop continues with the same socket. The break is reached
	            	// only if logging itself throws.
	            	try {
	            		Msg.log( "DiscoveryReceiver caught exception" );
	            	} catch (Exception x ){
	            		Msg.log( "DiscoveryReceiver Got exception" );
	            		break;
	            	}
		        }
			}
			}
		}, "DiscoveryReceiver Thread" );
		receiverThread.setPriority( Thread.MAX_PRIORITY );
		receiverThread.start();
		

		/*
		 * Ping loop: Send a ping to each non-current host every minute. 
		 * If not able to ping, remove the host. 
		 */
		Thread pingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (;true;) {
					try {
						Thread.sleep(60000);
					} catch ( Exception e ) {
						
					}
					synchronized (mHosts) {
						Iterator<Host> it = mHosts.iterator();
						while ( it.hasNext() ) {
							Host host = it.next();
							try {
								String myMacAddr = MacAddr.getMacAddr();
								// don't ping our own address.
								if ( host.macAddr.equals( myMacAddr ))
									continue;
								int pingPort = Integer.parseInt( host.pingPort );
								try {
									Socket clientSocket = new Socket();
									try { 
										clientSocket.setSoTimeout( 1000 );
										clientSocket.connect( new InetSocketAddress( host.addr, pingPort ), 2000 );
										continue;
									} catch ( Exception e ) {
									} finally {
										clientSocket.close();
									}
								} catch ( Exception e ) {
								}
								Msg.debug ( "Can't connect to host " + host.addr + " removing" );
								it.remove();
								checkInNetwork();
							} catch ( Exception e ) {
								Msg.log( "Caught exception trying to ping host" );
							}
						}
					}
				}
			}
			}
			);

        /*
         * SyncClient
         * 
         * Udp broadcast request for all to refresh
         * 
         */  
		Thread syncThread = new Thread(new Runnable() {	    
			@Override
			public void run() {
				for (;true;) {
		    		if ( mScreenOn )
       					Msg.debug( "SyncClient begin loop, screenOn = true" );
		    		else
		    			Msg.debug( "SyncClient begin loop, screenOn = false" );						
					// The response field is "false", so a receiving sync server answers unless
					// handleHost reports the message as the last one.
					String fullMsg = getDiscoveryStr( false );	        		
					WifiManager wifi = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);  
					DhcpInfo d = wifi.getDhcpInfo();  

					int ipAddress = d.ipAddress;  
					int netMask = d.netmask;  
					int broadcast = (ipAddress & netMask) | ~netMask;  
		            // Determine the IP address from the integer (four bytes) 
		            byte[] quads = new byte[4];  
		            for (int k = 0; k < 4; k++)  
		                   quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);  
		            InetAddress dhcpAddr = null;
					try {
						dhcpAddr = InetAddress.getByAddress(quads);
					} catch (Exception e) {
					}	
					Msg.debug ( "SyncSender start UDP send cycle" );	
		        	boolean needsUpdate = false;
					Msg.debug ( "SyncSender sending msg " + fullMsg );
					for( int i=1; i<255; i++ ) {
		                   quads[3] = (byte) i;
		                   InetAddress ping = null;
		       		    try {
		       		        ping = InetAddress.getByAddress(quads);
		       		    } catch (Exception e) {
		       		    	
		       		    }
		       		    // InetAddress.toString on an address without a host name returns
		       		    // "/a.b.c.d", and substring(1) removes the slash.
		       		    String thisPing = ping.toString().substring(1);
                     // Skips the broadcast address and this device's own address, so no datagram
                     // is sent to itself.
                     if ( thisPing.equals( dhcpAddr.getHostAddress() ) ||
                    		 thisPing.equals( Wifi.getMyAddr( service ))) {
		                	continue; 
		                }
           		    	int pingPort = Config.pingPort;
           		    	DatagramSocket synchSocket = null;
           		    	try {
           		        	// A new unbound socket is used for each target and closed after the
           		        	// send. It sends from an ephemeral port, which is why replies are
           		        	// addressed to Config.pingPort.
           		        	synchSocket = new DatagramSocket();
           		    	} catch ( Exception e )
           		    	{
           		    		Msg.debug ( "Can't connect to server at  " + ping + " continue" );
           		    	}
           				try {
           		            byte[] sendData = fullMsg.getBytes(); 
           		        	DatagramPacket sendPacket = new DatagramPacket( 
           		        			sendData, sendData.length, 
           		        			ping, pingPort );
           		        	
           		        	synchSocket.send( sendPacket );
           			   		synchSocket.close();
           				} catch ( Exception e ) {
           					/*
           					 * Send failed. 
           					 */
           					Msg.log( "Sync caught exception sending UDP" );
           					if ( synchSocket != null )
           						synchSocket.close();
           				}
					}
					Msg.debug ( "Sync end send cycle" );
					if ( needsUpdate ) {
						Msg.debug( "SEND updatesHosts BROADCAST " + mHosts.size() + " hosts" );
						Intent intent = new Intent("updateHosts");
						// ArrayList and Host are Serializable, so the list is passed through
						// putExtra(String, Serializable).
						intent.putExtra("hosts", mHosts );
						LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
					}
					
					/*
					 * Wait 1 minute before next round
					 */
					try {
						Msg.debug( "Sync wait on sema" );
						try {
							// Acquiring blocks while the gate is closed. The release in finally
							// returns the permit at once, so the gate stays open for the next
							// pass.
							mWaitSema.acquire();
						} catch ( Exception e ) {
							Msg.log( "Sync got exception waiting no sema" );
						} finally {
							mWaitSema.release();
						}
						Msg.debug( "Sync done waiting on sema" );
						// Waits 60 / 5 = 12 sleeps of 5 s, about one minute. After any sleep, if
						// mSyncNow is set, the loop re-adds this host, clears the flag and breaks
						// out to start a new sweep.
						int interval = 5;
						int sleepsLeft = 60 / interval;
						while ( sleepsLeft > 0 ) {
							sleepsLeft--;
							Thread.sleep( 5000 );
							synchronized( DiscoveryService.class ) {
								if ( mSyncNow	) {
									DiscoveryHelper.addThisHost(mContext, mHosts);
									mSyncNow = false;
									break;											
								}
							}
						}											
					}catch ( Exception e ) {
						
					}
				}				
			}
		});
        syncThread.start();
        
		/*
		 * SyncServer
		 * 
		 * udp Unicast listener for config information. The socket itself must listen.
		 *   
		 */
		Thread syncServerThread = new Thread(new Runnable() {	    
			@Override
			public void run() {
				DatagramSocket sSocket = null;
				try {
					// Binds the same port that sweeps send to and that replies go to, so both
					// peers' sweeps and their replies arrive here. If binding fails, the thread
					// ends and no replies are sent.
					sSocket = new DatagramSocket(Config.pingPort);
				} catch (IOException e1) {
					Msg.log( "AudioReceiver got IOException opening server sync socket" );
					return;
				}  
				for ( ; true; ) {
					try {
						byte[] buf = new byte[8192];  
						DatagramPacket pkt = new DatagramPacket(buf, buf.length);
						try {
							sSocket.receive(pkt);
						} catch ( Exception e ){
							Msg.log( "SyncServer caught exception on receive" );
							continue;
						}

						// Only the received length is decoded, so bytes after the datagram in the
						// 8192-byte buffer are ignored.
						byte[] copy = Arrays.copyOfRange(buf, 0, pkt.getLength());
						String str = new String(copy, "ASCII");			
						Log.i(Tag.tag,  "DiscoveryReceiver sync server got str " + str );
						// The true argument marks this message as received through the unicast
						// sync path. The return value decides whether to reply.
						boolean last = DiscoveryHelper.handleHost( str, mHosts, service, true );
						DiscoveryService.checkInNetwork();
						InetAddress returnAddr = pkt.getAddress();
						/*
						 * If this is the last one, sender has finished its ping group and does not require response.
						 */
						if ( !last )
							try {
								// The response field is "true" in this reply.
								String msg = getDiscoveryStr( true );	        		
								Msg.debug( "Sync server respond with message " + msg );
								Msg.debug( "Sync server respond to addr " + returnAddr.toString() );
								byte[] sendData = msg.getBytes(); 
								DatagramPacket sendPacket = new DatagramPacket( 
										sendData, sendData.length, 
										returnAddr, Config.pingPort );
								sSocket.send( sendPacket );
							}catch ( Exception e ) {
								Msg.log( "Sync server caught exception sending response" );
							}
					} catch ( Exception e ) {
						Msg.log( "Sync server caught exception" );
					}
				}
			}
		});
	    syncServerThread.start();
	    /*
	     * Cleaning thread. 
	     * 
	     * Removes any hosts that have not been heard from for 5 minutes
	     */
	    Thread cleanerThread = new Thread(new Runnable() {        		
	        @Override
	        public void run() {
       			// While paused, slowMode skips all removals. Example: paused, each pass sleeps 5 s
       			// and cleans nothing. After unpausing, the next pass sleeps 15 s once and then
       			// cleaning resumes every 5 s.
       			boolean slowMode = false;
	       		for ( ; true; ) {
	       			boolean changeMode = false;
	       			if ( !mPaused && slowMode ) {
	       				slowMode = false;
	       				changeMode = true;
	       			}
	       			if ( mPaused )
	       				slowMode = true;
	       			try {
	       				if ( changeMode ) {
	       					Thread.sleep( 15000 );
	       				} else {
	       					Thread.sleep( 5000 );
	       				}
					} catch ( Exception e ) { 
						} 
	       			if ( !slowMode ) {
	       				try {
	       					long timeNow = System.currentTimeMillis();
		       				synchronized( mHosts ) {
		       					Iterator<Host> it = mHosts.iterator();
		       					while ( it.hasNext() ) {
		       						Host host = it.next();
		       						// 300000 ms is 5 minutes without a ping. This device is matched
		       						// by MAC and kept.
		       						if ( !host.macAddr.equals( MacAddr.getMacAddr() ) &&
		       								host.lastPingTime < (timeNow - 300000L)) {
		       							it.remove();
		       							// A broadcast is sent for each removed host, while the
		       							// list lock is still held.
		       							Intent intent = new Intent("updateHosts");
		       							intent.putExtra("hosts", mHosts );
		       							LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
		       							long time = timeNow - host.lastPingTime;
		       							Msg.debug( "SEND updatesHosts REMOVE BROADCAST time=" + time );
		       						}            			
		       					}
		       				}
	       				}catch (Exception e ) {
						}
	       			}
	       		}
	        }
	      }, "Cleaner Thread" );
	    cleanerThread.start();

        /*
         * Updater Thread: 
         * 
         * 1. Update when a host is greyed out
         * 2. Update when the hosts are cleared
         * 3. Update on requestUpdate()
         * 
         */
		 
		Thread updaterThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (;true;) {
					try {
						// The updater makes one pass per second, plus any time blocked at the
						// gate.
						Thread.sleep( 1000 );
					} catch ( Exception e ) {	
					}
					/*
					 * Pause if in pause state
					 */
					try {
						mUpdateWaitSema.acquire();
					} catch ( Exception e ) {
						Msg.log( "Sync got exception waiting no sema" );
					} finally {
						mUpdateWaitSema.release();
					}

					boolean updateNotify = false;
					if ( mNeedsUpdate ) {
						mNeedsUpdate = false;
						updateNotify = true;
					}
					/*
					 * Check if we had some hosts but too long without ping
					 */
					synchronized (mHosts) {
						Iterator<Host> it = mHosts.iterator();
						while ( it.hasNext() ) {
							Host host = it.next();
							long timeNow = System.currentTimeMillis();	    		                    	
							// A host is greyed out after 180 s without a ping, and only once. A
							// lastPingTime of 0 is skipped. Example: a host last pinged 200 s ago
							// is greyed here, and the cleaner removes it after 300 s.
							if ( host.lastPingTime != 0 && (timeNow - host.lastPingTime > 180000L ) &&
									!host.greyedOut ) {	    		                    		
								host.greyedOut = true;
								updateNotify = true;
							}	    		                    	
						}
					}
					// One broadcast covers the requestUpdate flag and every newly greyed host
					// found on this pass.
					if ( updateNotify ) {
						Msg.debug( "SEND updatesHosts BROADCAST " + mHosts.size() + " hosts" );
						synchronized (mHosts) {
							Intent intent = new Intent("updateHosts");
							intent.putExtra("hosts", mHosts );
							LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
						}
					}
					
					if ( mClearHosts ) {
						mClearHosts = false;
						synchronized ( mHosts ) {
							if ( mHosts.size() > 0 ) {
								mHosts.clear();
								Msg.debug( "SEND updateHosts clear" );
								Intent intent = new Intent("updateHosts");
								intent.putExtra("hosts", mHosts );
								LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
							}
						}
					}
				}
			}
		});
		updaterThread.run();
    }

    /**
     * Returns the user of the first host whose addr string matches exactly, or "" if none matches.
     */
    public static String getUser( String addr ) {
    	synchronized( mHosts ) {
    		for ( Host host : mHosts ) {
    			if ( host.addr.equals( addr ))
    				return host.user;
    		}
    	} 
    	return( "" );
    }
    
    
    /**
     * Two or more entries count as in network; fewer, including an empty list, do not. The state
     * is also sent on to DiscoverySenderService.
     */
    static void checkInNetwork() {
    	synchronized( mHosts ) {
    		if ( mHosts.size() >= 2 ) {
    			mInNetwork = true;
    			DiscoverySenderService.setInNetwork(true);
    		} else { 
    			mInNetwork = false;
    			DiscoverySenderService.setInNetwork(false);
    		}
    	}
    }
    
    /**
     * Builds ten comma-separated fields: magic, version, response flag, "host", MAC, IP, port,
     * ping port, user and model. The user name is URL-encoded, so commas in it become %2C and do
     * not split fields. If the encoding throws, null is returned.
     */
    public static String getDiscoveryStr( boolean response ) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		String model = Build.MANUFACTURER + " " + Build.MODEL;
		String user = settings.getString("userName", "");
		String ipAddrStr = Wifi.getMyAddr( mContext );
        String responseStr = response?"true":"false";
		String fullMsg = null;
		try {
			String config = "host";
			fullMsg = DiscoveryProtocol.magic + "," + DiscoveryProtocol.version + ","
					+ responseStr + "," + config + ","
					+ MacAddr.getMacAddr() + ","
					+ ipAddrStr + "," + Config.port + ","
					+ Config.pingPort + "," + URLEncoder.encode(user, "UTF-8")
					+ "," + model;
		} catch (Exception e) {
		}  
        return fullMsg;
    }
 }
