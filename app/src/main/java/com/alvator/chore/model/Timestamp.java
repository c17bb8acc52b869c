/*
 * Holds a date and time as six separate integer fields. The month is zero-based, as in
 * java.util.Calendar, so January is 0. Constructors read the fields from a Date, a Calendar or a
 * Joda DateTime, and getDate and getDateTime turn them back into those types. The Joda paths
 * therefore shift the month by one in each direction. copyAttrs writes the six fields as element
 * attributes, while shallowCopy and deepCopy copy only those six fields, leaving the tag name and
 * loaded flag at their defaults.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Timestamp implements IBean {
	/**
	 * One logger shared by every instance, used only through the static helpers below.
	 */
	private static ElxLoggerJ m_Log = ElxLoggerJ
			.getLogger(Timestamp.class);
	/**
	 * Stays null until setTagName is called; no constructor sets it.
	 */
	private String 				m_TagName;
	/**
	 * Set by loaded(); nothing in this class resets or reads it.
	 */
	protected boolean			m_IsLoaded;
	protected int				m_Year;
	protected int				m_Month;
	protected int				m_Day;
	protected int				m_Hour;
	protected int				m_Minute;
	protected int				m_Second;
	
	// Logging Helper Methods
	protected static void logError(String err) { m_Log.error(err); }
	protected static void logError(String err, Throwable t) {
		m_Log.error(err, t);
	}
	protected static void logInfo(String err) {
		m_Log.info(err);
	}
	// Logging Helper Methods
	
	public static boolean isHidden(String attrName)
	{
		// No attribute of a Timestamp is hidden; every name gives false.
		return false;
	}
	
	public Timestamp() {
	}
	
	public String getTagName() { return m_TagName; }
	public void setTagName(String tagName) {
		m_TagName = tagName;
	}
	
	public void loaded() {
		m_IsLoaded = true;
	}
	
	public void dispose() {
	}
	
	/**
	 * Values are written as decimal strings with the month still zero-based, so March is written
	 * as month="2".
	 */
	public void copyAttrs(Element elem) {
		elem.setAttribute("year", Integer.toString(m_Year));
		elem.setAttribute("month", Integer.toString(m_Month));
		elem.setAttribute("day", Integer.toString(m_Day));
		elem.setAttribute("hour", Integer.toString(m_Hour));
		elem.setAttribute("minute", Integer.toString(m_Minute));
		elem.setAttribute("second", Integer.toString(m_Second));
	}
	
	public Object shallowCopy() throws InstantiationException, 
		IllegalAccessException
	{
		// Instantiates the runtime class through its no-argument constructor, so a subclass needs
		// an accessible one or the declared exceptions are thrown.
		Timestamp copy = (Timestamp)getClass().newInstance();
		copy.m_Year = m_Year;
		copy.m_Month = m_Month;
		copy.m_Day = m_Day;
		copy.m_Hour = m_Hour;
		copy.m_Minute = m_Minute;
		copy.m_Second = m_Second;
		
		return copy;
	}
	
	/**
	 * Hour, minute and second stay 0, so the time is midnight.
	 */
	public Timestamp(int year, int month, int day) {
		m_Year = year;
		m_Month = month;
		m_Day = day;
	}

	public Timestamp(int year, int month, int day, int hour, int minute, int second) {
		m_Year = year;
		m_Month = month;
		m_Day = day;
		m_Hour = hour;
		m_Minute = minute;
		m_Second = second;
	}

	public Timestamp(java.util.Date date) {
		// Calendar.getInstance uses the default time zone, so the fields are the wall-clock
		// reading of the date in that zone.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(date);
		m_Year = cal.get(java.util.Calendar.YEAR);
		m_Month = cal.get(java.util.Calendar.MONTH);
		m_Day = cal.get(java.util.Calendar.DAY_OF_MONTH);
		m_Hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
		m_Minute = cal.get(java.util.Calendar.MINUTE);
		m_Second = cal.get(java.util.Calendar.SECOND);		
	}
	
	public Timestamp(java.util.Calendar cal) {
		m_Year = cal.get(java.util.Calendar.YEAR);
		m_Month = cal.get(java.util.Calendar.MONTH);
		m_Day = cal.get(java.util.Calendar.DAY_OF_MONTH);
		m_Hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
		m_Minute = cal.get(java.util.Calendar.MINUTE);
		m_Second = cal.get(java.util.Calendar.SECOND);
	}

	/**
	 * Joda months run 1 to 12, so subtracting 1 keeps the zero-based rule: June comes in as 6 and
	 * is stored as 5. The fields are read in the DateTime's own zone.
	 */
	public Timestamp(DateTime dt) {
		m_Year = dt.getYear();
		m_Month = dt.getMonthOfYear()-1;
		m_Day = dt.getDayOfMonth();
		m_Hour = dt.getHourOfDay();
		m_Minute = dt.getMinuteOfHour();
		m_Second = dt.getSecondOfMinute();		
	}
	
	public java.util.Calendar getDate() {
		// Starts from a Calendar in the default zone and overwrites the six fields; the month
		// passes through unchanged because both sides are zero-based.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(java.util.Calendar.YEAR, m_Year);
		cal.set(java.util.Calendar.MONTH, m_Month);
		cal.set(java.util.Calendar.DAY_OF_MONTH, m_Day);
		cal.set(java.util.Calendar.HOUR_OF_DAY, m_Hour);
		cal.set(java.util.Calendar.MINUTE, m_Minute);
		cal.set(java.util.Calendar.SECOND, m_Second);
		
		return(cal);
	}

	public DateTime getDateTime(DateTimeZone DTZ){
		// Adds 1 back for Joda, so a stored month of 11 becomes December. Values out of range,
		// such as a stored month of 12 becoming 13, make the Joda constructor throw.
		return(new DateTime(m_Year,m_Month+1,m_Day,m_Hour,m_Minute,m_Second,DTZ));
	}
	
	public int getYear() { return m_Year; }
	/**
	 * Setters store raw values without range checks; callers must pass the month zero-based.
	 */
	public void setYear(int i) {
		m_Year = i;
	}
	
	public int getMonth() { return m_Month; }
	public void setMonth(int i) {
		m_Month = i;
	}
	
	public int getDay() { return m_Day; }
	public void setDay(int i) {
		m_Day = i;
	}
	
	public int getHour() { return m_Hour; }
	public void setHour(int i) {
		m_Hour = i;
	}
	
	public int getMinute() { return m_Minute; }
	public void setMinute(int i) {
		m_Minute = i;
	}
	
	public int getSecond() { return m_Second; }
	public void setSecond(int i) {
		m_Second = i;
	}
	
	/**
	 * Unlike shallowCopy, which instantiates the runtime class, this always builds a plain
	 * Timestamp.
	 */
	public Timestamp deepCopy() {
		Timestamp copy = new Timestamp();
		copyInto(copy);
		
		return copy;
	}

	/**
	 * Protected so a subclass's own copy logic can call it to fill the base fields.
	 */
	protected void copyInto(Timestamp copy) {
		copy.m_Year = m_Year;
		copy.m_Month = m_Month;
		copy.m_Day = m_Day;
		copy.m_Hour = m_Hour;
		copy.m_Minute = m_Minute;
		copy.m_Second = m_Second;
		
	}
}
