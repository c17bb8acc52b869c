/*
 * Writes a Metadata bean back out as SAX events in a fixed order: build the attribute list, open
 * the element, run the two child-output steps, then close the element. One output overload takes
 * the element name from the bean and the other from the caller.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBeanSAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class MetadataSAXOut implements IBeanSAXOut {
    public String getTagName() {
        return "metadata";
    }

    public void output(com.alvator.sax.ISAXOut oh, com.alvator.sax.IBean b) {
        Metadata bean = (Metadata) b;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(bean, atts);

        oh.startElement(b.getTagName(), atts);
        outputChild(oh, bean);
        outputChildren(oh, bean);
        oh.endElement(b.getTagName());
    }

    public void output(com.alvator.sax.ISAXOut oh, com.alvator.sax.IBean b, String tag) {
        Metadata bean = (Metadata) b;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(bean, atts);

        oh.startElement(tag, atts);
        outputChild(oh, bean);
        outputChildren(oh, bean);
        oh.endElement(tag);
    }

    /**
     * Version is always added, so 0 is written as "0". Location is added only when non-null, so a
     * missing attribute reads back as null through MetadataSAX.
     */
    public void buildAttributes(Metadata bean, AttributesImpl atts) {

        String attrName = "version";
        atts.addAttribute("", attrName, attrName, "CDATA", Integer.toString(bean.getVersion()));

        String attrValue = bean.getLocation();
        if (null != attrValue) {
            attrName = "location";
            atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }

    }

    public void outputChild(com.alvator.sax.ISAXOut oh, Metadata bean) {
    }

    public void outputChildren(com.alvator.sax.ISAXOut oh, Metadata bean) {
    }

}
