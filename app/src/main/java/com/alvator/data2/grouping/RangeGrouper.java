/*
 * Assigns each value a group name by testing it against an ordered list of Part range rules and
 * returning the name of the first rule that matches, or an empty string when none does. The rules
 * come from one of two kinds of spec. A '|'-separated spec such as "<10:low|<100:mid|high" is
 * parsed part by part. A "step(...)" spec is handed to a per-type helper that receives this
 * grouper. Each Part holds a comparison code, a value parsed through the schema for the grouper's
 * data type, and the name it yields.
 */
package com.alvator.data2.grouping;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;

import java.util.ArrayList;
import java.util.List;

public class RangeGrouper implements NamedGrouper
{
    /**
     * Only pieces longer than one character after trimming become parts, so empty pieces from
     * "a||b" and single-character pieces are dropped.
     */
    public RangeGrouper(DataSchema ds, DataType type, String groups)
    {
        m_Schema = ds;
        m_Type = type;
        if (groups.startsWith("step("))
        {
            processSteps(type, groups);
        }
        else
        {
            String[] parts = groups.split("\\|");
            for (String group : parts)
            {
                group = group.trim();
                if (group.length() > 1)
                {
                    m_Parts.add(new Part(type, group));
                }
            }
        }
    }

    /**
     * For TIME and TIMESTAMP the helper constructors call addPart themselves through
     * SecondRangeSteps, so those parts are in place by the time the debug listing runs. An
     * unsupported type leaves the list empty, and every value then falls into the "" group.
     */
    protected void processSteps(DataType type, String groups)
    {
        if (type.isNumeric())
        {
            new NumericRangeSteps(this, type, groups);
        }
        else if (type == DataType.DATE)
        {
            new DateRangeSteps(this, groups);
        }
        else if (type == DataType.TIME)
        {
            new TimeRangeSteps(this, groups);
        }
        else if (type == DataType.TIMESTAMP)
        {
            new TimeStampRangeSteps(this, groups);
        }
        else
        {
            m_Log.warn("step mode not supported for data type " + type.getTypeName());
        }
        if (m_Log.isDebugEnabled())
        {
            StringBuilder sb = new StringBuilder();
            for (Part part : m_Parts)
            {
                sb.append("[" + part.toString() + "] ");
            }
            m_Log.debug("Parts: " + sb.toString());
        }
    }

    @Override
    public Object getGroup(Object v)
    {
        return getGroupName(v, m_Type);
    }

    @Override
    public DataType getGroupType(DataType t)
    {
        return DataType.STRING;
    }

    /**
     * The order of m_Parts matters because the first matching part wins: with "<10:low|<100:mid"
     * the value 5 gets "low" even though it also satisfies "<100". The type argument is not used;
     * parts compare against values parsed with the type fixed at construction.
     */
    @Override
    public String getGroupName(Object v, DataType t)
    {
        for (Part part : m_Parts)
        {
            if (part.matches(v))
            {
                return part.getGroupName();
            }
        }
        return "";
    }

    protected void addPart(Part part)
    {
        m_Parts.add(part);
    }

    /**
     * The text form is an optional operator (<, <=, >, >= or =), then a value, then ':' and the
     * group name, so "<=10:small" gives LESS_THAN_OR_EQUAL, the value parsed from "10" and the
     * name "small". Text with no leading operator becomes an always-matching TRUE part. Without a
     * colon, its whole text is the name, so "other" placed last acts as a catch-all.
     */
    protected class Part
    {
        public Part(DataType type, String s)
        {
            String rest = s;
            char c = rest.charAt(0);

            if (c == '<')
            {
                if (rest.charAt(1) == '=')
                {
                    m_Test = LESS_THAN_OR_EQUAL;
                    rest = rest.substring(2);
                }
                else
                {
                    m_Test = LESS_THAN;
                    rest = rest.substring(1);
                }
            }
            else if (c == '>')
            {
                if (rest.charAt(1) == '=')
                {
                    m_Test = GREATER_THAN_OR_EQUAL;
                    rest = rest.substring(2);
                }
                else
                {
                    m_Test = GREATER_THAN;
                    rest = rest.substring(1);
                }
            }
            else if (c == '=')
            {
                m_Test = EQUAL;
                rest = rest.substring(1);
            }
            else
            {
                m_Test = TRUE;
            }

            String valueText = "";
            int i = rest.indexOf(":");
            if (i >= 0)
            {
                valueText = rest.substring(0, i);
                m_GroupName = rest.substring(i + 1);
            }
            else
            {
                // An operator part without ':' keeps an empty value text and gets an empty group
                // name.
                if (m_Test == TRUE)
                {
                    m_GroupName = rest;
                }
                else
                {
                    m_GroupName = "";
                }
            }
            m_Value = getComparable(type, valueText);
        }

        public Part(int test, Comparable<?> value, String groupName)
        {
            m_Test = test;
            m_Value = value;
            m_GroupName = groupName;
        }

        /**
         * compareTo is called on the stored bound with v as the argument, so the signs are
         * reversed: LESS_THAN matches when the bound is greater than v, meaning v < bound. A null
         * bound matches only a null v, and a null v matches no non-null bound.
         */
        public boolean matches(Object v)
        {
            if (m_Test == TRUE)
            {
                return true;
            }
            if (m_Test == FALSE)
            {
                return false;
            }
            if (m_Value == null)
            {
                return v == null;
            }
            if (v == null)
            {
                return m_Value == null;
            }

            int i = m_Value.compareTo(v);
            switch (m_Test)
            {
                case LESS_THAN:
                    return i > 0;
                case EQUAL:
                    return i == 0;
                case GREATER_THAN:
                    return i < 0;
                case LESS_THAN_OR_EQUAL:
                    return i >= 0;
                case GREATER_THAN_OR_EQUAL:
                    return i <= 0;
                default:
                    m_Log.warn("Unknown test code: " + m_Test);
                    return false;
            }
        }

        public String getGroupName()
        {
            return m_GroupName;
        }

        @Override
        public String toString()
        {
            return m_GroupName;
        }

        /**
         * Any thrown failure or a non-Comparable result yields null, which makes the part match
         * only null values.
         */
        protected Comparable getComparable(DataType type, String arg)
        {
            try
            {
                Object obj = m_Schema.parse(type, arg);
                if (obj == null)
                {
                    return null;
                }
                else if (obj instanceof Comparable)
                {
                    return (Comparable) obj;
                }
                else if (type == DataType.BOOLEAN)
                {
                    return new BooleanComparable((Boolean) obj);
                }
                else
                {
                    m_Log.warn(type.getTypeName() + " not supported");
                }
            }
            catch (Throwable t)
            {
                m_Log.warn("Cannot parse " + arg + " as a " + type.getTypeName());
            }
            return null;
        }

        private final int m_Test;
        private final Comparable m_Value;
        private final String m_GroupName;
    }

    /**
     * Orders null before any value and false before true, and returns 0 for an equal Boolean.
     */
    private static class BooleanComparable implements Comparable<Object>
    {
        public BooleanComparable(Boolean value)
        {
            m_Value = value;
        }

        @Override
        public int compareTo(Object o)
        {
            if (m_Value == null)
            {
                return (o == null) ? 0 : -1;
            }
            if (o == null)
            {
                return (m_Value == null) ? 0 : 1;
            }
            if (m_Value.equals(o))
            {
                return 0;
            }
            if (!m_Value)
            {
                return -1;
            }
            return 1;
        }

        private final Boolean m_Value;
    }

    /**
     * Test codes stored in Part.m_Test and switched on in matches; TRUE and FALSE ignore the
     * stored value.
     */
    public static final int LESS_THAN = 1;
    public static final int EQUAL = 2;
    public static final int GREATER_THAN = 3;
    public static final int TRUE = 4;
    public static final int FALSE = 5;
    public static final int LESS_THAN_OR_EQUAL = 6;
    public static final int GREATER_THAN_OR_EQUAL = 7;

    /**
     * Used by Part.getComparable to turn bound text into a value of m_Type.
     */
    final DataSchema m_Schema;
    final DataType m_Type;
    private final List<Part> m_Parts = new ArrayList<Part>();

    static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RangeGrouper.class);
}
