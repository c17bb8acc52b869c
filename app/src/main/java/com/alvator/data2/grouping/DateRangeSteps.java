/*
 * Parses a step specification made of a start date, a day increment and an end date, and fills the
 * given RangeGrouper with Parts that cover the span in fixed-size steps. The constructor picks
 * ascending or descending building from the sign of the increment. Each builder adds an open-ended
 * Part before the start, one Part per step clamped at the end, and an open-ended Part beyond the
 * end. Malformed input only logs a warning and adds no Parts.
 */
package com.alvator.data2.grouping;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateRangeSteps
{
    public DateRangeSteps(RangeGrouper grouper, String text)
	{
        m_Grouper = grouper;
        // Takes the text after its first five characters, up to the first closing parenthesis; the
        // values are comma-separated and there must be exactly three of them.
        String list = text.substring(5, text.indexOf(')')).trim();
        String[] values = list.split(",");
        if (values.length == 3)
        {
            try
            {
                // Dates are read as yyyy-MM-dd and the increment as a whole number of days.
                Date date1 = m_Format.parse(values[0].trim());
                int increment = Integer.parseInt(values[1].trim());
                Date date2 = m_Format.parse(values[2].trim());
                if (increment > 0)
                	ascendingSteps(date1, increment, date2);
                else if (increment < 0)
                	descendingSteps(date1, increment, date2);
                else
                	m_Log.warn("increment is zero");
            }
            catch (ParseException x)
            {
            	m_Log.warn("Error parsing date from " + list);
            }
            catch (NumberFormatException x)
            {
            	m_Log.warn("Error parsing increment from " + list);
            }
        }
        else
        	m_Log.warn("incorrectly formed steps: " + list);
	}

	private void descendingSteps(Date start, int increment, Date end)
	{
		if (start.compareTo(end) < 0)
			m_Log.warn("start<end with negative increment");
		else
		{
			RangeGrouper.Part part = m_Grouper.new Part(DataType.DATE, ">" + string(start) + ':' + ">" + string(start));
			m_Grouper.addPart(part);
        	
			Calendar date1 = Calendar.getInstance();
			Calendar date2 = Calendar.getInstance();
			date1.setTime(start);
        	while (date1.getTime().compareTo(end) > 0)
        	{
        		date2.setTime(date1.getTime());
        		// Steps back by the negative increment from the current date, clamping so that no
        		// step goes below the end.
        		date2.add(Calendar.DAY_OF_YEAR, increment);
        		if (date2.getTime().compareTo(end) < 0)
        			date2.setTime(end);
        		part = m_Grouper.new Part(DataType.DATE, 
        			">" + string(date2) + ':' + string(date1) + ">" + string(date2));
                m_Grouper.addPart(part);
                date1.setTime(date2.getTime());
        	}
        	
            part = m_Grouper.new Part(DataType.DATE, "<=" + string(end) + ':' + "<=" + string(end));
            m_Grouper.addPart(part);
		}	
	}

	private void ascendingSteps(Date start, int increment, Date end)
	{
		if (start.compareTo(end) > 0)
			m_Log.warn("start>end with positive increment");
		else
		{
			// Covers dates before the start, ahead of the stepped Parts.
			RangeGrouper.Part part = m_Grouper.new Part(DataType.DATE, "<" + string(start) + ':' + "<" + string(start));
			m_Grouper.addPart(part);
        	
			Calendar date1 = Calendar.getInstance();
			Calendar date2 = Calendar.getInstance();
			date1.setTime(start);
			date2.setTime(start);
        	// With start S, end S+10 and increment 4, this yields the steps S to S+4, S+4 to S+8
        	// and S+8 to S+10, the last one clamped to the end.
        	while (date1.getTime().compareTo(end) < 0)
        	{
        		date2.add(Calendar.DAY_OF_YEAR, increment);
        		if (date2.getTime().compareTo(end) > 0)
        			date2.setTime(end);
        		part = m_Grouper.new Part(DataType.DATE,
                    "<" + string(date2) + ':' + string(date1) + "<" + string(date2));
                m_Grouper.addPart(part);
                date1.setTime(date2.getTime());
        	}
        	
            // Covers dates on or after the end, after the last step.
            part = m_Grouper.new Part(DataType.DATE, ">=" + string(end) + ':' + ">=" + string(end));
            m_Grouper.addPart(part);
		}	
	}

	private String string(Date date)
	{
		return m_Format.format(date);
	}

	private String string(Calendar date)
	{
		return m_Format.format(date.getTime());
	}
	
    /**
     * The same pattern formats the Part text and parses the input, so both use yyyy-MM-dd.
     */
    private SimpleDateFormat m_Format = new SimpleDateFormat("yyyy-MM-dd");
	private RangeGrouper m_Grouper;
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DateRangeSteps.class);
}
