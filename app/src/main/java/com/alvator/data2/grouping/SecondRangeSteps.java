/*
 * Expands a "step(start,increment,end)" spec into contiguous bands added to a RangeGrouper. Times
 * are read and printed in the format the subclass supplies, and the increment is counted in
 * seconds. A positive increment builds ascending bands and a negative one builds descending bands.
 * A malformed spec, a zero increment, or a start on the wrong side of the end is logged and adds
 * nothing.
 */
package com.alvator.data2.grouping;

import com.alvator.arch.ElxLoggerJ;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class SecondRangeSteps
{
    public SecondRangeSteps(RangeGrouper rg, String spec, String format)
    {
        m_Grouper = rg;
        m_Format = new SimpleDateFormat(format);

        // The spec must begin with the five characters "step(" and contain ')'; the text between
        // them is split on commas and must give exactly three fields.
        String arg = spec.substring(5, spec.indexOf(')')).trim();
        String[] parts = arg.split(",");
        if (parts.length == 3)
        {
            try
            {
                Date start = m_Format.parse(parts[0].trim());
                int increment = Integer.parseInt(parts[1].trim());
                Date end = m_Format.parse(parts[2].trim());

                if (increment > 0)
                {
                    ascendingSteps(start, increment, end);
                }
                else if (increment < 0)
                {
                    descendingSteps(start, increment, end);
                }
                else
                {
                    m_Log.warn("increment is zero");
                }
            }
            catch (ParseException e)
            {
                m_Log.warn("Error parsing time from " + arg);
            }
            catch (NumberFormatException e)
            {
                m_Log.warn("Error parsing increment from " + arg);
            }
        }
        else
        {
            m_Log.warn("incorrectly formed steps: " + arg);
        }
    }

    /**
     * Mirrors ascendingSteps from the top down. A first part takes values above start, then each
     * GREATER_THAN band takes values above its lower bound that earlier parts did not take, and a
     * final <= end part collects the rest.
     */
    private void descendingSteps(Date start, int increment, Date end)
    {
        if (start.compareTo(end) < 0)
        {
            m_Log.warn("start<end with negative increment");
            return;
        }
        m_Grouper.addPart(m_Grouper.new Part(RangeGrouper.GREATER_THAN, start, ">" + format(start)));

        Calendar current = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        current.setTime(start);

        while (current.getTime().compareTo(end) > 0)
        {
            next.setTime(current.getTime());
            next.add(Calendar.SECOND, increment);
            if (next.getTime().compareTo(end) < 0)
            {
                next.setTime(end);
            }
            m_Grouper.addPart(m_Grouper.new Part(RangeGrouper.GREATER_THAN, next.getTime(), format(current) + ">" + format(next)));
            current.setTime(next.getTime());
        }
        m_Grouper.addPart(m_Grouper.new Part(RangeGrouper.LESS_THAN_OR_EQUAL, end, "<=" + format(end)));
    }

    /**
     * The grouper takes the first matching part, so each LESS_THAN band only catches values that
     * earlier bands missed. In HH:mm:ss, step(10:00:00,60,10:02:30) adds "<10:00:00",
     * "10:00:00<10:01:00", "10:01:00<10:02:00", "10:02:00<10:02:30" and ">=10:02:30", with the
     * last step clipped to the end.
     */
    private void ascendingSteps(Date start, int increment, Date end)
    {
        if (start.compareTo(end) > 0)
        {
            m_Log.warn("start>end with positive increment");
            return;
        }
        m_Grouper.addPart(m_Grouper.new Part(RangeGrouper.LESS_THAN, start, "<" + format(start)));

        Calendar current = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        current.setTime(start);

        while (current.getTime().compareTo(end) < 0)
        {
            next.setTime(current.getTime());
            next.add(Calendar.SECOND, increment);
            if (next.getTime().compareTo(end) > 0)
            {
                next.setTime(end);
            }
            m_Grouper.addPart(m_Grouper.new Part(RangeGrouper.LESS_THAN, next.getTime(), format(current) + "<" + format(next)));
            current.setTime(next.getTime());
        }
        m_Grouper.addPart(m_Grouper.new Part(RangeGrouper.GREATER_THAN_OR_EQUAL, end, ">=" + format(end)));
    }

    private String format(Date d)
    {
        return m_Format.format(d);
    }

    private String format(Calendar c)
    {
        return m_Format.format(c.getTime());
    }

    private RangeGrouper m_Grouper;
    private SimpleDateFormat m_Format;

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SecondRangeSteps.class);
}
