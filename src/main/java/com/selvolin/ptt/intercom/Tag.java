package com.selvolin.ptt.intercom;

// Tag used for logging

public class Tag {

	public static String tag = "PTT";

}
