/*
 * Writes a CubeRow as an element, under the bean's own tag name or a tag the caller gives. output
 * builds the attribute list, opens the element, emits single children before repeated ones, and
 * closes the element.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CubeRowSAXOut extends CubeHeaderSAXOut {
    @Override
    public String getTagName() {
        return "cube-row";
    }

    @Override
    public void output(ISAXOut out, IBean bean) {
        CubeRow v = (CubeRow) bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(v, attrs);
        out.startElement(bean.getTagName(), attrs);
        outputChild(out, v);
        outputChildren(out, v);
        out.endElement(bean.getTagName());
    }

    @Override
    public void output(ISAXOut out, IBean bean, String tag) {
        CubeRow v = (CubeRow) bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(v, attrs);
        out.startElement(tag, attrs);
        outputChild(out, v);
        outputChildren(out, v);
        out.endElement(tag);
    }


    public void buildAttributes(CubeRow v, AttributesImpl attrs) {


        // Property 1
        {
            // Local property slots start at CubeRow.getIndexOffset(): property 1 is the slot at
            // that offset and property 2 the next. A value is written only when its slot is
            // non-null, under the same names CubeRowSAX reads.
            String value = (String) v.getLocalPropertyValue(CubeRow.getIndexOffset() + 1 - 1);
            if (value != null) {String localName = "width-override-type"; attrs.addAttribute("", localName, localName, "CDATA", value); }
        }

        // Property 2

        {String localName = "width-override";
            Integer value = (Integer) v.getLocalPropertyValue(CubeRow.getIndexOffset() + 2 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.toString());
        }
        // Inherited attributes are appended after the row's own.
        super.buildAttributes(v, attrs);
    }


    public void outputChild(ISAXOut out, CubeRow v) {
        super.outputChild(out, v);
    }


    public void outputChildren(ISAXOut out, CubeRow v) {
        super.outputChildren(out, v);
    }
}
