/*
 * Builds pattern fills whose foreground and background colors are palette indexes rather than RGB
 * values. The one-argument form leaves both colors unset, which is how the none and gray125
 * defaults in FillManager are made.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

public class IndexedFill extends Fill
{
    public IndexedFill(String name)
    {
        this.name = name;
        // -1 marks a color as unset; getElement writes a color child only for a value of 0 or
        // more.
        this.fg = -1;
        this.bg = -1;
    }

    public IndexedFill(String name, int fg, int bg)
    {
        this.name = name;
        this.fg = fg;
        this.bg = bg;
    }

    @Override
    public Element getElement()
    {
        Element fill = new Element("fill", Build.NS_S);
        Element pattern = new Element("patternFill", Build.NS_S);
        pattern.setAttribute("patternType", name);
        // For example, new IndexedFill("solid", 10, -1) yields a patternFill of type solid with an
        // fgColor indexed 10 and no bgColor.
        if (fg >= 0) {
            Element fgColor = new Element("fgColor", Build.NS_S);
            fgColor.setAttribute("indexed", String.valueOf(fg));
            pattern.addContent(fgColor);
        }
        if (bg >= 0) {
            Element bgColor = new Element("bgColor", Build.NS_S);
            bgColor.setAttribute("indexed", String.valueOf(bg));
            pattern.addContent(bgColor);
        }
        fill.addContent(pattern);
        return fill;
    }

    @Override
    public boolean equals(Object object)
    {
        // Equal only to another IndexedFill with the same pattern name and both indexes; never
        // equal to an RGBFill.
        if (object instanceof IndexedFill) {
            IndexedFill f = (IndexedFill)object;
            return (name.equals(f.name)
                && (fg == f.fg) && (bg == f.bg));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses only the fields that equals compares, so equal fills give equal hashes.
        return name.hashCode() + fg << 16 + bg << 8;
    }

    @Override public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("IndexedFill");
        b.append(", ");
        b.append(name);
        b.append(", ");
        b.append(fg);
        b.append(", ");
        b.append(bg);
        return b.toString();
    }

    public final String name;
    public final int fg;
    public final int bg;
}
