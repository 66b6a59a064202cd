/*
 * Logging helpers: debug and log both write at info level under Tag.tag.
 */
package com.selvolin.ptt.intercom;

import android.util.Log;

public class Msg {
	
	public static void debug( String msg ) {
		Log.i(Tag.tag, msg);
	}
	
	public static void log( String msg ) {
		Log.i(Tag.tag, msg);		
	}
}
