/*
 * Parses the attributes of a line element from a SAX stream into a Line. The constructor creates
 * the Line and hands it to LogicalElementSAX through setLine, so the superclass fills its shared
 * fields into the same object that getObject returns. On a start event for the configured tag
 * while m_AttributesInitialized is false, initAttributes reads each Line attribute and then lets
 * the superclass read its own; every other start event goes to the superclass. Each numeric
 * attribute accepts either a plain integer or an integer followed by "pt", and the latter is
 * stored multiplied by 20.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class LineSAX extends LogicalElementSAX
{
    public LineSAX()
    {
        // Matches elements named by Line.TAG.
        this(Line.TAG);
    }

    /**
     * The tag lets the same parser read an element of another name into a Line.
     */
    public LineSAX(final String tag)
    {
        m_Tag = tag;

        setLine(new Line());
    }

    public String getTag()
    {
        return m_Tag;
    }

    /**
     * @param line The Line to set.
     */
    protected void setLine(final Line line)
    {
        this.m_Line = line;
        setLogicalElement(line);
    }

    public Object getObject()
    {
        return m_Line;
    }

    protected void doStart(final String element, final Attributes attributes)
    {
        // Only a matching start while m_AttributesInitialized is false reads attributes here;
        // nested elements, and the matching tag once the flag is set, go to
        // LogicalElementSAX.doStart. This class never sets the flag itself.
        if (!m_AttributesInitialized && element.equals(m_Tag))
        {
            initAttributes(attributes);
        }
        else
        {
            super.doStart(element, attributes);
        }
    }

    /**
     * String attributes are copied straight, so an absent one sets the field to null. Each int
     * attribute, when present, goes through the same steps: a plain integer is stored as is;
     * otherwise a value ending in "pt" is stripped, trimmed and parsed, and the result is
     * multiplied by 20, so "12 pt" becomes 240. An absent int attribute leaves the field as it
     * was.
     */
    protected void initAttributes(final Attributes attributes)
    {
        m_Line.setLineColor(attributes.getValue("Line_Color"));
        String value = attributes.getValue(Line.TAG_ATTR_X1);
        if (value != null)
        {
            int ivalue = 0;
            try
            {
                ivalue = Integer.parseInt(value);
            }
            catch(NumberFormatException nfe)
            {
                // index is the length of the "pt" suffix, or 0 when there is none; with no suffix
                // the value is dropped without logging and 0 is stored.
                int index = value.endsWith("pt") ? 2 : 0;
                if (index > 0)
                {
                    value = value.substring(0, value.length() - index).trim();
                    try
                    {
                        ivalue = Integer.parseInt(value);
                        // Plain int multiplication, so a point value above 107374182 wraps around
                        // instead of failing.
                        ivalue *= 20; // point
                    }
                    catch(NumberFormatException nfe2)
                    {
                        // parseInt threw before assigning, so ivalue is still 0, and 0 is what
                        // gets stored.
                        m_Log.error("Can't process X1 : "+attributes.getValue(Line.TAG_ATTR_X1));
                    }
                }
            }
            // Reached for every present value, including one that failed both parses.
            m_Line.setX1(ivalue);
        }
        value = attributes.getValue(Line.TAG_ATTR_Y1);
        if (value != null)
        {
            int ivalue = 0;
            try
            {
                ivalue = Integer.parseInt(value);
            }
            catch(NumberFormatException nfe)
            {
                int index = value.endsWith("pt") ? 2 : 0;
                if (index > 0)
                {
                    value = value.substring(0, value.length() - index).trim();
                    try
                    {
                        ivalue = Integer.parseInt(value);
                        ivalue *= 20; // point
                    }
                    catch(NumberFormatException nfe2)
                    {
                        m_Log.error("Can't process Y1 : "+attributes.getValue(Line.TAG_ATTR_Y1));
                    }
                }
            }
            m_Line.setY1(ivalue);
        }
        value = attributes.getValue(Line.TAG_ATTR_X2);
        if (value != null)
        {
            int ivalue = 0;
            try
            {
                ivalue = Integer.parseInt(value);
            }
            catch(NumberFormatException nfe)
            {
                int index = value.endsWith("pt") ? 2 : 0;
                if (index > 0)
                {
                    value = value.substring(0, value.length() - index).trim();
                    try
                    {
                        ivalue = Integer.parseInt(value);
                        ivalue *= 20; // point
                    }
                    catch(NumberFormatException nfe2)
                    {
                        m_Log.error("Can't process X2 : "+attributes.getValue(Line.TAG_ATTR_X2));
                    }
                }
            }
            m_Line.setX2(ivalue);
        }
        value = attributes.getValue(Line.TAG_ATTR_Y2);
        if (value != null)
        {
            int ivalue = 0;
            try
            {
                ivalue = Integer.parseInt(value);
            }
            catch(NumberFormatException nfe)
            {
                int index = value.endsWith("pt") ? 2 : 0;
                if (index > 0)
                {
                    value = value.substring(0, value.length() - index).trim();
                    try
                    {
                        ivalue = Integer.parseInt(value);
                        ivalue *= 20; // point
                    }
                    catch(NumberFormatException nfe2)
                    {
                        m_Log.error("Can't process Y2 : "+attributes.getValue(Line.TAG_ATTR_Y2));
                    }
                }
            }
            m_Line.setY2(ivalue);
        }
        // The divisor takes the same "pt" rule as the coordinates, so "3pt" stores 60.
        value = attributes.getValue(Line.TAG_ATTR_DIVISOR);
        if (value != null)
        {
            int ivalue = 0;
            try
            {
                ivalue = Integer.parseInt(value);
            }
            catch(NumberFormatException nfe)
            {
                int index = value.endsWith("pt") ? 2 : 0;
                if (index > 0)
                {
                    value = value.substring(0, value.length() - index).trim();
                    try
                    {
                        ivalue = Integer.parseInt(value);
                        ivalue *= 20; // point
                    }
                    catch(NumberFormatException nfe2)
                    {
                        m_Log.error("Can't process Divisor : "+attributes.getValue(Line.TAG_ATTR_DIVISOR));
                    }
                }
            }
            m_Line.setDivisor(ivalue);
        }
        // Line width follows the same rule; "1pt" stores 20.
        value = attributes.getValue(Line.TAG_ATTR_LINE_WIDTH);
        if (value != null)
        {
            int ivalue = 0;
            try
            {
                ivalue = Integer.parseInt(value);
            }
            catch(NumberFormatException nfe)
            {
                int index = value.endsWith("pt") ? 2 : 0;
                if (index > 0)
                {
                    value = value.substring(0, value.length() - index).trim();
                    try
                    {
                        ivalue = Integer.parseInt(value);
                        ivalue *= 20; // point
                    }
                    catch(NumberFormatException nfe2)
                    {
                        m_Log.error("Can't process LineWidth : "+attributes.getValue(Line.TAG_ATTR_LINE_WIDTH));
                    }
                }
            }
            m_Line.setLineWidth(ivalue);
        }
        // Read by literal names equal to Line.TAG_ATTR_LINE_STYLE and Line.TAG_ATTR_ARROW_STYLE_1;
        // an absent attribute stores null.
        m_Line.setLineStyle(attributes.getValue("Line_Style"));
        m_Line.setArrowStyle1(attributes.getValue("Arrow_Style1"));
        // Both arrow widths are parsed exactly like the coordinates.
        value = attributes.getValue(Line.TAG_ATTR_ARROW_WIDTH_1);
        if (value != null)
        {
            int ivalue = 0;
            try
            {
                ivalue = Integer.parseInt(value);
            }
            catch(NumberFormatException nfe)
            {
                int index = value.endsWith("pt") ? 2 : 0;
                if (index > 0)
                {
                    value = value.substring(0, value.length() - index).trim();
                    try
                    {
                        ivalue = Integer.parseInt(value);
                        ivalue *= 20; // point
                    }
                    catch(NumberFormatException nfe2)
                    {
                        m_Log.error("Can't process ArrowWidth1 : "+attributes.getValue(Line.TAG_ATTR_ARROW_WIDTH_1));
                    }
                }
            }
            m_Line.setArrowWidth1(ivalue);
        }
        m_Line.setArrowColor1(attributes.getValue("Arrow_Color_1"));
        m_Line.setArrowStyle2(attributes.getValue("Arrow_Style2"));
        value = attributes.getValue(Line.TAG_ATTR_ARROW_WIDTH_2);
        if (value != null)
        {
            int ivalue = 0;
            try
            {
                ivalue = Integer.parseInt(value);
            }
            catch(NumberFormatException nfe)
            {
                int index = value.endsWith("pt") ? 2 : 0;
                if (index > 0)
                {
                    value = value.substring(0, value.length() - index).trim();
                    try
                    {
                        ivalue = Integer.parseInt(value);
                        ivalue *= 20; // point
                    }
                    catch(NumberFormatException nfe2)
                    {
                        m_Log.error("Can't process ArrowWidth2 : "+attributes.getValue(Line.TAG_ATTR_ARROW_WIDTH_2));
                    }
                }
            }
            m_Line.setArrowWidth2(ivalue);
        }
        m_Line.setArrowColor2(attributes.getValue("Arrow_Color_2"));

        // The superclass reads its own attributes after the Line fields, working on the same Line
        // registered through setLine.
        super.initAttributes(attributes);
    }

    protected void doEnd(final String element)
    {
        // Adds nothing; all end-tag handling is in LogicalElementSAX.
        super.doEnd(element);
    }

    /**
     * Element name compared against in doStart.
     */
    private String m_Tag;
    /**
     * The object being filled; the same instance is registered with the superclass.
     */
    protected Line m_Line;
}
