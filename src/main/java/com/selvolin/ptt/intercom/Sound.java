/*
 * Plays short alert tones at full volume on the alarm stream through one shared ToneGenerator,
 * which is created on first use. Any exception, including a failure to create the generator, is
 * caught and ignored.
 */
package com.selvolin.ptt.intercom;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class Sound {
	
	/**
	 * Shared by both methods and null until the first beep. If construction throws, it stays null,
	 * so the next call tries again.
	 */
	private static ToneGenerator mToneG = null;
	
	public static void beep() {
		try {
			if (mToneG == null) {
				mToneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			} 
			mToneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
		} catch (Exception e) {
		}
	}
	
	public static void beepBeep() {
		try {
			if (mToneG == null) {
				mToneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
			} 
			mToneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
			// a new tone cuts the playing one short: wait for the first beep to end
			Thread.sleep(200);
			mToneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
		} catch (Exception e) {
		}
	}

}
