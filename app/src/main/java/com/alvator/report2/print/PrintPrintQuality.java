/*
 * Keeps a print quality as one of the strings "Draft", "High" or "Normal" and turns it into a
 * javax.print PrintQuality attribute when a request attribute set is built. The static
 * getValue(int) maps a PrintQuality integer back to the same strings. ALL and KEYS are parallel
 * arrays, so getValueKey finds the value's index in ALL and returns the key at that index.
 */
package com.alvator.report2.print;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrintQuality;

/**
 * Print Quality. Values are "High", "Normal", "Draft".
 * The default is "Normal".
 */
public class PrintPrintQuality extends PrintAttribute
{
    public static final String NAME = "PrintQuality";
    public static final String DEFAULT = "Normal";

    /**
     * Any integer other than DRAFT's or HIGH's, NORMAL's included, yields "Normal".
     */
    public static String getValue(int val)
    {
        if (val == PrintQuality.DRAFT.getValue())
            return "Draft";
        else if (val == PrintQuality.HIGH.getValue())
            return "High";
        else
            return "Normal"; // default
    }

    public static final String[] ALL = {"Draft", "High", "Normal"};
    public static final String[] KEYS = {"Print.Draft", "Print.High", "Print.Normal"};

    private String m_Value = DEFAULT;

    @Override
    public void buildAttributeSet(PrintRequestAttributeSet attrSet)
    {
        // setValue does not validate, so null or any unrecognised string also adds NORMAL here.
        if ("Draft".equals(m_Value))
            attrSet.add(PrintQuality.DRAFT);
        else if ("High".equals(m_Value))
            attrSet.add(PrintQuality.HIGH);
        else // Normal is the default
            attrSet.add(PrintQuality.NORMAL);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public void setValue(String value)
    {
        m_Value = value;
    }

    @Override
    public String getValue()
    {
        return m_Value;
    }

    @Override
    public String getValueKey()
    {
        // Exact, case-sensitive match: "High" gives "Print.High", while "high" or null finds
        // nothing and returns null.
        for (int ii = 0; ii < ALL.length; ii++)
            if (ALL[ii].equals(m_Value))
                return KEYS[ii];
        return null;
    }
}
