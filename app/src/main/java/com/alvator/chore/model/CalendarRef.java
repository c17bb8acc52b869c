/*
 * Holds one calendar name, written as the calendar attribute of a calendar-ref element; loaded and
 * dispose have nothing to do.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * A reference by name to a calendar, written by CalendarRefSAXOut.
 */
public class CalendarRef implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "calendar-ref";
	}
	public void loaded()
	{
	}
	public void dispose()
	{
	}
	public void copyAttrs(Element elem)
	{
		// A null name adds no attribute to the element.
		if (m_Calendar != null)
			elem.setAttribute("calendar", m_Calendar);
	}
	public String getCalendar()
	{
		return m_Calendar;
	}
	public void setCalendar(String calendar)
	{
		m_Calendar = calendar;
	}
	/**
	 * The copy shares the name string, which is immutable, so the two refs stay independent.
	 */
	public CalendarRef deepCopy()
	{
		CalendarRef copy = new CalendarRef();
		copy.m_Calendar = m_Calendar;
		return copy;
	}
	protected String m_Calendar;
}
