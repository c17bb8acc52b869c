/*
 * Writes a Font as one element whose attributes mirror those FontSAX reads. Both output methods
 * build the attributes, open the element, call the two child hooks, then close it; they differ
 * only in using the bean's tag name or a name given by the caller. Both hooks are empty here, so
 * the element has no content unless a subclass overrides them.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class FontSAXOut implements IBeanSAXOut
{
    public String getTagName()
    {
        return "font";
    }

    public void output(ISAXOut output, IBean bean)
    {
        // The cast throws ClassCastException when the bean is not a Font.
        Font               font  = (Font)bean;
        AttributesImpl    atts  = new AttributesImpl();;

        buildAttributes(font, atts);
        output.startElement(bean.getTagName(), atts);
        outputChild(output, font);
        outputChildren(output, font);
        output.endElement(bean.getTagName());
    }

    public void output(ISAXOut output, IBean bean, String name)
    {
        Font               font  = (Font)bean;
        AttributesImpl    atts  = new AttributesImpl();;

        buildAttributes(font, atts);
        output.startElement(name, atts);
        outputChild(output, font);
        outputChildren(output, font);
        output.endElement(name);
    }

    public void buildAttributes(Font font, AttributesImpl atts)
    {
        String val = null;

        if ((val = font.getFontFamily()) != null)
            atts.addAttribute("", "font-family", "font-family", "CDATA", val);
        if ((val = font.getFontWeight()) != null)
            atts.addAttribute("", "font-weight", "font-weight", "CDATA", val);
        if ((val = font.getFontStyle()) != null)
            atts.addAttribute("", "font-style", "font-style", "CDATA", val);
        if ((val = font.getFontColor()) != null)
            atts.addAttribute("", "font-color", "font-color", "CDATA", val);
        // font-size is written on every call, in the stored twentieths, while the string
        // attributes are skipped when null; the empty namespace and a local name equal to the
        // qualified name mean no namespace is used.
        atts.addAttribute("", "font-size", "font-size", "CDATA", Integer.toString(font.getFontSize()));
    }

    public void outputChild(ISAXOut output, Font font)
    {
    }

    public void outputChildren(ISAXOut output, Font font)
    {
    }
}
