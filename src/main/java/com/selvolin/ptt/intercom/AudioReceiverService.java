/*
 * Runs a sticky background service that listens on Config.port for one incoming audio stream at a
 * time and plays it through an AudioTrack at 8000 Hz mono 16-bit PCM. onStartCommand starts a
 * single worker loop, doWork, which accepts connections and turns a caller away while the shared
 * static ReceiverState marks a receive as active. Otherwise it takes wake and Wi-Fi locks and
 * hands the socket to three threads. A socket thread reads a zero-terminated discovery header and
 * then raw PCM, a timeout thread ends the receive after ten seconds without a new read, and a
 * volume thread broadcasts the level every 200 ms until mStop is set. The ending paths broadcast
 * "endReceive" and clear ReceiverState so the next caller can be accepted.
 */
package com.selvolin.ptt.intercom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AudioReceiverService extends Service {
    /**
     * Last level computed by VolumeMeter.level from the most recent buffer; the socket thread
     * writes it and the volume thread publishes it.
     */
    private int mHighLevel;

    /**
     * Shared by every thread here and reachable from other classes; guarded by synchronizing on
     * the object itself. mActive is true while a stream is being received, and mSender holds the
     * caller's address in InetAddress.toString form.
     */
    public static ReceiverState mReceiverState = new ReceiverState();
    private ServerSocket mServerSocket = null;
    private ServerSocket mServerPingSocket = null;
    /**
     * Polled by the timeout and volume threads so they exit once a receive ends; reset to false at
     * the top of each accept iteration and set true by the ending paths.
     */
    private volatile boolean mStop = false;
    /**
     * Static flag that keeps a second worker loop from starting when onStartCommand runs again on
     * a live service.
     */
    private static boolean mThreadStarted = false;
    /**
     * Milliseconds stamp taken just before each blocking read and read by the timeout thread under
     * the class lock; zero means no read has started, so no timeout is checked.
     */
    public static long mLastReadTime = 0;

    public static class ReceiverState {
        public boolean mActive = false;
        public String mSender = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retCode = START_STICKY;
        if (!mThreadStarted) {
            mThreadStarted = true;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    doWork();
                }
            });

            thread.start();
        } else {
            retCode = START_NOT_STICKY;
        }

        return retCode;
    }

    @Override
    public void onDestroy() {
        // the worker thread ends when its accept fails on the closed socket, so a new start
        // starts a new one
        mThreadStarted = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (Exception exp) {
                Msg.log("AudioReceiver got exception calling socket close");
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Beeps and sends a local "endReceive" broadcast carrying the sender address so the UI can
     * leave its receiving state.
     */
    private void sendEndMsg(String addr) {
        Sound.beep();
        Msg.debug("AudioReceiverService sendEndMsg");

        Intent intent = new Intent("endReceive");
        intent.putExtra("addr", addr);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Static so any thread can end a receive; taking the same lock as the check-and-set in doWork
     * keeps mActive and mSender changing together.
     */
    public static void setReceiverStateInactive() {
        synchronized (mReceiverState) {
            mReceiverState.mActive = false;
            mReceiverState.mSender = null;
        }
    }

    private void doWork() {
        // just keep doing this so we handle multiple callers (but reject
        // concurrent connections because we are busy).
        while (true) {
            mStop = false;

            // The server socket is opened lazily and kept across iterations; if opening fails the
            // loop retries straight away with no delay.
            if (mServerSocket == null) {
                try {
                    mServerSocket = new ServerSocket(Config.port);
                } catch (IOException exp) {
                    Msg.log("AudioReceiver got IOException opening server socket");
                    continue;
                }
            }

            final Socket socket;
            try {
                socket = mServerSocket.accept();
                Msg.debug("AudioReceiver accept returned");
            } catch (IOException exp) {
                Msg.log("AudioReceiver got exception calling accept");
                // A closed server socket, as left by onDestroy, ends the loop; any other accept
                // error just retries.
                if (mServerSocket.isClosed()) {
                    return;
                }
                continue;
            }

            final String senderAddr = socket.getInetAddress().toString();

            // Check and set happen under one lock so a socket thread clearing the state cannot
            // interleave with a new caller claiming it; a busy receiver closes the new socket and
            // goes back to accept.
            synchronized (mReceiverState) {
                if (mReceiverState.mActive) {
                    Msg.debug("AudioReceiver already in receiving state");

                    // close this connection and loop
                    try {
                        Msg.debug("AudioReceiver close socket");
                        socket.close();
                    } catch (Exception exp) {
                        // NOOP
                    }

                    continue;
                }

                mReceiverState.mActive = true;
                mReceiverState.mSender = senderAddr;
            }

            // The partial wake lock keeps the CPU running with the screen off, and the
            // high-performance Wi-Fi lock keeps the radio at full power so audio arrives without
            // added latency.
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wfi Intercom");
            wl.acquire();

            WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "");
            wifiLock.acquire();

            // Same format the sender records in: 8000 Hz, mono, 16-bit PCM. In stream mode each
            // write queues samples for playback as they arrive.
            int intSize = AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

            final AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);

            if (at == null) {
                Msg.log("AudioReceiver got null at, continue");
                mStop = true;
                wifiLock.release();
                wl.release();
                setReceiverStateInactive();
                continue;
            }

            if (at != null) {
                at.play();
            }

            // Beeps and broadcasts "beginReceive" so the user and UI know a stream has started
            // before any audio is played.
            Sound.beepBeep();

            InetAddress client = socket.getInetAddress();
            Intent intent = new Intent("beginReceive");
            intent.putExtra("addr", client.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            sendNotification(client.toString());

            final InputStream inputStream;
            try {
                inputStream = socket.getInputStream();
            } catch (Exception exp) {
                Msg.log("AudioReceiver got exception calling getInputStream");

                try {
                    Msg.debug("AudioReceiver close socket");
                    socket.close();
                } catch (Exception squelch) {
                    // NOOP
                }

                wifiLock.release();
                wl.release();
                at.release();

                mStop = true;
                sendEndMsg(senderAddr);
                setReceiverStateInactive();
                continue;
            }

            // ends the receive when no read has taken place for too long
            final Thread timeoutThread = new Thread(new Runnable() {
                public void run() {
                    Msg.debug("AudioReceiver timeout thread start");

                    while (true) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception squelch) {
                            // NOOP
                        }

                        // Stops quietly when another path has already ended the receive.
                        if (mStop) {
                            return;
                        }

                        long lastTime;
                        synchronized (AudioReceiverService.class) {
                            lastTime = mLastReadTime;
                        }
                        Msg.debug("AudioReceiver lastTime = " + lastTime + " currentTime= " + System.currentTimeMillis());
                        // Example: a read started at 50000 ms and still blocked at 60001 ms gives
                        // 10001 > 10000, so the socket is closed, which makes the blocked read in
                        // the socket thread fail. Because the stamp is taken before the read, a
                        // sender that stays silent for over ten seconds also ends the receive.
                        if (lastTime != 0) {
                            if ((System.currentTimeMillis() - lastTime) > 10000) {
                                try {
                                    Msg.debug("AudioReceiver timeout, close socket");
                                    socket.close();
                                } catch (Exception squelch) {
                                    // NOOP
                                }

                                sendEndMsg(senderAddr);
                                setReceiverStateInactive();
                                mStop = true;
                                return;
                            }
                        }
                    }
                }
            });

            // Cleared again just before the threads start, since a stale true would make the
            // timeout and volume threads exit at once.
            mStop = false;

            Thread socketThread = new Thread(new Runnable() {
                public void run() {
                    Msg.debug("AudioReceiver start timeout thread");
                    // The timeout thread is started here so the first read stamp is set right
                    // after it begins watching.
                    timeoutThread.start();

                    String addrStr = socket.getInetAddress().toString();
                    int count;
                    byte[] buf = new byte[8192];

                    // get the discovery
                    int len = 0;
                    try {
                        Msg.debug("AudioReceiver try read");
                        synchronized (AudioReceiverService.class) {
                            mLastReadTime = System.currentTimeMillis();
                        }
                        // Only the bytes of this first read are scanned for the discovery header.
                        count = inputStream.read(buf, 0, buf.length);
                    } catch (Exception exp) {
                        Msg.debug("AudioReiver got exception on read: " + exp.getMessage());

                        try {
                            Msg.debug("AudioReceiver close socket");
                            socket.close();
                        } catch (Exception squelch) {
                            // NOOP
                        }

                        at.release();
                        sendEndMsg(senderAddr);
                        setReceiverStateInactive();
                        mStop = true;

                        wifiLock.release();
                        wl.release();

                        Msg.log("AudioReceiver got exception calling read, quit");
                        return;
                    }

                    Msg.debug("AudioReceiver read returned " + count);

                    // find the first zero (end of discovery) if any
                    for (len = 0; len < count; len++) {
                        if (buf[len] == 0) {
                            break;
                        }
                    }

                    String discovery = null;
                    try {
                        // If no zero byte was found, len equals count and the whole read becomes
                        // the header string.
                        discovery = new String(buf, 0, len, "US-ASCII");
                    } catch (Exception exp) {
                        // NOOP
                    }

                    // A header the parser rejects ends the receive with an end message and
                    // releases the track and locks.
                    String[] parsed = DiscoveryHelper.parseDiscoveryString(discovery);
                    if (parsed == null) {
                        Msg.log("AudioReceiver got error parsing discovery string");
                        at.release();
                        sendEndMsg(senderAddr);
                        setReceiverStateInactive();
                        mStop = true;

                        wifiLock.release();
                        wl.release();

                        Msg.log("AudioReceiver got exception calling read, quit");
                        return;
                    }

                    String user = parsed[4];

                    // there may be bytes left over after the discovery string
                    byte[] bytesLeft = null;
                    // Example: count 60 with the zero at index 40 gives 60 - 40 - 1 = 19 audio
                    // bytes copied from index 41, skipping the terminator. With no zero, len
                    // equals count and nothing is left over.
                    if ((count - len) > 0) {
                        // we found a discovery that didn't terminate the buffer
                        bytesLeft = new byte[count - len - 1];

                        try {
                            System.arraycopy(buf, len + 1, bytesLeft, 0, bytesLeft.length);
                        } catch (Exception exp) {
                            Msg.log("AudioReceiver caught exception doing array copy: " + exp.getMessage());
                        }
                    }

                    while (true) {
                        synchronized (AudioReceiverService.class) {
                            // Refreshed before every read, so the timeout measures how long the
                            // current read has been blocked.
                            mLastReadTime = System.currentTimeMillis();
                        }

                        try {
                            Msg.debug("AudioReceiver try read");
                            count = inputStream.read(buf, 0, buf.length);
                        } catch (Exception exp) {
                            Msg.log("AudioReceiver got exception on read: " + exp.getMessage());

                            try {
                                Msg.debug("AudioReceiver close socket");
                                socket.close();
                            } catch (Exception squelch) {
                                // NOOP
                            }

                            at.release();
                            sendEndMsg(senderAddr);
                            setReceiverStateInactive();
                            mStop = true;

                            if (wifiLock != null) {
                                wifiLock.release();
                            }

                            if (wl != null) {
                                wl.release();
                            }

                            Msg.log("AudioReceiver got exception calling read, quit");
                            return;
                        }

                        Msg.debug("AudioReceiver read returned " + count);

                        // A return of -1 means the sender closed its end of the stream; the
                        // receive ends normally with an end message.
                        if (count <= 0) {
                            Msg.debug("AudioReceiver got " + count + " return from read");

                            try {
                                Msg.debug("AudioReceiver close socket");
                                socket.close();
                            } catch (Exception squelch) {
                                // NOOP
                            }

                            at.release();
                            sendEndMsg(addrStr);
                            setReceiverStateInactive();
                            mStop = true;

                            wifiLock.release();
                            wl.release();

                            Msg.debug("AudioReceiver got negative return from read, quit");
                            break;
                        }

                        mHighLevel = VolumeMeter.level(buf, count);

                        try {
                            Msg.debug("AudioReceiver try write");

                            // Audio that arrived after the header in the first read is written
                            // before the next buffer, keeping samples in order; it is written only
                            // once.
                            if (bytesLeft != null) {
                                at.write(bytesLeft, 0, bytesLeft.length);
                                bytesLeft = null;
                            }

                            at.write(buf, 0, count);
                        } catch (Exception exp) {
                            Msg.log("AudioReceiver got exception calling write");

                            try {
                                Msg.debug("AudioReceiver close socket");
                                socket.close();
                            } catch (Exception squelch) {
                                // NOOP
                            }

                            at.release();
                            sendEndMsg(addrStr);
                            setReceiverStateInactive();
                            mStop = true;

                            wifiLock.release();
                            wl.release();

                            break;
                        }

                        Msg.debug("AudioReceiver wrote " + count);
                    }
                }
            }, "AudioReceiver Thread");

            socketThread.start();

            // Create audio volume level thread
            final AudioReceiverService service = this;
            // Publishes mHighLevel as an "audioVolume" broadcast every 200 ms until mStop is set,
            // so the UI meter follows the incoming stream.
            Thread volumeThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        if (mStop) {
                            break;
                        }

                        try {
                            Thread.sleep(200);
                        } catch (Exception exp) {
                            // NOOP
                        }

                        Intent intent = new Intent("audioVolume");
                        intent.putExtra("level", mHighLevel);
                        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                    }
                }
            }, "AudioVolumeLevel Thread");

            volumeThread.start();
        }
    }

    private void sendNotification(String addr) {
        // Looks up the sender's user name by address with its leading slash removed; an empty name
        // leaves the " from ..." suffix out of the text.
        String user = DiscoveryService.getUser(addr.substring(1));

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Using the current time as request code gives each notification its own PendingIntent,
        // which reopens MainActivity as a launcher start.
        PendingIntent pIntent = PendingIntent.getActivity(
                this, (int) System.currentTimeMillis(), intent, 0);

        String userStr = "";
        if (!user.equals("")) {
            userStr = " from " + user;
        }

        Notification n = new Notification.Builder(this)
            .setContentTitle("Wi-fi Intercom")
            .setContentText("New message received" + userStr)
            .setSmallIcon(R.drawable.ic_launcher_mine)
            .setContentIntent(pIntent)
            .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new message replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, n);
    }
}
