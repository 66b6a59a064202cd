/*
 * IntentService that takes two commands from the intent's data string. "startSender" builds and
 * starts an AudioSenderThread from the "hosts" list and "isMulti" flag, and "stopSender" asks the
 * most recently created sender thread to stop. The sending itself runs on that thread, not on the
 * service's own worker.
 */
package com.selvolin.ptt.intercom;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

public class AudioSenderService extends IntentService {
    private AudioSenderThread mThread;

    public AudioSenderService() {
        super("AudioSenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This describes what operation to perform
        String intentStr = intent.getDataString();
        if (intentStr.equals("startSender")) {
            ArrayList<Host> hosts = (ArrayList<Host>) intent.getSerializableExtra("hosts");

            boolean isMulti = intent.getBooleanExtra("isMulti", false);

            startBroadcast(hosts, isMulti);
        } else if (intentStr.equals("stopSender")) {
            stopBroadcast();
        }
    }

    private void startBroadcast(ArrayList<Host> hosts, boolean isMulti) {
        mThread = new AudioSenderThread(hosts, isMulti, this);
        mThread.start();
    }

    private void stopBroadcast() {
        // Stopping only sets the volatile mStop flag on AudioSenderThread.mInstance; the sender
        // sees it after its current mic read and shuts its connections down itself.
        try {
            AudioSenderThread thread = AudioSenderThread.mInstance;
            if (thread != null) {
                thread.mStop = true;
            }
        } catch (Exception e) {
            // NOOP
        }
    }
}
