/*
 * Serializable record of one discovered peer: string address, MAC, user and port fields, last ping
 * time, and display flags.
 */
package com.selvolin.ptt.intercom;

import java.io.Serializable;

public class Host implements Serializable { 
	public String addr;
	public String macAddr;
	public String user;
	public String version;
	public String name;
	public String port;
	public String pingPort;
	public long lastPingTime;
	public boolean thisHost = false;
	public boolean greyedOut = false;

}
