/*
 * Builds pattern fills whose foreground and background colors are java.awt.Color values, written
 * as rgb attributes formatted by CellUtil.ARGB. Either color may be null and is then left out of
 * the element, and equality compares the type and both colors, with null equal only to null.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;
import com.alvator.opc.xls.CellUtil;

import java.awt.Color;
import java.util.Objects;

public class RGBFill extends Fill
{
    public RGBFill(Color fg, Color bg, String type)
    {
        this.fg = fg;
        this.bg = bg;
        this.type = type;
    }

    @Override
    public Element getElement()
    {
        Element fill = new Element("fill", Build.NS_S);
        Element pattern = new Element("patternFill", Build.NS_S);
        // The type string becomes the patternType attribute exactly as given.
        pattern.setAttribute("patternType", type);
        if (fg != null) {
            Element fgColor = new Element("fgColor", Build.NS_S);
            fgColor.setAttribute("rgb", CellUtil.ARGB(fg));
            pattern.addContent(fgColor);
        }
        if (bg != null) {
            Element bgColor = new Element("bgColor", Build.NS_S);
            bgColor.setAttribute("rgb", CellUtil.ARGB(bg));
            pattern.addContent(bgColor);
        }
        fill.addContent(pattern);
        return fill;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object instanceof RGBFill) {
            RGBFill f = (RGBFill)object;
            // Each field goes through the null-tolerant helper, so two fills with a null
            // background and the same foreground and type compare equal.
            return (equal(type, f.type)
                && equal(fg, f.fg) && equal(bg, f.bg));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Built from the same three fields that equals compares, so equal fills hash alike.
        return type.hashCode()
            + Objects.hashCode(fg) << 16 + Objects.hashCode(bg) << 8;
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    private boolean equal(Object o0, Object o1)
    {
        if (o0 == null)
            return o1 == null;
        return o0.equals(o1);
    }

    @Override public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("RGBFill");
        b.append(", ");
        b.append(fg);
        b.append(", ");
        b.append(bg);
        b.append(", ");
        b.append(type);
        return b.toString();
    }

    public final Color fg;
    public final Color bg;
    public final String type;
}
