/*
 * Describes one cell format made of a font, a number format, a fill and horizontal and vertical
 * alignment, and renders it as an xf element. Setters fill in the parts before the XF is
 * registered; getElement then asks the given Styles for the font, format and fill ids, which ties
 * each xf to entries in the other tables. Equality covers all five parts, so XFManager can reuse
 * the index of an equal XF.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;
import com.alvator.opc.xls.Styles;

import java.util.Objects;

public class XF
{
    public void setFont(Font font)
    {
        m_Font = font;
    }

    public void setFormat(Format format)
    {
        m_Format = format;
    }

    public void setFill(Fill fill)
    {
        m_Fill = fill;
    }

    public void setHAlignment(int val)
    {
        m_HAlignment = val;
    }

    public void setVAlignment(int val)
    {
        m_VAlignment = val;
    }

    @Override public boolean equals(Object object)
    {
        if (object instanceof XF) {
            XF xf = (XF)object;
            // Font is compared directly since it starts as the shared default font; format and
            // fill go through the null-tolerant helper.
            return (m_Font.equals(xf.m_Font)
                && equals(m_Format, xf.m_Format)
                && equals(m_Fill, xf.m_Fill)
                && (m_HAlignment == xf.m_HAlignment)
                && (m_VAlignment == xf.m_VAlignment));
        }
        return false;
    }

    private boolean equals(Object ob0, Object ob1)
    {
        if (ob0 == null)
            return ob1 == null;
        return ob0.equals(ob1);
    }

    @Override public int hashCode()
    {
        // Mixes the same five parts that equals compares, each with its own multiplier, so equal
        // XFs hash alike.
        return m_Font.hashCode() + Objects.hashCode(m_Format) * 11
            + Objects.hashCode(m_Fill) * 23 + m_HAlignment * 171 + m_VAlignment * 233;
    }

    public Element getElement(Styles styles)
    {
        // a purely numeric format code is used directly as the format id
        String s = null;
        try {
            // For example, code "14" parses to 14 and is written as numFmtId 14 directly; code "0"
            // parses to 0, fails the test, and goes through styles.getFormatIndex, as does "0.00",
            // which throws.
            if (m_Format != null && Integer.parseInt(m_Format.code) > 0)
                s = m_Format.code;
        }
        catch (NumberFormatException x) {
            // A non-numeric code is the normal case, so the exception is ignored and s stays null.
            ;
        }
        if (s == null)
            s = String.valueOf(styles.getFormatIndex(m_Format));
        Element e = new Element("xf", Build.NS_S);
        e.setAttribute("numFmtId", s);
        e.setAttribute("fontId", String.valueOf(styles.getFontIndex(m_Font)));
        e.setAttribute("fillId", String.valueOf(styles.getFillIndex(m_Fill)));
        // Border and parent style ids are always written as 0.
        e.setAttribute("borderId", "0");
        e.setAttribute("xfId", "0");
        // applyNumberFormat and applyFill are set only when a format or fill was set, so the
        // default XF carries neither.
        if (hasNumberFormat())
            e.setAttribute("applyNumberFormat", "1");
        if (hasFill())
            e.setAttribute("applyFill", "1");
        // An alignment child is written only when at least one direction is set; a value with no
        // case in a switch, such as ALIGN_TOP for horizontal, adds no attribute for that
        // direction.
        if ((m_HAlignment != 0) || (m_VAlignment != 0)) {
            Element al = new Element("alignment", Build.NS_S);
            switch (m_HAlignment) {
                case ALIGN_LEFT:
                    al.setAttribute("horizontal", "left");
                    break;
                case ALIGN_CENTER:
                    al.setAttribute("horizontal", "center");
                    break;
                case ALIGN_RIGHT:
                    al.setAttribute("horizontal", "right");
                    break;
            }
            // ALIGN_CENTER is valid in both directions, so it is matched in each switch.
            switch (m_VAlignment) {
                case ALIGN_TOP:
                    al.setAttribute("vertical", "top");
                    break;
                case ALIGN_CENTER:
                    al.setAttribute("vertical", "center");
                    break;
                case ALIGN_BOTTOM:
                    al.setAttribute("vertical", "bottom");
                    break;
            }
            e.addContent(al);
        }
        return e;
    }

    @Override public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append(String.valueOf(m_Font));
        b.append(", ");
        b.append(m_Format);
        b.append(", ");
        b.append(m_Fill);
        b.append(", ");
        b.append(m_HAlignment);
        b.append(", ");
        b.append(m_VAlignment);
        return b.toString();
    }

    /**
     * Horizontal takes LEFT, CENTER or RIGHT and vertical takes TOP, CENTER or BOTTOM; 0 means
     * unset in either.
     */
    public static final int ALIGN_UNKNOWN = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 3;
    public static final int ALIGN_TOP = 4;
    public static final int ALIGN_BOTTOM = 5;

    private boolean hasNumberFormat()
    {
        return m_Format != null;
    }

    private boolean hasFill()
    {
        return m_Fill != null;
    }

    /**
     * A new XF starts with the default font, no format, no fill and both alignments 0.
     */
    private Font m_Font = FontManager.DEFAULT_FONT;
    private Format m_Format = null;
    private Fill m_Fill = null;
    private int m_HAlignment;
    private int m_VAlignment;
}
