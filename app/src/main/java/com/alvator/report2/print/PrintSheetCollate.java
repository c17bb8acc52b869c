/*
 * Holds a collate flag, true by default, exposed as the strings "Yes" and "No" and added to a
 * request as SheetCollate.COLLATED or UNCOLLATED.
 */
package com.alvator.report2.print;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.SheetCollate;

/**
 * Print Sheet Collate. Value is "Yes" if collated.
 * The default is collated (true).
 */
public class PrintSheetCollate extends PrintAttribute
{
    public static final String NAME = "SheetCollate";

    public PrintSheetCollate()
    {
        super();
    }

    public PrintSheetCollate(boolean collated)
    {
        super();
        m_Collated = collated;
    }

    private boolean m_Collated = true;

    public void buildAttributeSet(PrintRequestAttributeSet attrSet)
    {
        attrSet.add(m_Collated ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
    }

    public String getName()
    {
        return NAME;
    }

    public void setValue(String value)
    {
        // Only the exact string "Yes" means collated; "yes", "No", null or anything else sets
        // false, even though the field starts true.
        m_Collated = "Yes".equals(value);
    }

    public String getValue()
    {
        return m_Collated ? "Yes" : "No";
    }

    public String getValueKey()
    {
        return null;
    }
}
