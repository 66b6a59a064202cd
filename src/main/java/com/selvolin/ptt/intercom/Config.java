package com.selvolin.ptt.intercom;

public class Config {
    static final int connectionTimeout = 10; // How long a connection can be inactive before needing to be cleared

    static final int cleanerInterval = 300; // Interval in seconds to go through and remove old host entries
    static final int longPingInterval = 15;
    static final int syncWait = 60; // Wait this long  before synchronizing with a newly seen host
    public static int port = 9990;
    public static int pingPort = 9991;

    static final int shortPingInterval = 1; // 1 second pings
    static final int shortRetries = 5; // send 5 short pings 1 second apart

    // Remove remote servers older than this from list
    static final int syncHostTimeout = 180;
}
