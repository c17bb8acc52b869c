/*
 * Writes a PageHeader as one SAX element. Attributes are built first, because startElement takes
 * them, then outputChild and outputChildren write content before endElement closes the element.
 * One output overload names the element from the bean's tag name, the other from a name the caller
 * passes.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PageHeaderSAXOut extends ChunkSAXOut {

    @Override
    public String getTagName ()
    {
        return "page-header";
    }

    public void output (ISAXOut out, IBean bean)
    {
        // Any bean that is not a PageHeader makes this cast throw ClassCastException.
        PageHeader pageHeader = (PageHeader)bean;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(pageHeader, atts);
        out.startElement(bean.getTagName(), atts);
        outputChild(out, pageHeader);
        outputChildren(out, pageHeader);
        out.endElement(bean.getTagName());
    }

    public void output (ISAXOut out, IBean bean, String tagName)
    {
        PageHeader pageHeader = (PageHeader)bean;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(pageHeader, atts);
        out.startElement(tagName, atts);
        outputChild(out, pageHeader);
        outputChildren(out, pageHeader);
        out.endElement(tagName);
    }

    public void buildAttributes (PageHeader pageHeader, AttributesImpl atts)
    {
        super.buildAttributes(pageHeader, atts);
    }

    public void outputChild (ISAXOut out, PageHeader pageHeader)
    {
        super.outputChild(out, pageHeader);
    }

    public void outputChildren (ISAXOut out, PageHeader pageHeader)
    {
        super.outputChildren(out, pageHeader);
    }
}
