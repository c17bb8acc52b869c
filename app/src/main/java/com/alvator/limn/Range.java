package com.alvator.limn;

/**
 * An integer range, min to max inclusive.
 */
public class Range
{
	public Range(int aMin, int aMax)
	{
		min = aMin;
		max = aMax;
	}

	public int min;
	public int max;
}
