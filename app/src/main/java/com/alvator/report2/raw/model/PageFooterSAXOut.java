/*
 * Writes a PageFooter as one SAX element. Attributes are collected first, because startElement
 * takes them, then outputChild and outputChildren emit content before the matching endElement. One
 * output overload takes the element name from the bean's tag name, the other from a
 * caller-supplied name.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PageFooterSAXOut extends ChunkSAXOut {

    @Override
    public String getTagName ()
    {
        return "page-footer";
    }

    public void output (ISAXOut out, IBean bean)
    {
        // The cast throws ClassCastException for any bean that is not a PageFooter.
        PageFooter pageFooter = (PageFooter)bean;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(pageFooter, atts);
        out.startElement(bean.getTagName(), atts);
        outputChild(out, pageFooter);
        outputChildren(out, pageFooter);
        out.endElement(bean.getTagName());
    }

    public void output (ISAXOut out, IBean bean, String tagName)
    {
        PageFooter pageFooter = (PageFooter)bean;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(pageFooter, atts);
        out.startElement(tagName, atts);
        outputChild(out, pageFooter);
        outputChildren(out, pageFooter);
        out.endElement(tagName);
    }

    public void buildAttributes (PageFooter pageFooter, AttributesImpl atts)
    {
        super.buildAttributes(pageFooter, atts);
    }

    public void outputChild (ISAXOut out, PageFooter pageFooter)
    {
        super.outputChild(out, pageFooter);
    }

    public void outputChildren (ISAXOut out, PageFooter pageFooter)
    {
        super.outputChildren(out, pageFooter);
    }
}
