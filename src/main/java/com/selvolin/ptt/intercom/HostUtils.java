/*
 * Empty class with no fields or methods.
 */
package com.selvolin.ptt.intercom;

public class HostUtils {

}
