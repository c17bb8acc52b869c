/*
 * Rewrites numeric colour attributes as "rgb(r,g,b)" strings, then renames back-color to
 * background-color. fixup runs before rename, so a converted back colour is what moves to the new
 * name.
 */
package com.alvator.report2.processor;

import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;

import java.awt.Color;

public class ColorCleaner extends DocumentProcessor
{
    @Override
    public void processElement(Element element)
    {
        fixup(element, "back-color");
        fixup(element, "border-color");
        fixup(element, "font-color");
        rename(element, "back-color", "background-color");
    }

    protected void fixup(Element element, String key)
    {
        String value = element.getAttributeValue(key);
        if (StringUtil.notEmpty(value))
        {
            char lead = value.charAt(0);
            // Only values starting with a digit or '-' are parsed; "#fff" or "red" stay as they
            // are, and text such as "12ab" fails parsing and is left unchanged.
            if (lead == '-' || Character.isDigit(lead))
            {
                try
                {
                    int rgb = Integer.parseInt(value);
                    // Color(int) reads red, green and blue from bits 16-23, 8-15 and 0-7 and
                    // ignores the top byte, so "16711680" becomes "rgb(255,0,0)" and "-16777216"
                    // becomes "rgb(0,0,0)".
                    Color color = new Color(rgb);
                    StringBuilder sb = new StringBuilder(20);
                    sb.append("rgb(");
                    sb.append(color.getRed());
                    sb.append(',');
                    sb.append(color.getGreen());
                    sb.append(',');
                    sb.append(color.getBlue());
                    sb.append(')');
                    element.setAttribute(key, sb.toString());
                }
                catch (NumberFormatException whatever)
                {
                }
            } // if
        } // if
    }
}
