package com.alvator.report2.processor;

import com.alvator.jdom.Element;

public class BorderCleaner extends DocumentProcessor
{
    @Override
    public void processElement(Element element)
    {
        fixBorderThicknessAndStyle(element);
    }

    private static void fixBorderThicknessAndStyle(Element element)
    {
        String style = element.getAttributeValue("border-style");
        // Transparent borders lose all border attributes.
        if ("Transparent".equals(style))
        {
            element.removeAttribute("border-style");
            element.removeAttribute("border-width");
            element.removeAttribute("border-color");
        }
        else
        {
            String width = element.getAttributeValue("border-width");
            // Converts a point width to twentieths of a point: "2 pt" becomes "40". A fractional
            // value such as "1.5 pt" becomes "30", rounded to the nearest twentieth.
            if (width != null && width.endsWith(" pt"))
            {
                width = width.substring(0, width.length() - 3).trim();
                element.setAttribute("border-width", String.valueOf(Math.round(Double.parseDouble(width) * 20)));
            } // if
        } // if else
        // Applied after the width step, and only when the style is not "Transparent".
        if ("Dashes".equals(style))
            element.setAttribute("border-style", "Dashed");
    }
}
