/*
 * Turns a data minimum and maximum into a rounded axis and labelled tick positions. The
 * constructor runs calculateRange, which sets the magnitude, start, stop and span fields that
 * calculateContinuousPositions and getPercent read later. Ticks step by a power of ten, halved
 * when that gives fewer than four steps.
 */
package com.alvator.map.util;

import com.alvator.util.format.FormatUtil;
import com.alvator.util.format.IFormat;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Range
{
	/**
	 * Label is the formatted value; location, as newPosition fills it, is the fraction 0 to 1
	 * along the axis, not the value itself.
	 */
	public static class Position
	{
		public Position() {}

		public Position(String label, double location)
		{
			this.label = label;
			this.location = location;
		}

		public String toString()
		{
			return location + " = " + label;
		}

		public String label;
		public double location;
	}

	public Range(double min, double max, boolean startAtZero)
	{
		m_Minimum = min;
		m_Maximum = max;
		m_StartAtZero = startAtZero;
		calculateRange();
	}

	/**
	 * Example with min 1, max 25 and start at zero: magnitude 1 gives an axis of 0 to 30, and
	 * 30/10 is under 4, so the step is 5 and the ticks are 0, 5, 10 and so on to 30, at fractions
	 * 0, 1/6 and so on to 1.
	 */
	public List<Position> calculateContinuousPositions(IFormat format)
	{
		Format catFormat = FormatUtil.isNone(format) ?
			new NoneFormat(): FormatUtil.buildFormatter(format,
				Locale.getDefault());

		double inc = 1;
		int magnitude = m_Magnitude;
		if(m_Magnitude > 0)
		{
			for(int i = 0; i<m_Magnitude; i++)
				inc *= 10;
		}
		else
		{
			for(int i = 0; i>m_Magnitude; i--)
				inc /= 10;
		}

		// Halve the increment if there are too few categories
		if((m_StopValue-m_StartValue) / inc < 4)
		{
			inc /= 2;
			// Only the local magnitude changes, so each further call starts from the same step.
			magnitude--;
		}

		List<Position> positions = new ArrayList<Position>();

		positions.add(
			newPosition(catFormat, m_StartValue, 0));

		double rounded;
		double newStart;
		// Stopping one step short of the stop value keeps it from being added twice, and roundDown
		// removes drift from the repeated addition.
		for(newStart = m_StartValue; newStart < m_StopValue-inc; newStart += inc)
		{
			rounded = roundDown(newStart+inc, magnitude);
			positions.add(
				newPosition(
					catFormat, rounded,
					(rounded-m_StartValue) / (m_StopValue-m_StartValue)));
		}
		positions.add(
			newPosition(catFormat, m_StopValue, 1));

		return positions;
	}

	public double getStartValue()
	{
		return m_StartValue;
	}

	public double getStopValue()
	{
		return m_StopValue;
	}

	/**
	 * With a zero span, such as min and max both 0, this gives NaN or an infinity.
	 */
	public double getPercent(double val)
	{
		return (val-m_StartValue)/m_Range;
	}

	/**
	 * Any throwable from the format becomes the label Error, so one bad value does not abort the
	 * list.
	 */
	private static Position newPosition(
		Format format, double location, double percent)
	{
		String text;
		try
		{
			text = format.format(Double.valueOf(location));
		}
		catch(Throwable t)
		{
			text = "Error";
		}
		return new Position(text, percent);
	}

	/**
	 * rounds the limits to the largest power of 10 of minimum and maximum
	 */
	private void calculateRange()
	{
		// For min 3 and max 47 the magnitudes are 0 and 1, so 1 is used: the stop rounds up to 50,
		// and the start is 0 either way.
		m_Magnitude = Math.max(calcMagnitude(m_Minimum), calcMagnitude(m_Maximum));

		if(m_Minimum > 0.0 && m_StartAtZero)
			m_StartValue = 0.0;
		else
			m_StartValue = -roundUp(-m_Minimum, m_Magnitude);

		m_StopValue = roundUp(m_Maximum, m_Magnitude);
		m_Range = (m_StopValue-m_StartValue);
	}

	/**
	 * Counts powers of ten by repeated scaling: 0.05 gives -2, 47 gives 1, and exactly 10 gives 0
	 * because the loop needs a value above 10.
	 */
	private int calcMagnitude(double val)
	{
		if(val == 0)
			return 0;

		int magnitude = 0;
		val = Math.abs(val);
		if(val < 1)
		{
			while(val < 1)
			{
				val *= 10;
				magnitude--;
			}
		}
		else
		{
			while(val > 10)
			{
				val /= 10;
				magnitude++;
			}
		}
		return magnitude;
	}

	/**
	 * Math.round makes this the nearest multiple of ten to the magnitude: at magnitude 1, 14.7
	 * gives 10 and 15 gives 20.
	 */
	private double roundDown(double val, int magnitude)
	{
		double d = val;
		if(magnitude < 0)
		{
			for(int i = 0; i>magnitude; i--)
			{
				d *= 10;
			}
			val = Math.round(d);
			for(int i = 0; i>magnitude; i--)
			{
				val /= 10;
			}
			return val;
		}
		else
		{
			for(int i = 0; i<magnitude; i++)
			{
				d /= 10;
			}
			val = Math.round(d);
			for(int i = 0; i<magnitude; i++)
			{
				val *= 10;
			}
			return val;
		}
	}

	private double roundUp(double val, int magnitude)
	{
		double d = val;
		if(magnitude < 0)
		{
			for(int i = 0; i>magnitude; i--)
			{
				d *= 10;
			}
			val = Math.ceil(d);
			for(int i = 0; i>magnitude; i--)
			{
				val /= 10;
			}
			return val;
		}
		else
		{
			for(int i = 0; i<magnitude; i++)
			{
				d /= 10;
			}
			val = Math.ceil(d);
			for(int i = 0; i<magnitude; i++)
			{
				val *= 10;
			}
			return val;
		}
	}

	private final double m_Minimum;
	private final double m_Maximum;
	private final boolean m_StartAtZero;
	private int m_Magnitude;
	private double m_StartValue;
	private double m_StopValue;
	private double m_Range;
}
