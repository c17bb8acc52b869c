/*
 * Writes a BubbleUi as one element whose attributes are the bubble settings followed by
 * AbstractUi's. Its content is the AbstractUi children followed by x-axis, y-axis, value and
 * axis-scale, the child names BubbleUiSAX reads back. The two output overloads differ only in
 * whether the element name comes from the bean or from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class BubbleUiSAXOut extends AbstractUiSAXOut {

    public String getTagName() {
        return "bubble-ui";
    }

    public void output(ISAXOut out, IBean bean) {
        BubbleUi bubbleui = (BubbleUi) bean;
        // A fresh attribute list per call, so repeated outputs do not accumulate attributes.
        AttributesImpl attributes = new AttributesImpl();
        buildAttributes(bubbleui, attributes);
        out.startElement(bean.getTagName(), attributes);
        outputChild(out, bubbleui);
        outputChildren(out, bubbleui);
        out.endElement(bean.getTagName());
    }

    /**
     * Same content as above, under an element name the caller chooses.
     */
    public void output(ISAXOut out, IBean bean, String tag) {
        BubbleUi bubbleui = (BubbleUi) bean;
        AttributesImpl attributes = new AttributesImpl();
        buildAttributes(bubbleui, attributes);
        out.startElement(tag, attributes);
        outputChild(out, bubbleui);
        outputChildren(out, bubbleui);
        out.endElement(tag);
    }

    public void buildAttributes(BubbleUi bean, AttributesImpl attributes) {
        String attr;

        attr = "diameter-ratio";
        // All three attributes are always written, even at default values; Double.toString keeps
        // enough digits to parse back to the same double, e.g. 0.75 writes "0.75".
        attributes.addAttribute("", attr, attr, "CDATA", Double.toString(bean.getDiameterRatio()));
        attr = "domain-gridlines-visible";
        // "Yes" and "No" match the reader, which maps only "Yes" to true.
        attributes.addAttribute("", attr, attr, "CDATA", bean.isDomainGridlinesVisible() ? "Yes" : "No");

        attr = "range-gridlines-visible";
        attributes.addAttribute("", attr, attr, "CDATA", bean.isRangeGridlinesVisible() ? "Yes" : "No");

        super.buildAttributes(bean, attributes);
    }

    public void outputChild(ISAXOut out, BubbleUi bean) {
        // Superclass children are emitted before the bubble-specific ones.
        super.outputChild(out, bean);
        out.output(bean.getXAxis(), "x-axis");
        out.output(bean.getYAxis(), "y-axis");
        out.output(bean.getValue(), "value");
        out.output(bean.getAxisScale(), "axis-scale");
    }

    public void outputChildren(ISAXOut out, BubbleUi bean) {
        // Adds nothing beyond the superclass children.
        super.outputChildren(out, bean);
    }

}
