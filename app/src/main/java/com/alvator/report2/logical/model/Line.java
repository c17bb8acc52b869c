/*
 * Holds the data of one drawn line in the logical report model: two endpoints, a divisor, a line
 * width and style, and a style, width and color for an arrow at each end. Values come in through
 * the setters, which LineSAX calls while parsing. They leave through copyAttrs onto an Element,
 * through shallowCopy, or through deepCopy with copyInto. Each of these paths also calls the
 * LogicalElement version, so the inherited position and size travel with the line fields. A new
 * field must be added to copyAttrs, shallowCopy and copyInto, and also to LineSAX and LineSAXOut,
 * to survive every path.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Line extends LogicalElement
implements IBean
{
    /**
     * Attribute names used by copyAttrs and LineSAXOut when writing. LineSAX reads the
     * string-valued ones by literal copies of these names, so a rename must be made in both
     * places.
     */
    public static final String TAG_ATTR_LINE_COLOR = "Line_Color";
    public static final String TAG_ATTR_X1 = "X1";
    public static final String TAG_ATTR_Y1 = "Y1";
    public static final String TAG_ATTR_X2 = "X2";
    public static final String TAG_ATTR_Y2 = "Y2";
    public static final String TAG_ATTR_DIVISOR = "Divisor";
    public static final String TAG_ATTR_LINE_WIDTH = "Line_Width";
    public static final String TAG_ATTR_LINE_STYLE = "Line_Style";
    public static final String TAG_ATTR_ARROW_STYLE_1 = "Arrow_Style1";
    public static final String TAG_ATTR_ARROW_WIDTH_1 = "Arrow_Width1";
    public static final String TAG_ATTR_ARROW_COLOR_1 = "Arrow_Color_1";
    public static final String TAG_ATTR_ARROW_STYLE_2 = "Arrow_Style2";
    public static final String TAG_ATTR_ARROW_WIDTH_2 = "Arrow_Width2";
    public static final String TAG_ATTR_ARROW_COLOR_2 = "Arrow_Color_2";
    
    /**
     * Element name that LineSAX matches by default and that getTagName reports.
     */
    public static final String TAG = "line";

    public Line()
    {
    }
    
    /* (non-Javadoc)
     * @see com.alvator.sax.IBean#getTagName()
     */
    public String getTagName()
    {
        return TAG;
    }

    /**
     * Returns false for every name, so no Line attribute is hidden; being static, it hides rather
     * than overrides the LogicalElement method.
     */
    public static boolean isHidden(String attr)
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.alvator.sax.IBean#loaded()
     */
    public void loaded()
    {
        super.loaded();
    }

    /* (non-Javadoc)
     * @see com.alvator.sax.IBean#dispose()
     */
    public void dispose()
    {
    }

    /**
     * String fields are written only when non-null, while each int field is always written, so an
     * unset coordinate appears as "0". The LogicalElement attributes are added after these.
     */
    public void copyAttrs(Element e)
    {
        if (m_LineColor != null)
        {
            e.setAttribute(TAG_ATTR_LINE_COLOR, m_LineColor);
        }
        e.setAttribute(TAG_ATTR_X1, Integer.toString(m_X1));
        e.setAttribute(TAG_ATTR_Y1, Integer.toString(m_Y1));
        e.setAttribute(TAG_ATTR_X2, Integer.toString(m_X2));
        e.setAttribute(TAG_ATTR_Y2, Integer.toString(m_Y2));
        e.setAttribute(TAG_ATTR_DIVISOR, Integer.toString(m_Divisor));
        e.setAttribute(TAG_ATTR_LINE_WIDTH, Integer.toString(m_LineWidth));
        if (m_LineStyle != null)
        {
            e.setAttribute(TAG_ATTR_LINE_STYLE, m_LineStyle);
        }
        if (m_ArrowStyle1 != null)
        {
            e.setAttribute(TAG_ATTR_ARROW_STYLE_1, m_ArrowStyle1);
        }
        e.setAttribute(TAG_ATTR_ARROW_WIDTH_1, Integer.toString(m_ArrowWidth1));
        if (m_ArrowColor1 != null)
        {
            e.setAttribute(TAG_ATTR_ARROW_COLOR_1, m_ArrowColor1);
        }
        if (m_ArrowStyle2 != null)
        {
            e.setAttribute(TAG_ATTR_ARROW_STYLE_2, m_ArrowStyle2);
        }
        e.setAttribute(TAG_ATTR_ARROW_WIDTH_2, Integer.toString(m_ArrowWidth2));
        if (m_ArrowColor2 != null)
        {
            e.setAttribute(TAG_ATTR_ARROW_COLOR_2, m_ArrowColor2);
        }
        super.copyAttrs(e);
    }

    public Object shallowCopy()
    throws
    InstantiationException,
    IllegalAccessException
    {
        // The cast throws ClassCastException unless super.shallowCopy returns a Line; the String
        // fields are then shared, which is harmless because Strings are immutable.
        Line dst = (Line)super.shallowCopy();
        dst.m_LineColor = m_LineColor;
        dst.m_X1 = m_X1;
        dst.m_Y1 = m_Y1;
        dst.m_X2 = m_X2;
        dst.m_Y2 = m_Y2;
        dst.m_Divisor = m_Divisor;
        dst.m_LineWidth = m_LineWidth;
        dst.m_LineStyle = m_LineStyle;
        dst.m_ArrowStyle1 = m_ArrowStyle1;
        dst.m_ArrowWidth1 = m_ArrowWidth1;
        dst.m_ArrowColor1 = m_ArrowColor1;
        dst.m_ArrowStyle2 = m_ArrowStyle2;
        dst.m_ArrowWidth2 = m_ArrowWidth2;
        dst.m_ArrowColor2 = m_ArrowColor2;
        return dst;
    }

    public String getLineColor()
    {
        return m_LineColor;
    }

    public void setLineColor(String lineColor)
    {
        m_LineColor = lineColor;
    }

    public int getX1()
    {
        return m_X1;
    }

    public void setX1(int x1)
    {
        m_X1 = x1;
    }

    public int getY1()
    {
        return m_Y1;
    }

    public void setY1(int y1)
    {
        m_Y1 = y1;
    }

    public int getX2()
    {
        return m_X2;
    }

    public void setX2(int x2)
    {
        m_X2 = x2;
    }

    public int getY2()
    {
        return m_Y2;
    }

    public void setY2(int y2)
    {
        m_Y2 = y2;
    }

    public int getDivisor()
    {
        return m_Divisor;
    }

    public void setDivisor(int divisor)
    {
        m_Divisor = divisor;
    }

    public int getLineWidth()
    {
        return m_LineWidth;
    }

    public void setLineWidth(int lineWidth)
    {
        m_LineWidth = lineWidth;
    }

    public String getLineStyle()
    {
        return m_LineStyle;
    }

    public void setLineStyle(String lineStyle)
    {
        m_LineStyle = lineStyle;
    }

    public String getArrowStyle1()
    {
        return m_ArrowStyle1;
    }

    public void setArrowStyle1(String arrowStyle1)
    {
        m_ArrowStyle1 = arrowStyle1;
    }

    public int getArrowWidth1()
    {
        return m_ArrowWidth1;
    }

    public void setArrowWidth1(int arrowWidth1)
    {
        m_ArrowWidth1 = arrowWidth1;
    }

    public String getArrowColor1()
    {
        return m_ArrowColor1;
    }

    public void setArrowColor1(String arrowColor1)
    {
        m_ArrowColor1 = arrowColor1;
    }

    public String getArrowStyle2()
    {
        return m_ArrowStyle2;
    }

    public void setArrowStyle2(String arrowStyle2)
    {
        m_ArrowStyle2 = arrowStyle2;
    }

    public int getArrowWidth2()
    {
        return m_ArrowWidth2;
    }

    public void setArrowWidth2(int arrowWidth2)
    {
        m_ArrowWidth2 = arrowWidth2;
    }

    public String getArrowColor2()
    {
        return m_ArrowColor2;
    }

    public void setArrowColor2(String arrowColor2)
    {
        m_ArrowColor2 = arrowColor2;
    }

    /**
     * Always builds a plain Line, whatever the runtime class of this, and fills it through
     * copyInto; the return type narrows the abstract LogicalElement.deepCopy.
     */
    public Line deepCopy()
    {
        Line line = new Line();
        copyInto(line);
        return line;
    }

    /**
     * Copies the inherited state through LogicalElement.copyInto first, then each of the 14 fields
     * declared here.
     */
    protected void copyInto(Line line)
    {
        super.copyInto(line);
        line.m_LineColor = m_LineColor;
        line.m_X1 = m_X1;
        line.m_Y1 = m_Y1;
        line.m_X2 = m_X2;
        line.m_Y2 = m_Y2;
        line.m_Divisor = m_Divisor;
        line.m_LineWidth = m_LineWidth;
        line.m_LineStyle = m_LineStyle;
        line.m_ArrowStyle1 = m_ArrowStyle1;
        line.m_ArrowWidth1 = m_ArrowWidth1;
        line.m_ArrowColor1 = m_ArrowColor1;
        line.m_ArrowStyle2 = m_ArrowStyle2;
        line.m_ArrowWidth2 = m_ArrowWidth2;
        line.m_ArrowColor2 = m_ArrowColor2;
    }

    /**
     * Null means no color was given; copyAttrs and LineSAXOut then leave the attribute out.
     */
    protected String m_LineColor;
    /**
     * LineSAX stores a value given as "Npt" as N times 20, so "12pt" is kept as 240, while a plain
     * "240" is kept as is.
     */
    protected int m_X1;
    protected int m_Y1;
    protected int m_X2;
    protected int m_Y2;
    /**
     * Parsed with the same "pt" times-20 rule as the coordinates; stays 0 when the attribute is
     * absent on a new Line.
     */
    protected int m_Divisor;
    protected int m_LineWidth;
    /**
     * Null when the attribute is absent; the arrow style and color strings below follow the same
     * rule.
     */
    protected String m_LineStyle;
    protected String m_ArrowStyle1;
    /**
     * Written out even when 0, unlike the string arrow fields.
     */
    protected int m_ArrowWidth1;
    protected String m_ArrowColor1;
    protected String m_ArrowStyle2;
    protected int m_ArrowWidth2;
    protected String m_ArrowColor2;
}
