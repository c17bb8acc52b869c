/*
 * Writes a Frame as XML through an ISAXOut writer, producing the name and state attributes and the
 * rectangle child that FrameSAX reads. Both output overloads follow the same order: build
 * attributes, start the element, write the rectangle, write further children, then end the
 * element.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class FrameSAXOut implements IBeanSAXOut
{
    public String getTagName()
    {
        return "frame";
    }

    public void output(ISAXOut writer, IBean obj)
    {
        Frame frame = (Frame) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(frame, attrs);
        writer.startElement(obj.getTagName(), attrs);
        outputChild(writer, frame);
        outputChildren(writer, frame);
        writer.endElement(obj.getTagName());
    }

    /**
     * Same as the other overload but uses the caller's tag instead of the frame's own tag name.
     */
    public void output(ISAXOut writer, IBean obj, String tag)
    {
        Frame frame = (Frame) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(frame, attrs);
        writer.startElement(tag, attrs);
        outputChild(writer, frame);
        outputChildren(writer, frame);
        writer.endElement(tag);
    }

    public void buildAttributes(Frame obj, AttributesImpl attrs)
    {
        String attrValue;
        String attrName;

        attrValue = obj.getName();
        if (attrValue != null)
        {
            attrName = "name";
            attrs.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }

        // state is written even when 0, matching Frame.copyAttrs.
        attrName = "state";
        attrValue = Integer.toString(obj.getState());
        attrs.addAttribute("", attrName, attrName, "CDATA", attrValue);
    }

    public void outputChild(ISAXOut writer, Frame obj)
    {
        writer.output(obj.getRectangle(), "rectangle");
    }

    /**
     * Empty, so only the rectangle child is written unless a subclass overrides it.
     */
    public void outputChildren(ISAXOut writer, Frame obj)
    {
    }
}
