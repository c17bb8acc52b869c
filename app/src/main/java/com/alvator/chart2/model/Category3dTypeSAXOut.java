/*
 * Serializes a Category3dType as a single element. The two retain-order flags come first as
 * "Yes"/"No" attributes, followed by ChartType's attributes. The content is the ChartType children
 * followed by x-source, y-source, z-source and category-3d-ui. The element name is the bean's own
 * tag, or the caller's in the three-argument output.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class Category3dTypeSAXOut extends ChartTypeSAXOut {

    public String getTagName() {
        return "category-3d";
    }

    public void output(ISAXOut out, IBean bean) {
        Category3dType categorytype = (Category3dType) bean;
        // A fresh attribute list per call, so repeated outputs do not accumulate attributes.
        AttributesImpl attributes = new AttributesImpl();
        buildAttributes(categorytype, attributes);
        out.startElement(bean.getTagName(), attributes);
        outputChild(out, categorytype);
        outputChildren(out, categorytype);
        out.endElement(bean.getTagName());
    }

    /**
     * Same content as above, under an element name the caller chooses.
     */
    public void output(ISAXOut out, IBean bean, String tag) {
        Category3dType categorytype = (Category3dType) bean;
        AttributesImpl attributes = new AttributesImpl();
        buildAttributes(categorytype, attributes);
        out.startElement(tag, attributes);
        outputChild(out, categorytype);
        outputChildren(out, categorytype);
        out.endElement(tag);
    }

    public void buildAttributes(Category3dType bean, AttributesImpl attributes) {
        String attr;

        attr = "retain-x-order";
        // Always written, so a false flag appears explicitly as "No".
        attributes.addAttribute("", attr, attr, "CDATA", bean.isRetainXOrder() ? "Yes" : "No");

        attr = "retain-z-order";
        attributes.addAttribute("", attr, attr, "CDATA", bean.isRetainZOrder() ? "Yes" : "No");

        super.buildAttributes(bean, attributes);
    }

    public void outputChild(ISAXOut out, Category3dType bean) {
        super.outputChild(out, bean);
        // These child names match the tags Category3dTypeSAX creates delegates for, which keeps
        // writing and reading symmetric.
        out.output(bean.getXSource(), "x-source");
        out.output(bean.getYSource(), "y-source");
        out.output(bean.getZSource(), "z-source");
        out.output(bean.getCategory3dUi(), "category-3d-ui");
    }

    public void outputChildren(ISAXOut out, Category3dType bean) {
        super.outputChildren(out, bean);
    }

}
