package com.alvator.limn;

/**
 * A range of doubles, min to max.
 */
public class RangeD
{
	public RangeD(double aMin, double aMax)
	{
		min = aMin;
		max = aMax;
	}

	public boolean overlaps(RangeD other)
	{
		return min < other.max && other.min < max;
	}

	public String toString()
	{
		return "[" + min + "," + max + "]";
	}

	public double min;
	public double max;
}
