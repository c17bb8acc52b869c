/*
 * Writes an OnFailure bean as SAX events, adding its retry attribute ahead of the attributes,
 * child and children output of CompositeTaskSAXOut. The two output overloads differ only in
 * whether the element name comes from the bean or from the caller.
 */
package com.alvator.chore.model;

import org.xml.sax.helpers.AttributesImpl;

public class OnFailureSAXOut extends CompositeTaskSAXOut {
    public String getTagName() {
        return "on-failure";
    }

    public void output(com.alvator.sax.ISAXOut oh, com.alvator.sax.IBean b) {
        OnFailure bean = (OnFailure) b;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(bean, atts);

        oh.startElement(b.getTagName(), atts);
        outputChild(oh, bean);
        outputChildren(oh, bean);
        oh.endElement(b.getTagName());
    }

    public void output(com.alvator.sax.ISAXOut oh, com.alvator.sax.IBean b, String tag) {
        OnFailure bean = (OnFailure) b;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(bean, atts);

        oh.startElement(tag, atts);
        outputChild(oh, bean);
        outputChildren(oh, bean);
        oh.endElement(tag);
    }

    public void buildAttributes(OnFailure bean, AttributesImpl atts) {

        String attrName = "retry";
        // Retry is always written, so the default appears as retry="0" and reads back as 0.
        atts.addAttribute("", attrName, attrName, "CDATA", Integer.toString(bean.getRetry()));

        super.buildAttributes(bean, atts);
    }

    public void outputChild(com.alvator.sax.ISAXOut oh, OnFailure bean) {
        // Only the CompositeTaskSAXOut output runs for this step.
        super.outputChild(oh, bean);
    }

    public void outputChildren(com.alvator.sax.ISAXOut oh, OnFailure bean) {
        super.outputChildren(oh, bean);
    }

}
