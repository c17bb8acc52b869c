/*
 * Holds a printer resolution in dots per inch, 300 unless a constructor or setValue sets another.
 * It is added to the request as a PrinterResolution.
 */
package com.alvator.report2.print;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;

public class PrintPrinterResolution extends PrintAttribute
{
    public static final String NAME = "PrinterResolution";

    public PrintPrinterResolution()
    {
        this(300);
    }

    public PrintPrinterResolution(int resolution)
    {
        super();
        m_Resolution = resolution;
    }

    private int m_Resolution;

    @Override
    public void buildAttributeSet(PrintRequestAttributeSet attrSet)
    {
        // One value serves as both cross-feed and feed resolution, so 600 requests 600 x 600 dpi.
        attrSet.add(new PrinterResolution(m_Resolution, m_Resolution, PrinterResolution.DPI));
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public void setValue(String value)
    {
        try
        {
            // Text that is not a decimal int, null included, throws NumberFormatException and is
            // swallowed, so "600" stores 600 while "high" keeps the previous value.
            m_Resolution = Integer.parseInt(value);
        }
        catch (NumberFormatException doNothing)
        {
        }
    }

    @Override
    public String getValue()
    {
        return String.valueOf(m_Resolution);
    }

    @Override
    public String getValueKey()
    {
        return null;
    }
}
