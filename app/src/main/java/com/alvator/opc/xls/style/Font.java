/*
 * Describes a font by name, size, bold, italic and optional color, and renders it as a font
 * element. Value equality over all five fields lets FontManager find an existing entry instead of
 * writing a duplicate.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;
import com.alvator.opc.xls.CellUtil;

import java.awt.Color;

public class Font
{
    public Font(String name, int size)
    {
        this(name, size, false, false);
    }

    /**
     * Leaves color null; the name must be non-null because equals and hashCode call methods on it.
     */
    public Font(String name, int size, boolean bold, boolean italic)
    {
        assert (name != null);
        this.name = name;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.color = null;
    }

    public Font(String name, int size, boolean bold, boolean italic, Color color)
    {
        assert (name != null);
        this.name = name;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.color = color;
    }

    public Element getElement()
    {
        // Children are added in a fixed order: b, i, sz, name, then color.
        Element e = new Element("font", Build.NS_S);
        if (bold)
            e.addContent(new Element("b", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"));
        if (italic)
            e.addContent(new Element("i", "http://schemas.openxmlformats.org/spreadsheetml/2006/main"));
        Element size = new Element("sz", Build.NS_S);
        Element name = new Element("name", Build.NS_S);
        size.setAttribute("val", String.valueOf(this.size));
        name.setAttribute("val", this.name);
        e.addContent(size);
        e.addContent(name);
        // Colors whose low 24 bits are zero are skipped, so Color.BLACK (getRGB 0xFF000000, masked
        // to 0) writes no color element, the same output as a null color, although equals still
        // treats the two fonts as different.
        if (color != null && ((color.getRGB() & 0xFFFFFF) != 0)) {
            Element c = new Element("color", Build.NS_S);
            c.setAttribute("rgb", CellUtil.ARGB(color));
            e.addContent(c);
        }
        return e;
    }

    @Override public boolean equals(Object object)
    {
        if (object instanceof Font) {
            Font font = (Font)object;
            return (name.equals(font.name)
                && (size == font.size)
                && (bold == font.bold)
                && (italic == font.italic))
                && equals(color, font.color);
        }
        return false;
    }

    @Override public int hashCode()
    {
        // Bold and italic add fixed offsets of 200 and 400; for example Arial, size 10, bold, no
        // color hashes to "Arial".hashCode() + 10 + 200 + 1.
        return name.hashCode() + size
            + (bold ? 200 : 0) + (italic ? 400 : 0) + hash(color);
    }

    @Override public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append(name);
        b.append(", ");
        b.append(color);
        b.append(", ");
        b.append(size);
        b.append(", ");
        b.append(bold);
        b.append(", ");
        b.append(italic);
        b.append(", ");
        return b.toString();
    }

    public final String name;
    public final int size;
    public final boolean bold;
    public final boolean italic;
    public final Color color;

    /**
     * Null-tolerant color comparison: two nulls are equal, and a null and a non-null are not.
     */
    private static boolean equals(Color c0, Color c1)
    {
        if (c0 == null) {
            return c1 == null;
        }
        return c0.equals(c1);
    }

    private static int hash(Color c)
    {
        return c == null ? 1 : c.hashCode();
    }
}
