/*
 * Writes a SectionInvocation as a SAX element. It first adds attributes for the values set on the
 * bean, then wraps the parameters in a "parameters" element. Both output overloads run the same
 * steps and differ only in the element name: the bean's own tag name or a given tag. Values come
 * from getLocalPropertyValue, so defaults from getDefaultPropertyValue are never written.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SectionInvocationSAXOut implements IBeanSAXOut {
    
    public String getTagName() {
        return "section-invocation";
    }
    
    public void output(ISAXOut dest, IBean bean) {
        SectionInvocation ss = (SectionInvocation)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(ss, attrs);
        dest.startElement(bean.getTagName(), attrs);
        outputChild(dest, ss);
        outputChildren(dest, ss);
        dest.endElement(bean.getTagName());
    }
    
    public void output(ISAXOut dest, IBean bean, String tag) {
        SectionInvocation ss = (SectionInvocation)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(ss, attrs);
        dest.startElement(tag, attrs);
        outputChild(dest, ss);
        outputChildren(dest, ss);
        dest.endElement(tag);
    }
    
    public void buildAttributes(SectionInvocation ss, AttributesImpl attrs) {
        String attrName;
        // Null fields are skipped, so an unset attribute reads back as null when parsed.
        String val = (String)ss.getLocalPropertyValue(SectionInvocation.getIndexOffset());
        if (val != null) {
            attrName = "report";
            attrs.addAttribute("", attrName, attrName, "CDATA", val);
        }
        val = (String)ss.getLocalPropertyValue(SectionInvocation.getIndexOffset() + 1);
        if (val != null) {
            attrName = "section";
            attrs.addAttribute("", attrName, attrName, "CDATA", val);
        }
        val = (String)ss.getLocalPropertyValue(SectionInvocation.getIndexOffset() + 2);
        if (val != null) {
            attrName = "data-source";
            attrs.addAttribute("", attrName, attrName, "CDATA", val);
        }
        attrName = "enabled";
        // Example: a bean set disabled gets enabled="No", the spelling SectionInvocationSAX turns
        // back into FALSE.
        Boolean bival = (Boolean)ss.getLocalPropertyValue(SectionInvocation.getIndexOffset() + 3);
        if (bival != null) {
            val = bival.booleanValue() ? "Yes" : "No";
            attrs.addAttribute("", attrName, attrName, "CDATA", val);
        }
    }
    
    /**
     * Empty hook, called after the start tag and before the parameters.
     */
    public void outputChild(ISAXOut dest, SectionInvocation ss) {
    }
    
    public void outputChildren(ISAXOut dest, SectionInvocation ss) {
        // The wrapper is written even with no parameters, giving an empty "parameters" element.
        dest.startElement("parameters", new AttributesImpl());
        dest.output(ss.getParameterIterator());
        dest.endElement("parameters");
    }
}
