package com.selvolin.ptt.intercom;

/**
 * Declares no members.
 */
public class HostUtils {

}
