/*
 * Captures microphone audio at 8000 Hz mono 16-bit PCM and fans each buffer out, through
 * per-Connection queues, to one AudioSenderWorkerThread per remote host. run opens the recorder
 * with noise suppression and echo cancellation where available, starts workers for every host
 * except this device (matched by MAC address), waits a second, and gives up unless at least one
 * connection is open. It then queues a zero-terminated discovery header followed by mic buffers.
 * Meanwhile a timeout thread drops connections idle over ten seconds, and finished connections
 * arrive through the shared mFinishedConnections queue. Sending ends on mStop, on an empty
 * connection list or on a mic error, after which endSender or errorSender informs connections and
 * UI.
 */
package com.selvolin.ptt.intercom;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioSenderThread extends Thread {
    private AudioRecord mAudioRecord;
    /**
     * Volatile because it is set from the service thread and by this class's own threads, and
     * polled by the volume thread, the timeout thread and the capture loop.
     */
    public volatile boolean mStop = false;
    private boolean mIsMulti = false;
    public boolean mIsConnected = false;
    /**
     * Written by the capture loop and read every 200 ms by the volume thread for the UI meter.
     */
    public int mHighLevel = 0;

    /**
     * Removals by the timeout thread and by the capture loop happen while holding this list's
     * lock, as does queuing each buffer.
     */
    private ArrayList<Connection> mConnections = new ArrayList<Connection>();
    private ArrayList<Host> mHosts;

    /**
     * Most recently constructed sender, the one stopBroadcast signals.
     */
    public static AudioSenderThread mInstance;

    public static ArrayList<AudioSenderThread> mActiveThreads =
        new ArrayList<AudioSenderThread>();

    /**
     * Holds connections whose sending has finished; the capture loop removes them from
     * mConnections, and endSender takes one per remaining connection while waiting.
     */
    public static BlockingQueue<Connection> mFinishedConnections =
        new LinkedBlockingQueue<Connection>();

    private Context mContext;

    public AudioSenderThread(ArrayList<Host> hosts, boolean isMulti, Context context) {
        mHosts = hosts;
        mInstance = this;
        mIsMulti = isMulti;
        mContext = context;

        // Cleared so finished connections left from an earlier session are not counted by this
        // one.
        mFinishedConnections.clear();
    }

    public void run() {
        // A null host list ends the thread at once without any UI broadcast.
        if (mHosts == null) return;

        // Create audio volume level thread
        Thread volumeThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (mStop) break;
                    try {
                        Thread.sleep(200);
                    } catch (Exception exp) {
                        // NOOP
                    }

                    Intent intent = new Intent("audioVolume");
                    intent.putExtra("level", mHighLevel);
                    LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
                }
            }
        }, "AudioVolumeLevel Thread");

        volumeThread.start();

        try {
            // Create AudioRecord object
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 8192);

            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor ns = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                if (ns != null) {
                    ns.setEnabled(true);
                }
            }

            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler aec = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                if (aec != null) {
                    aec.setEnabled(true);
                }
            }

            // Start capturing audio directly from mic
            mAudioRecord.startRecording();
        } catch (Exception exp) {
            // The recorder may be only half set up here, so stop and release get their own try
            // before the UI is sent "senderError".
            try {
                mAudioRecord.stop();
                mAudioRecord.release();
            } catch (Exception squelch) {
                Msg.log("AudioSender got exception opening mic");
            }
            mAudioRecord = null;

            // Inform UI thread that audio record failed
            Intent intent = new Intent("senderError");
            intent.putExtra("error", exp.getMessage());
            LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);

            mStop = true;
            return;
        }

        // start all the child threads
        for (Host host: mHosts) {
            // Hosts whose MAC address matches this device are skipped so it never sends to itself.
            String myMacAddr = MacAddr.getMacAddr();
            // skip ourselves
            if (!host.macAddr.equals(myMacAddr)) {
                Connection connection = new Connection();
                connection.mHost = host;

                mConnections.add(connection);

                connection.mThread = new AudioSenderWorkerThread(connection);
                connection.mThread.start();
            }
        }

        // give some time for the connections to open
        try {
            // A fixed one-second wait; connections not open by now still stay in mConnections and
            // are queued buffers.
            Thread.sleep(1000);
        } catch (Exception exp) {
            // NOOP
        }

        int numConnections = 0;
        for (Connection connection: mConnections) {
            synchronized (connection) {
                if (connection.mOpen) {
                    numConnections++;
                }
            }
        }

        // With no open connection the recorder is released and errorSender reports failure for
        // every host.
        if (numConnections == 0) {
            Msg.log("AudioSender no connections open for send, quitting");
            mStop = true;
            mAudioRecord.stop();
            mAudioRecord.release();
            errorSender();
            return;
        }

        // send intent to UI to update connections
        if (mIsMulti) {
            Intent intent = new Intent("beginSendAll");
            LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
        } else {
            for (Connection connection: mConnections) {
                Intent intent = new Intent("beginSend");
                intent.putExtra("addr", connection.mHost.addr.toString());
                LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
            }
        }

        Sound.beepBeep();

        // send the discovery string as the first buffer
        String header = DiscoveryService.getDiscoveryStr(true);

        byte[] b = null;
        try {
            b = header.getBytes("US-ASCII");
        } catch (Exception squelch) {
            // NOOP
        }

        // trying to fit discovery string inside one buffer
        Buffer buf = new Buffer();
        // The header is copied into one buffer followed by a zero byte, which is where the
        // receiver splits header from audio. Example: a 30-byte header gives count 31.
        System.arraycopy(b, 0, buf.data, 0, b.length);
        buf.data[b.length] = 0;
        // the terminating zero gets counted too
        buf.count = b.length + 1;

        Msg.log("AudioSenderThread pass buffer to children");

        for (Connection connection: mConnections) {
            // The same Buffer object is queued to every connection, so it must not change after
            // queuing; the capture loop allocates a fresh Buffer for each read for that reason.
            connection.mQueue.add(buf);
        }

        // start the thread to watch for dropped connection
        Thread timeoutThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (mStop) break;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception squelch) {
                        // NOOP
                    }

                    long currentTime = System.currentTimeMillis();

                    synchronized (mConnections) {
                        Iterator<Connection> iterator = mConnections.iterator();
                        while (iterator.hasNext()) {
                            Connection connection = iterator.next();
                            Msg.debug("AudioSenderThread mLastActiveTime = " + connection.mLastActiveTime);
                            // A zero mLastActiveTime means the connection has not been active yet
                            // and is not timed out; over ten seconds idle closes its socket and
                            // removes it so no more buffers are queued to it.
                            if (connection.mLastActiveTime != 0) {
                                if ((currentTime - connection.mLastActiveTime) > 10000) {
                                    Msg.debug("AudioSenderThread connection timeout");
                                    try {
                                        Msg.debug("AudioSenderThread close socket");
                                        connection.mSocket.close();
                                    } catch (Exception squelch) {
                                        // NOOP
                                    }

                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        });

        timeoutThread.start();

        while (true) {
            buf = new Buffer();
            Msg.debug("AudioSender try read");
            // Blocks until mic data fills up to buf.data.length bytes; a zero or negative result
            // stops the recorder and reports an error to the UI.
            buf.count = mAudioRecord.read(buf.data, 0, buf.data.length);
            Msg.debug("AudioSender read returned " + buf.count);
            
            if (buf.count <= 0) {
                Msg.log("AudioSender problem reading from mic");
                mStop = true;
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
                errorSender();

                return;
            }

            mHighLevel = VolumeMeter.level(buf.data, buf.count);

            Msg.log("AudioSenderThread pass buffer to children");
            // the timeout thread removes timed-out connections under this lock
            synchronized (mConnections) {
                for (Connection connection: mConnections) {
                    connection.mQueue.add(buf);
                }
            }

            // take does not block here because the queue was just seen non-empty and only this
            // thread is taking from it at this point.
            while (!mFinishedConnections.isEmpty()) {
                Connection connection = null;
                try {
                    connection = mFinishedConnections.take();
                } catch (Exception exp) {
                    // NOOP
                }

                synchronized (mConnections) {
                    mConnections.remove(connection);
                }
            }

            // Once every connection has finished or timed out there is nobody left to send to, so
            // the loop ends the same way as a stop.
            if (mConnections.size() == 0) {
                // no more connections to send to
                break;
            }

            if (mStop) {
                break;
            }
        }

        mStop = true;

        mAudioRecord.stop();

        mAudioRecord.release();

        endSender();

        Msg.debug("AudioRecord saw mStop set, quitting");
    }

    /**
     * Queues a done Buffer to each connection, then waits for one finished connection per list
     * entry and closes its socket; the list size is re-read on each pass.
     */
    public void endSender() {
        // send 'done' to child threads
        Msg.debug("Send done to all child threads, count = " + mConnections.size());
        synchronized (mConnections) {
            for (Connection connection: mConnections) {
                Buffer buf = new Buffer();
                buf.done = true;
                connection.mQueue.add(buf);
            }
        }

        Msg.debug("AudioSenderThread waiting for children to finish");
        for (int i = 0; i < mConnections.size(); i++) {
            try {
                Connection connection = mFinishedConnections.take();
                Msg.debug("AudioSenderThread got finished child");
                // this should end the infinite listen done by the client
                connection.mSocket.close();
            } catch (Exception exp) {
                // NOOP
            }
        }

        Sound.beep();

        mStop = true;

        // Multi mode gets one "endSendAll" broadcast; otherwise each remaining connection gets its
        // own "endSend" with its address.
        if (mIsMulti) {
            Intent intent = new Intent("endSendAll");
            LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
        } else {
            synchronized (mConnections) {
                for (Connection connection: mConnections) {
                    if (!mIsMulti) {
                        // send intent to UI to update when done
                        Intent intent = new Intent("endSend");
                        intent.putExtra("addr", connection.mHost.addr.toString());
                        LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Beeps, broadcasts "errorSendAll" in multi mode, sends "errorSend" with address and MAC for
     * every connection in either mode, and closes each socket.
     */
    public void errorSender() {
        Sound.beep();

        // send intent for ui to end
        if (mIsMulti) {
            Intent intent = new Intent("errorSendAll");
            LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
        }

        synchronized (mConnections) {
            for (Connection connection: mConnections) {
                // send intent to UI to update connections
                Intent intent = new Intent("errorSend");
                intent.putExtra("addr", connection.mHost.addr.toString());
                intent.putExtra("macAddr", connection.mHost.macAddr);
                LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);

                try {
                    // this should end the infinite listen done by the client
                    connection.mSocket.close();
                } catch (Exception squelch) {
                    // NOOP
                }
            }
        }
    }
}
