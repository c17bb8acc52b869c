/*
 * Writes a RawModelElement as XML in this order: a start tag carrying lock-handles, the inherited
 * child output, the three scripts, the superclass children, and then the end tag. Only locally set
 * values are written, so values that come from styles are left out and are resolved again after
 * reading.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class RawModelElementSAXOut extends StyledElementSAXOut {

    public String getTagName() {
	return "model-element";
    }

    public void output(ISAXOut aConsumer, IBean aBean) {
	RawModelElement modelElement = (RawModelElement) aBean;
	AttributesImpl attrs = new AttributesImpl();
	buildAttributes(modelElement, attrs);
	aConsumer.startElement(aBean.getTagName(), attrs);
	outputChild(aConsumer, modelElement);
	outputChildren(aConsumer, modelElement);
	aConsumer.endElement(aBean.getTagName());
    }

    /**
     * Same output as the method above, but under a tag chosen by the caller instead of the bean's
     * own tag name.
     */
    public void output(ISAXOut aConsumer, IBean aBean, String aTag) {
	RawModelElement modelElement = (RawModelElement) aBean;
	AttributesImpl attrs = new AttributesImpl();
	buildAttributes(modelElement, attrs);
	aConsumer.startElement(aTag, attrs);
	outputChild(aConsumer, modelElement);
	outputChildren(aConsumer, modelElement);
	aConsumer.endElement(aTag);
    }

    public void buildAttributes(RawModelElement aModelElement, AttributesImpl aAttrs) {
	String attribute;

	attribute = "lock-handles";
	// The expression offset + 1 - 1 is relative slot 0, LockHandles; the raw local value is read,
	// so an unset flag writes no attribute.
	Boolean lockHandles = (Boolean) aModelElement.getLocalPropertyValue(RawModelElement.getIndexOffset() + 1 - 1);
	if (lockHandles != null) {
	    aAttrs.addAttribute("", attribute, attribute, "CDATA", (lockHandles.booleanValue() ? "Yes" : "No"));
	}
	super.buildAttributes(aModelElement, aAttrs);
    }

    public void outputChild(ISAXOut aConsumer, RawModelElement aModelElement) {
	super.outputChild(aConsumer, aModelElement);
	IBean child;
	
	// Slots 1 to 3 are the three scripts, each written under the tag RawModelElementSAX matches,
	// and null ones are skipped.
	child = (IBean) aModelElement.getLocalPropertyValue(RawModelElement.getIndexOffset() + 2 - 1);
	if (child != null) {
	    aConsumer.output(child, "render-if");
	}
	child = (IBean) aModelElement.getLocalPropertyValue(RawModelElement.getIndexOffset() + 3 - 1);
	if (child != null) {
	    aConsumer.output(child, "on-render-begin");
	}
	child = (IBean) aModelElement.getLocalPropertyValue(RawModelElement.getIndexOffset() + 4 - 1);
	if (child != null) {
	    aConsumer.output(child, "on-render-end");
	}
    }

    public void outputChildren(ISAXOut aConsumer, RawModelElement aModelElement) {
	super.outputChildren(aConsumer, aModelElement);
    }

}
