/*
 * Writes a Category3dUi as one element. The camera-x, camera-y and camera-z attributes come first,
 * followed by AbstractUi's. The content is the AbstractUi children followed by x-axis, y-axis and
 * z-axis, matching what Category3dUiSAX reads. Both output overloads build the same content; only
 * the source of the element name differs.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class Category3dUiSAXOut extends AbstractUiSAXOut {

    public String getTagName() {
        return "category-3d-ui";
    }

    public void output(ISAXOut out, IBean bean) {
        Category3dUi category3dui = (Category3dUi) bean;
        // A fresh attribute list per call, so repeated outputs do not accumulate attributes.
        AttributesImpl attributes = new AttributesImpl();
        buildAttributes(category3dui, attributes);
        out.startElement(bean.getTagName(), attributes);
        outputChild(out, category3dui);
        outputChildren(out, category3dui);
        out.endElement(bean.getTagName());
    }

    public void output(ISAXOut out, IBean bean, String tag) {
        Category3dUi category3dui = (Category3dUi) bean;
        AttributesImpl attributes = new AttributesImpl();
        buildAttributes(category3dui, attributes);
        out.startElement(tag, attributes);
        outputChild(out, category3dui);
        outputChildren(out, category3dui);
        out.endElement(tag);
    }

    public void buildAttributes(Category3dUi bean, AttributesImpl attributes) {
        String attr;

        attr = "camera-x";
        // Written unconditionally, defaults included; Double.toString output parses back to the
        // same double in the reader.
        attributes.addAttribute("", attr, attr, "CDATA", Double.toString(bean.getCameraX()));
        attr = "camera-y";
        attributes.addAttribute("", attr, attr, "CDATA", Double.toString(bean.getCameraY()));
        attr = "camera-z";
        attributes.addAttribute("", attr, attr, "CDATA", Double.toString(bean.getCameraZ()));

        super.buildAttributes(bean, attributes);
    }

    public void outputChild(ISAXOut out, Category3dUi bean) {
        super.outputChild(out, bean);
        // Axis children follow the superclass children, each under the tag Category3dUiSAX hands
        // to an AxisSAX.
        out.output(bean.getXAxis(), "x-axis");
        out.output(bean.getYAxis(), "y-axis");
        out.output(bean.getZAxis(), "z-axis");
    }

    public void outputChildren(ISAXOut out, Category3dUi bean) {
        // Adds nothing beyond the superclass children.
        super.outputChildren(out, bean);
    }

}
