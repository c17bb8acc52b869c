/*
 * Holds the sides setting as one of five strings, "One Sided" by default, and turns it into a
 * javax.print Sides attribute for a request. The static getValue(int) maps a Sides integer back to
 * a string. ALL and KEYS are parallel arrays that getValueKey searches by index.
 */
package com.alvator.report2.print;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Sides;

/**
 * Print Sides. Values are "One Sided" (default), "Two Sided Long Edge",
 * "Two Sided Short Edge", "Duplex", "Tumble".
 */
public class PrintSides extends PrintAttribute
{
    public static final String NAME = "Sides";
    public static final String DEFAULT = "One Sided";

    public static String getValue(int val)
    {
        // javax.print defines DUPLEX as an alias of TWO_SIDED_LONG_EDGE and TUMBLE as an alias of
        // TWO_SIDED_SHORT_EDGE. The first two tests therefore catch those integers, so "Two Sided
        // Long Edge" and "Two Sided Short Edge" are never returned; any other integer gives "One
        // Sided".
        if (Sides.DUPLEX.getValue() == val)
            return "Duplex";
        else if (Sides.TUMBLE.getValue() == val)
            return "Tumble";
        else if (Sides.TWO_SIDED_LONG_EDGE.getValue() == val)
            return "Two Sided Long Edge";
        else if (Sides.TWO_SIDED_SHORT_EDGE.getValue() == val)
            return "Two Sided Short Edge";
        else
            return "One Sided"; // default
    }

    public static final String[] ALL = {
        "Duplex", "Tumble", "Two Sided Long Edge", "Two Sided Short Edge", "One Sided"
    };
    public static final String[] KEYS = {
        "Print.Duplex", "Print.Tumble", "Print.TwoSidedLongEdge", "Print.TwoSidedShortEdge", "Print.OneSided",
    };

    private String m_Value = DEFAULT;

    public void buildAttributeSet(PrintRequestAttributeSet attrSet)
    {
        // Because of those aliases, "Duplex" and "Two Sided Long Edge" add the same attribute, as
        // do "Tumble" and "Two Sided Short Edge"; null or an unknown string adds ONE_SIDED.
        if ("Duplex".equals(m_Value))
            attrSet.add(Sides.DUPLEX);
        else if ("Tumble".equals(m_Value))
            attrSet.add(Sides.TUMBLE);
        else if ("Two Sided Long Edge".equals(m_Value))
            attrSet.add(Sides.TWO_SIDED_LONG_EDGE);
        else if ("Two Sided Short Edge".equals(m_Value))
            attrSet.add(Sides.TWO_SIDED_SHORT_EDGE);
        else // One Sided is the default
            attrSet.add(Sides.ONE_SIDED);
    }

    public String getName()
    {
        return NAME;
    }

    public void setValue(String value)
    {
        m_Value = value;
    }

    public String getValue()
    {
        return m_Value;
    }

    @Override
    public String getValueKey()
    {
        // Case-sensitive search: "Tumble" gives "Print.Tumble", and a value not in ALL, such as
        // null, returns null.
        for (int ii = 0; ii < ALL.length; ii++)
            if (ALL[ii].equals(m_Value))
                return KEYS[ii];
        return null;
    }
}
