/*
 * Writes an AbstractFormat as one XML element with an optional type attribute. The element name is
 * either the bean's own tag name or one the caller supplies. Two empty hooks, one before the
 * other, are left for child content.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class AbstractFormatSAXOut implements IBeanSAXOut
{
    public String getTagName()
    {
        return "abstract-format";
    }

    public void output(ISAXOut aOut, IBean aBean)
    {
        AbstractFormat obj = (AbstractFormat)aBean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(obj, attrs);

        // Start and end both use the bean's tag name, so the element is always closed with the
        // name it was opened with.
        aOut.startElement(aBean.getTagName(), attrs);
        outputChild(aOut, obj);
        outputChildren(aOut, obj);
        aOut.endElement(aBean.getTagName());
    }

    public void output(ISAXOut aOut, IBean aBean, String aQName)
    {
        AbstractFormat obj = (AbstractFormat)aBean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(obj, attrs);

        aOut.startElement(aQName, attrs);
        outputChild(aOut, obj);
        outputChildren(aOut, obj);
        aOut.endElement(aQName);
    }

    public void buildAttributes(AbstractFormat obj, AttributesImpl attrs)
    {
        String type = "type";
        String elemType = obj.getType();        
        // A null type leaves the attribute out entirely, rather than writing an empty value.
        if (elemType != null)
            attrs.addAttribute("", type, type, "CDATA", elemType);        
    }

    /**
     * Both hooks are empty here. They run in order between the start and end tags, so overrides
     * write content inside the element.
     */
    public void outputChild(ISAXOut aOut, AbstractFormat obj)
    {
    }

    public void outputChildren(ISAXOut aOut, AbstractFormat obj)
    {
    }
}
