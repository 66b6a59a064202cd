/*
 * Holds the sending state for one host. AudioSenderWorkerThread fills in the socket and streams,
 * sets mOpen and mError, and drains mQueue.
 */
package com.selvolin.ptt.intercom;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Connection {
    public Host mHost;
    /**
     * Stays 0 until the first successful write.
     */
    public long mLastActiveTime = 0;
    public Socket mSocket;
    public OutputStream mOs;
    public DataOutputStream mDos;
    public BlockingQueue<Buffer> mQueue = new LinkedBlockingQueue<Buffer>();
    public Thread mThread;
    public boolean mOpen = false;
    public boolean mError = false;
}
