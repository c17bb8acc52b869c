/*
 * Holds a printer name string and, when the set is built, adds it as a javax.print PrinterName in
 * the JVM's default locale.
 */
package com.alvator.report2.print;

import com.alvator.arch.StringUtil;

import java.util.Locale;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterName;

/**
 * Print Printer Name. Value is a valid printer name.
 * Default is empty.
 */
public class PrintPrinterName extends PrintAttribute
{
    public static final String NAME = "PrinterName";

    /**
     * No initializer, so it starts null until setValue is called.
     */
    private String m_Value;

    @Override
    public void buildAttributeSet(PrintRequestAttributeSet attrSet)
    {
        // The attribute is added only for a value StringUtil.notEmpty accepts; otherwise the set
        // gets no PrinterName from this object.
        if (StringUtil.notEmpty(m_Value))
            attrSet.add(new PrinterName(m_Value, Locale.getDefault()));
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
        return null;
    }
}
