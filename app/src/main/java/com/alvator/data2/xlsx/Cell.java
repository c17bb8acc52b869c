package com.alvator.data2.xlsx;

import java.util.Date;

/**
 * A cell of a read workbook. getType gives STRING, DATE, TIME, TIMESTAMP, NUMBER or BOOLEAN;
 * getValueString the text the cell shows.
 */
public abstract class Cell
{
	public static final int STRING = 1;
	public static final int DATE = 2;
	public static final int TIME = 3;
	public static final int TIMESTAMP = 4;
	public static final int NUMBER = 5;
	public static final int BOOLEAN = 6;

	private final String m_Text;

	protected Cell(String text)
	{
		m_Text = text;
	}

	public abstract int getType();

	public String getValueString()
	{
		return m_Text;
	}

	public static class StringCell extends Cell
	{
		public StringCell(String text)
		{
			super(text);
		}

		public int getType()
		{
			return STRING;
		}
	}

	public static class NumberCell extends Cell
	{
		private final Double m_Value;

		public NumberCell(String text, double value)
		{
			super(text);
			m_Value = value;
		}

		public int getType()
		{
			return NUMBER;
		}

		public Double getValue()
		{
			return m_Value;
		}
	}

	public static class BooleanCell extends Cell
	{
		private final Boolean m_Value;

		public BooleanCell(String text, boolean value)
		{
			super(text);
			m_Value = value;
		}

		public int getType()
		{
			return BOOLEAN;
		}

		public Boolean getValue()
		{
			return m_Value;
		}
	}

	/**
	 * A date-formatted cell; the kinds differ only in their type code.
	 */
	public abstract static class DateBasedCell extends Cell
	{
		private final Date m_Value;

		protected DateBasedCell(String text, Date value)
		{
			super(text);
			m_Value = value;
		}

		public Date getValue()
		{
			return m_Value;
		}
	}

	/**
	 * A whole day.
	 */
	public static class DateCell extends DateBasedCell
	{
		public DateCell(String text, Date value)
		{
			super(text, value);
		}

		public int getType()
		{
			return DATE;
		}
	}

	/**
	 * A time of day with no date part.
	 */
	public static class TimeCell extends DateBasedCell
	{
		public TimeCell(String text, Date value)
		{
			super(text, value);
		}

		public int getType()
		{
			return TIME;
		}
	}

	/**
	 * A date with a time of day.
	 */
	public static class TimestampCell extends DateBasedCell
	{
		public TimestampCell(String text, Date value)
		{
			super(text, value);
		}

		public int getType()
		{
			return TIMESTAMP;
		}
	}
}
