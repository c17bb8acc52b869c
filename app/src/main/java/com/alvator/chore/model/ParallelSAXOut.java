/*
 * Writes a Parallel bean as SAX events in this order: attributes, element start, the child and
 * children steps inherited from CompositeTaskSAXOut, then the end tag. One output overload takes
 * the tag from the bean and the other from the caller.
 */
package com.alvator.chore.model;

import org.xml.sax.helpers.AttributesImpl;

public class ParallelSAXOut extends CompositeTaskSAXOut {
    public String getTagName() {
        return "parallel";
    }

    public void output(com.alvator.sax.ISAXOut oh, com.alvator.sax.IBean b) {
        Parallel bean = (Parallel) b;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(bean, atts);

        oh.startElement(b.getTagName(), atts);
        outputChild(oh, bean);
        outputChildren(oh, bean);
        oh.endElement(b.getTagName());
    }

    public void output(com.alvator.sax.ISAXOut oh, com.alvator.sax.IBean b, String tag) {
        Parallel bean = (Parallel) b;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(bean, atts);

        oh.startElement(tag, atts);
        outputChild(oh, bean);
        outputChildren(oh, bean);
        oh.endElement(tag);
    }

    public void buildAttributes(Parallel bean, AttributesImpl atts) {

        // thread-count is added only when set, and ahead of the CompositeTaskSAXOut attributes. A
        // null value therefore leaves no attribute and reads back as null through ParameterSAX's
        // sibling ParallelSAX.
        String attrValue = bean.getThreadCount();
        if (null != attrValue) {
            String attrName = "thread-count";
            atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }

        super.buildAttributes(bean, atts);
    }

    public void outputChild(com.alvator.sax.ISAXOut oh, Parallel bean) {
        super.outputChild(oh, bean);
    }

    public void outputChildren(com.alvator.sax.ISAXOut oh, Parallel bean) {
        super.outputChildren(oh, bean);
    }

}
