package com.selvolin.ptt.intercom;

// Tag used for logging

public class Tag {

	/**
	 * Public and non-final, so any class can reassign it.
	 */
	public static String tag = "PTT";

}
