/*
 * Draws a five-bar signal meter from an integer amplitude. Bar n is lit when the amplitude is n or
 * more, so 3 lights bars 1 to 3 and dims bars 4 and 5. A value of 0 or less dims all bars, and 5
 * or more lights them all. Bar n is made of n segments that all get the same drawable. Each bar
 * call loads a fresh drawable through MainActivity.instance().
 */
package com.selvolin.ptt.intercom;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public class SignalMeter
{
	public static void updateMeter(LinearLayout linearLayout, int amplitude)
	{
		LinearLayout bar1 = linearLayout.findViewById(R.id.bar1);
		LinearLayout bar2 = linearLayout.findViewById(R.id.bar2);
		LinearLayout bar3 = linearLayout.findViewById(R.id.bar3);
		LinearLayout bar4 = linearLayout.findViewById(R.id.bar4);
		LinearLayout bar5 = linearLayout.findViewById(R.id.bar5);
		
		setBar(amplitude, 1, bar1);
		setBar(amplitude, 2, bar2);
		setBar(amplitude, 3, bar3);
		setBar(amplitude, 4, bar4);
		setBar(amplitude, 5, bar5);
	}

	/**
	 * min is the bar's index and also the lowest amplitude that lights it.
	 */
	private static void setBar(int amplitude, int min, LinearLayout l)
	{
		if (amplitude >= min)
		{
			setBarActive(min, l, ContextCompat.getDrawable(MainActivity.instance(), R.drawable.signal_bar_active));
		}
		else
		{
			setBarActive(min, l, ContextCompat.getDrawable(MainActivity.instance(), R.drawable.signal_bar_inactive));
		}
	}

	@SuppressWarnings("unused")
	private static void setHeight(LinearLayout l, int height, int amplitude)
	{
		// Multiplying before dividing keeps integer precision: height 100 with amplitude 3 gives
		// 300 / 5 = 60.
		int newHeight = height * amplitude / 5;
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, newHeight);
		l.setLayoutParams(layoutParams);
	}

	/**
	 * Segments are looked up inside the given bar, so each bar's segment ids must be its own
	 * descendants. An index outside 1 to 5 changes nothing.
	 */
	private static void setBarActive(int min, LinearLayout l, Drawable d)
	{
		switch (min)
		{
			case 1:
			{
				LinearLayout bar1_1 = l.findViewById(R.id.bar1_1);
				bar1_1.setBackground(d);
				break;
			}
			case 2:
			{
				LinearLayout bar2_1 = l.findViewById(R.id.bar2_1);
				bar2_1.setBackground(d);
				LinearLayout bar2_2 = l.findViewById(R.id.bar2_2);
				bar2_2.setBackground(d);
				break;
			}
			case 3:
			{
				LinearLayout bar3_1 = l.findViewById(R.id.bar3_1);
				bar3_1.setBackground(d);
				LinearLayout bar3_2 = l.findViewById(R.id.bar3_2);
				bar3_2.setBackground(d);
				LinearLayout bar3_3 = l.findViewById(R.id.bar3_3);
				bar3_3.setBackground(d);
				break;
			}
			case 4:
			{
				LinearLayout bar4_1 = l.findViewById(R.id.bar4_1);
				bar4_1.setBackground(d);
				LinearLayout bar4_2 = l.findViewById(R.id.bar4_2);
				bar4_2.setBackground(d);
				LinearLayout bar4_3 = l.findViewById(R.id.bar4_3);
				bar4_3.setBackground(d);
				LinearLayout bar4_4 = l.findViewById(R.id.bar4_4);
				bar4_4.setBackground(d);
				break;
			}
			case 5:
			{
				LinearLayout bar5_1 = l.findViewById(R.id.bar5_1);
				bar5_1.setBackground(d);
				LinearLayout bar5_2 = l.findViewById(R.id.bar5_2);
				bar5_2.setBackground(d);
				LinearLayout bar5_3 = l.findViewById(R.id.bar5_3);
				bar5_3.setBackground(d);
				LinearLayout bar5_4 = l.findViewById(R.id.bar5_4);
				bar5_4.setBackground(d);
				LinearLayout bar5_5 = l.findViewById(R.id.bar5_5);
				bar5_5.setBackground(d);
				break;
			}
		}		
	}	
}
