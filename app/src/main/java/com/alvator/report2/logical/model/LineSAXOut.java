/*
 * Writes a Line back out as a SAX element through an ISAXOut handler, the reverse of LineSAX.
 * output builds the attribute set, opens the element, emits child content through the
 * LogicalElementSAXOut hooks and closes the element. The name used is either the bean's own tag
 * name or one given by the caller. Integer fields are written as plain numbers, so a value LineSAX
 * scaled from "pt" reads back unchanged; for example 240 stays 240.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class LineSAXOut extends LogicalElementSAXOut
{
    public String getTagName()
    {
        return Line.TAG;
    }

    public void output(ISAXOut handler, IBean bean)
    {
        // bean must be a Line, or the cast throws ClassCastException; the element name comes from
        // bean.getTagName, which is "line" for a Line.
        Line line = (Line)bean;
        AttributesImpl attributes = new AttributesImpl();

        buildAttributes(line, attributes);
        handler.startElement(bean.getTagName(), attributes);

        outputChild(handler, line);
        outputChildren(handler, line);

        handler.endElement(bean.getTagName());
    }

    /**
     * Same steps as the other overload, but the element is opened and closed under name instead of
     * the bean's tag.
     */
    public void output(ISAXOut handler, IBean bean, String name)
    {
        Line line = (Line)bean;
        AttributesImpl attributes = new AttributesImpl();

        buildAttributes(line, attributes);
        handler.startElement(name, attributes);

        outputChild(handler, line);
        outputChildren(handler, line);

        handler.endElement(name);
    }

    /**
     * Each attribute has an empty namespace URI, the same local and qualified name, and type
     * CDATA. String fields are added only when non-null; int fields are always added, so zeros
     * appear. The Line attributes come before those added by the superclass.
     */
    public void buildAttributes(final Line line, final AttributesImpl attributes)
    {
        String value;

        value = line.getLineColor();
        if (value != null)
            attributes.addAttribute("", Line.TAG_ATTR_LINE_COLOR, Line.TAG_ATTR_LINE_COLOR, "CDATA", value);

        // Here value holds the attribute name, not its value.
        value = Line.TAG_ATTR_X1;
        attributes.addAttribute("", value, value, "CDATA", Integer.toString(line.getX1()));

        value = Line.TAG_ATTR_Y1;
        attributes.addAttribute("", value, value, "CDATA", Integer.toString(line.getY1()));

        value = Line.TAG_ATTR_X2;
        attributes.addAttribute("", value, value, "CDATA", Integer.toString(line.getX2()));

        value = Line.TAG_ATTR_Y2;
        attributes.addAttribute("", value, value, "CDATA", Integer.toString(line.getY2()));

        value = Line.TAG_ATTR_DIVISOR;
        attributes.addAttribute("", value, value, "CDATA", Integer.toString(line.getDivisor()));

        value = Line.TAG_ATTR_LINE_WIDTH;
        attributes.addAttribute("", value, value, "CDATA", Integer.toString(line.getLineWidth()));

        value = line.getLineStyle();
        if (value != null)
            attributes.addAttribute("", Line.TAG_ATTR_LINE_STYLE, Line.TAG_ATTR_LINE_STYLE, "CDATA", value);

        value =  line.getArrowStyle1();
        if (value != null)
            attributes.addAttribute("", Line.TAG_ATTR_ARROW_STYLE_1, Line.TAG_ATTR_ARROW_STYLE_1, "CDATA", value);

        value = Line.TAG_ATTR_ARROW_WIDTH_1;
        attributes.addAttribute("", value, value, "CDATA", Integer.toString(line.getArrowWidth1()));

        value = line.getArrowColor1();
        if (value != null)
            attributes.addAttribute("", Line.TAG_ATTR_ARROW_COLOR_1, Line.TAG_ATTR_ARROW_COLOR_1, "CDATA", value);

        value =  line.getArrowStyle2();
        if (value != null)
            attributes.addAttribute("", Line.TAG_ATTR_ARROW_STYLE_2, Line.TAG_ATTR_ARROW_STYLE_2, "CDATA", value);

        value = Line.TAG_ATTR_ARROW_WIDTH_2;
        attributes.addAttribute("", value, value, "CDATA", Integer.toString(line.getArrowWidth2()));

        value = line.getArrowColor2();
        if (value != null)
            attributes.addAttribute("", Line.TAG_ATTR_ARROW_COLOR_2, Line.TAG_ATTR_ARROW_COLOR_2, "CDATA", value);

        super.buildAttributes(line, attributes);
    }

    /**
     * Both hooks only delegate to the LogicalElementSAXOut versions with a Line argument.
     */
    public void outputChild(final ISAXOut handler, final Line line)
    {
        super.outputChild(handler, line);
    }

    public void outputChildren(final ISAXOut handler, final Line line)
    {
        super.outputChildren(handler, line);
    }
}
