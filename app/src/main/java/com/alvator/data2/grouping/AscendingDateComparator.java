/*
 * Orders dates ascending with nulls first. It compares either by full timestamp or, with the Day
 * of Week option, by weekday alone, so dates in different weeks can tie.
 */
package com.alvator.data2.grouping;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

@SuppressWarnings("unchecked")
public class AscendingDateComparator implements Comparator<Date>
{
    boolean m_IsDayOfWeek;
    private Calendar m_Calendar;

    /**
     * Construct a date comparator; the "Day of Week" option compares by weekday only.
     */
    public AscendingDateComparator(String option) {
        // The option must be non-null; any text other than that exact phrase selects full date
        // order, and the calendar is only created when weekday mode needs it.
        m_IsDayOfWeek = option.equals("Day of Week");
        if (m_IsDayOfWeek)
            m_Calendar = Calendar.getInstance();
    }

    /**
     * @see Comparator#compare(Object,Object)
     */
    public int compare(Date date1,Date date2)
    {
        // A null sorts before any date, and two nulls tie.
        if (date1 == null)
            return (date2 == null) ? 0 : -1;
        else if (date2 == null)
            return 1;
        else if (m_IsDayOfWeek)
        {
            // The single calendar is set to each date in turn to read its weekday in the default
            // time zone; weekdays run from Sunday as 1 to Saturday as 7.
            m_Calendar.setTime(date1);
            int day1 = m_Calendar.get(Calendar.DAY_OF_WEEK);
            m_Calendar.setTime(date2);
            int day2 = m_Calendar.get(Calendar.DAY_OF_WEEK);
            if (day1 < day2)
                return -1;
            else if (day1 == day2)
                return 0;
            return 1;
        }
        return date1.compareTo(date2);
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof AscendingDateComparator)
        {
            AscendingDateComparator comparator = (AscendingDateComparator)obj;
            // Two comparators are equal when they share the same mode.
            return comparator.m_IsDayOfWeek == m_IsDayOfWeek;
        }
        return false;
    }
}
