package com.alvator.data2.olap;

import com.alvator.data2.grouping.GrouperFactory;

public class SafeComparable implements Comparable<Object>
{
    public SafeComparable(Comparable<Object> comp)
    {
        m_Value = comp;
    }

    @SuppressWarnings("unchecked")
    public int compareTo(Object obj)
    {
        // A NULL_GROUP value always sorts first. When both sides are NULL_GROUP they compare
        // as equal.
        if(m_Value == GrouperFactory.NULL_GROUP)
            return (obj instanceof SafeComparable && ((SafeComparable)obj).m_Value == GrouperFactory.NULL_GROUP) ? 0 : -1;

        // The other object must also be a SafeComparable, or this throws ClassCastException.
        SafeComparable sc = (SafeComparable)obj;

        if(sc.m_Value == GrouperFactory.NULL_GROUP)
            return 1;

        return m_Value.compareTo(sc.m_Value);
    }

    private Comparable<Object> m_Value;
}
