/*
 * Writes a Detail bean out as one XML element through the SAX output sink. Each output method
 * builds the attributes, opens the element, writes the single child and then the children through
 * the superclass, and closes it. The keep-with-next attribute is added only when its local
 * property has been set.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DetailSAXOut extends TOCElementHolderSAXOut {

    public String getTagName() {
        return "detail";
    }

    public void output(ISAXOut output, IBean bean) {
    	Detail detail = (Detail)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(detail, attrs);
        output.startElement(bean.getTagName(), attrs);
        outputChild(output, detail);
        outputChildren(output, detail);
        output.endElement(bean.getTagName());
    }

    /**
     * Same sequence as the other output method, but the caller chooses the element name.
     */
    public void output(ISAXOut output, IBean bean, String tagName) {
    	Detail detail = (Detail)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(detail, attrs);
        output.startElement(tagName, attrs);
        outputChild(output, detail);
        outputChildren(output, detail);
        output.endElement(tagName);
    }
    
    public void buildAttributes(Detail detail, AttributesImpl attrs) {
        // The first local property slot past the class offset holds keep-with-next; when it is
        // null the attribute is left out rather than written as No.
        Boolean keepWithNext = (Boolean)detail.getLocalPropertyValue(Detail.getIndexOffset() + 1 - 1);
        if (keepWithNext != null)
            attrs.addAttribute("","keep-with-next", "keep-with-next", "CDATA", keepWithNext.booleanValue() ? "Yes" : "No");
        // The superclass attributes are appended after keep-with-next, so keep-with-next comes
        // first in the attribute list.
        super.buildAttributes(detail, attrs);
    }

    public void outputChild(ISAXOut output, Detail detail) {
        super.outputChild(output, detail);
    }

    public void outputChildren(ISAXOut output, Detail detail) {
        super.outputChildren(output, detail);
    }

}
