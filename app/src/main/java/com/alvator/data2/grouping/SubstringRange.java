/*
 * Parses "start,end" or "start" into character positions and cuts strings with them. The start is
 * clamped to at least 0, an unparsable number counts as 0, and a missing or non-positive end means
 * the cut runs to the end of the string.
 */
package com.alvator.data2.grouping;

import com.alvator.arch.ElxLoggerJ;

public class SubstringRange
{
    public SubstringRange(String grp)
    {
        String s = grp;
        int i = grp.indexOf(',');
        if (i >= 0)
        {
            s = grp.substring(0, i).trim();
        }
        m_Start = Math.max(0, parseInt(s));

        if (i >= 0)
        {
            m_End = parseInt(grp.substring(i + 1).trim());
        }
    }

    /**
     * With "2,5", "abcdefg" gives "cde", "abc" gives "c" because an end past the length is
     * ignored, and "ab" gives "".
     */
    public String substring(String arg)
    {
        if (arg == null)
        {
            return null;
        }
        int l = arg.length();
        if (m_Start >= l)
        {
            return "";
        }
        else if (m_End <= 0 || m_End >= l)
        {
            return arg.substring(m_Start);
        }
        else
        {
            return arg.substring(m_Start, m_End);
        }
    }

    private int parseInt(String arg)
    {
        try
        {
            return Integer.parseInt(arg);
        }
        catch (NumberFormatException e)
        {
            m_Log.warn("Unable to parse " + arg + " as an integer");
        }
        return 0;
    }

    private int m_Start;
    private int m_End = -1;

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SubstringRange.class);
}
