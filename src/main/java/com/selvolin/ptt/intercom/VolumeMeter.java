/*
 * Drives a ten-bar volume meter and swaps it with the ready status text inside a given layout.
 * updateMeter scales each sample against the loudest of the last twenty and lights that many bars.
 * level computes a mean square over 16-bit samples. All state is static, so every layout shares
 * one history.
 */
package com.selvolin.ptt.intercom;

import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class VolumeMeter {
	
    /**
     * Sliding window of recent samples, holding at most 20, with the oldest at index 0.
     */
    private static ArrayList<Integer> mLastLevels = new ArrayList<Integer>();
	
	public static int nMax = 0;
	
	public static void setStatusText(LinearLayout layout, String text) {
		TextView tv = layout.findViewById(R.id.transmitStatus);
		tv.setText(text);
	}
	
	public static void showMeter(LinearLayout layout) {
		LinearLayout ll = layout.findViewById(R.id.meter_wrapper);
		ll.setVisibility(LinearLayout.VISIBLE);
		TextView tv = layout.findViewById(R.id.readyStatus);
		tv.setVisibility(LinearLayout.INVISIBLE);
	}
	
	public static void hideMeter(LinearLayout layout) {
		LinearLayout ll = layout.findViewById(R.id.meter_wrapper);
		ll.setVisibility(LinearLayout.INVISIBLE);
		TextView tv = layout.findViewById(R.id.readyStatus);
		tv.setVisibility(LinearLayout.VISIBLE);
	}

	public static void updateMeter(LinearLayout layout, int audioSample) {

		mLastLevels.add(audioSample);
		// One entry is added per call, so removing a single head entry keeps the size at 20.
		if (mLastLevels.size() > 20) {
			mLastLevels.remove(0);
		}
		
		// The max includes the sample just added, so a sample that is the loudest of the last 20
		// lights all ten bars.
		int max = getRecentMax();
		int nLevel = 0;
		if (audioSample > max) {
			nMax = audioSample;
		}
		
		// A max of 0 means every recent sample is zero or negative. Dividing by it would fail, so
		// a fixed level of 2 is shown instead.
		if (max == 0) {
			nLevel = 2;
		} else {
			long m;
			// Example: a recent max of 4000 and a sample of 1000 give 10000/4000 = 2, so bars 1
			// and 2 light. In a long, since a loud level taken ten times passes an int's range.
			m = audioSample * 10L;
			nLevel = (int) (m/max);
		}
		
		if (nLevel > 10) {
			nLevel = 10;
		}

		LinearLayout l1 = layout.findViewById(R.id.vol_1);
		LinearLayout l2 = layout.findViewById(R.id.vol_2);
		LinearLayout l3 = layout.findViewById(R.id.vol_3);
		LinearLayout l4 = layout.findViewById(R.id.vol_4);
		LinearLayout l5 = layout.findViewById(R.id.vol_5);
		LinearLayout l6 = layout.findViewById(R.id.vol_6);
		LinearLayout l7 = layout.findViewById(R.id.vol_7);
		LinearLayout l8 = layout.findViewById(R.id.vol_8);
		LinearLayout l9 = layout.findViewById(R.id.vol_9);
		LinearLayout l10 = layout.findViewById(R.id.vol_10);
		
		// When the layout has no meter bars nothing is drawn, and only the first bar is checked
		// for this.
		if (l1 == null) {
			return;
		}
		
		setBar(nLevel,10,l10);
		setBar(nLevel,9,l9);
		setBar(nLevel,8,l8);
		setBar(nLevel,7,l7);
		setBar(nLevel,6,l6);
		setBar(nLevel,5,l5);
		setBar(nLevel,4,l4);
		setBar(nLevel,3,l3);
		setBar(nLevel,2,l2);
		setBar(nLevel,1,l1);

	}
	
	/**
	 * The level the meter shows for a buffer: the mean square of its 16-bit little-endian samples.
	 */
	static int level(byte[] data, int count) {
		double sum = 0;
		// Reads bytes in pairs, so a trailing odd byte is skipped.
		for (int i = 0; i + 1 < count; i += 2) {
			// The low byte is masked against sign extension, and the high byte keeps its sign,
			// giving a signed 16-bit value.
			short sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
			sum += sample * sample;
		}
		// For example, samples 100 and -200 give (10000 + 40000) / 2 = 25000. With a count under 2
		// this is 0.0 / 0, which is NaN, and the cast turns it into 0.
		return (int) (sum / (count / 2));
	}

	private static int getRecentMax() {
		int max = 0;
		for(Integer i : mLastLevels) {
			if (i > max) {
				max = i;
			}
		}
		return max;
	}
	
	/**
	 * A bar lights once the level reaches its index, so level 0 leaves every bar dark and level 10
	 * lights all of them.
	 */
	private static void setBar(int nLevel, int index, LinearLayout l) {
		
		if (nLevel >= index) {
			l.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.signal_bar_active));
		} else {
			l.setBackground(ContextCompat.getDrawable(MainActivity.instance(), R.drawable.signal_bar_inactive));
		}	
		
	}

}
