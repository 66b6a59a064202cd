/*
 * Streams one Connection's queued audio Buffers to its host over TCP. If the host's MAC is this
 * device's own, the connection goes straight onto AudioSenderThread.mFinishedConnections and no
 * socket is opened. Otherwise it connects, stores the socket and streams on the Connection, marks
 * it open, then loops: it blocks on the queue and writes each Buffer until a done marker or an
 * exception. Every exit after the self check goes through endConnection, which closes the socket
 * and hands the Connection to the finished list. Failures to connect first send an "errorSend"
 * local broadcast; queue and write failures set mError instead.
 */
package com.selvolin.ptt.intercom;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class AudioSenderWorkerThread extends Thread {
    private Connection mConnection;
    private boolean mStop;

    private long mLastWriteTime;

    public AudioSenderWorkerThread(Connection connection){
        mConnection = connection;
    }

    public void run() {
            new Thread(new Runnable(){
                public void run(){
                    try { Thread.sleep(1000); } catch (Exception ignore) {}
                    long lastTime;
                    synchronized(AudioSenderWorkerThread.class){
                        lastTime = mLastWriteTime;
                    }
                    Msg.debug("AudioSenderService current= " + System.currentTimeMillis() + "lastTime = " + lastTime);
                    if ((lastTime != 0) && (lastTime - System.currentTimeMillis() < 5000)) {
                        try {
                            Msg.debug("AudioSenderService close socket on timeout");
                            mConnection.mSocket.close();
                        } catch (Exception ignore) {}
                    }
                }

            });

        String myMacAddr = MacAddr.getMacAddr();
        // A connection addressed to this device sends nothing, but it is still handed to the
        // finished list like any other.
        if (mConnection.mHost.macAddr.equals(myMacAddr)) {
            AudioSenderThread.mFinishedConnections.add(mConnection);
        } else {
            int port;
            Socket socket;
            OutputStream os;
            DataOutputStream dos;
            try {
                // Host keeps the port as a string, so a non-numeric value throws
                // NumberFormatException here and ends in the generic catch below, with the same
                // errorSend broadcast.
                port = Integer.parseInt(mConnection.mHost.port);
                socket = new Socket();
                // The 1000 ms timeout covers only reads on the socket; the connect below has its
                // own 2000 ms limit.
                socket.setSoTimeout(1000);
                socket.connect(new InetSocketAddress(mConnection.mHost.addr, port), 2000);
            } catch(SocketTimeoutException e) {
                Intent intent = new Intent("errorSend");
                intent.putExtra("addr", mConnection.mHost.addr);
                LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
                Msg.log("AudioSender got SocketTimeoutException");
                endConnection();
                return;
            } catch (Exception e) {
                Intent intent = new Intent("errorSend");
                intent.putExtra("addr", mConnection.mHost.addr);
                LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
                Msg.log("AudioSender caught exception opening socket");
                endConnection();
                return;
            }
            try {
                os = socket.getOutputStream();
                dos = new DataOutputStream(os);
                // The socket and streams are published on the shared Connection before mOpen is
                // set, so once mOpen is true these fields are filled in.
                mConnection.mSocket = socket;
                mConnection.mOs = os;
                mConnection.mDos = dos;
            } catch (Exception e) {
                Intent intent = new Intent("errorSend");
                intent.putExtra("addr", mConnection.mHost.addr);
                LocalBroadcastManager.getInstance(MainActivity.instance()).sendBroadcast(intent);
                Msg.log("AudioSender caught exception opening remote connection");
                endConnection();
                return;
            }
            mConnection.mOpen = true;
            while (!mStop) {
                Buffer msg;
                try {
                    Msg.debug("AudioSenderWorkerThread try take()");
                    // take() blocks with no timeout; an interrupt of this thread throws
                    // InterruptedException, which the catch below treats as an error.
                    msg = mConnection.mQueue.take();
                    Msg.debug("AudioSenderWorkerThread got buffer from take()");
                    // A done Buffer is only a stop marker: its data is never written.
                    if (msg.done) {
                        endConnection();
                        return;
                    }
                }
                catch (Exception e) {
                    mConnection.mError = true;
                    endConnection();
                    return;
                }
                try {
                    Msg.debug("AudioSender try write");
                    synchronized (AudioSenderWorkerThread.class) {
                        // Stamped just before the write, under the same class-wide lock that the
                        // read of this field takes.
                        mLastWriteTime = System.currentTimeMillis();
                    }
                    // Writes the first count bytes of the 8192-byte array; a count of 640 sends
                    // data[0..639], and a count above 8192 throws and ends the connection with
                    // mError set.
                    mConnection.mOs.write(msg.data, 0, msg.count);
                    Msg.debug("AudioSenderWorkerThread return from write");
                } catch (Exception exp) {
                    mConnection.mError = true;
                    Msg.log("AudioSender got exception on write: " + exp.getMessage());
                    endConnection();
                    return;
                }
                // Updated only after a write succeeds, so a failed write leaves the previous time
                // in place.
                mConnection.mLastActiveTime = System.currentTimeMillis();
                Msg.debug("AudioSender wrote " + msg.count);
            }
        }
    }

    /**
     * The close is inside a catch-all, so a failure to close (or a socket that was never set)
     * still lets the Connection reach the finished list.
     */
    private void endConnection() {
        try {
            mConnection.mSocket.close();
        } catch (Exception ignore) {}
        Msg.debug("AudioSenderWorkerThread got done message, return");
        AudioSenderThread.mFinishedConnections.add(mConnection);
    }
}
