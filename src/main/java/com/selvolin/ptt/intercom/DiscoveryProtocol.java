package com.selvolin.ptt.intercom;

public class DiscoveryProtocol {
    // The multicast group DiscoveryService joins. Not final, so a host without the network can
    // point it at itself.
    static String addr = "228.227.226.225";
    static final String magic = "rvc10";
    static final String version = "1";
    static final int port = 8888;
    static final int serverPort = 9999;
}
