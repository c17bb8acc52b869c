/*
 * Turns a list of keys into evenly spaced axis positions strictly between 0 and 1. With n keys,
 * key i sits at (i+1)/(n+1), so three keys land at 0.25, 0.5 and 0.75.
 */
package com.alvator.limn.chart;

import java.util.Arrays;

public class StringAxisValues implements IAxisValues
{

	public StringAxisValues (Object[] values, boolean sortKeys, boolean showLabels)
	{
		m_Keys = new String[values.length];
		for (int i = 0; i < values.length; ++i)
			m_Keys[i] = String.valueOf(values[i]);
		if (sortKeys)
			Arrays.sort(m_Keys);
		m_ShowLabels = showLabels;
	}

	/**
	 * The array is kept by reference, so sorting also reorders the caller's array.
	 */
	public StringAxisValues (String[] keys, boolean sortKeys, boolean showLabels)
	{
		m_Keys = keys;
		if (sortKeys)
			Arrays.sort(m_Keys);
		m_ShowLabels = showLabels;
	}

	@Override
	public int getPositionCount ()
	{
		return m_Keys.length;
	}
	
	@Override
	public Position getPosition (int index)
	{
		Position pos = new Position();
		pos.label = m_Keys[index];
		pos.location = getLocation(index);
		return pos;
	}
	
	/**
	 * Compares with equals against each key in order and returns the first match's position; an
	 * unknown label gives 0, which no key occupies.
	 */
	@Override
	public double getLocation (Object label)
	{
		for (int i = 0; i < m_Keys.length; ++i)
		{
			if (label.equals(m_Keys[i]))
				return getLocation(i);
		}
		return 0;
	}
	
	@Override
	public boolean isShowTickLabels ()
	{
		return m_ShowLabels;
	}

	@Override
	public boolean isShowAxis ()
	{
		return m_ShowAxis;
	}

	@Override
	public double getStepSize ()
	{
		// One over the key count, such as 0.25 for four keys; an empty list gives 0.5 rather than
		// infinity.
		return (m_Keys.length == 0) ? 0.5 : 1d / m_Keys.length;
	}

	private double getLocation (int i)
	{
		return (i + 1d) / (m_Keys.length + 1d);
	}

	private String[] m_Keys;
	private boolean m_ShowLabels;
	private boolean m_ShowAxis = true;
}
