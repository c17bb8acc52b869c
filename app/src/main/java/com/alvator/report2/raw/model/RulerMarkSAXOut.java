package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Class to export RulerMark objects in SAX format.
 *
 * <BR>
 */
public class RulerMarkSAXOut implements IBeanSAXOut {
   
    /**
     * Returns the tag name for a RulerMark.
     * @return the string "mark".
     */
    public String getTagName() { return "mark"; }

    /**
     * Method to export the RulerMark element to SAX representation.
     * @param out the destination to export to.
     * @param obj the RulerMark element being exported.
     */
    public void output(ISAXOut out, IBean obj) {
        RulerMark rulerMark = (RulerMark) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(rulerMark, attrs);
        // The element has no content; outputChild and outputChildren write nothing for a mark.
        out.startElement(obj.getTagName(), attrs);
        outputChild(out, rulerMark);
        outputChildren(out, rulerMark);
        out.endElement(obj.getTagName());
    }

    /**
     * Method to export the RulerMark element to SAX representation. with a tag name.
     * @param out the destination to export to.
     * @param obj the RulerMark element being exported.
     * @param tagName the tag string to use for the root element.
     */
    public void output(ISAXOut out, IBean obj, String tagName) {
        RulerMark rulerMark = (RulerMark) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(rulerMark, attrs);
        out.startElement(tagName, attrs);
        outputChild(out, rulerMark);
        outputChildren(out, rulerMark);
        out.endElement(tagName);
    }

    /**
     * Method to build the attributes to the root element. 
     * @param obj the IX RulerMark.
     * @param attrs the destination to export the attributes.
     * @see RulerMark
     */
    public void buildAttributes(RulerMark obj, AttributesImpl attrs) {
        {
            String name = "value";
            // The value is always written, including 0, since an int cannot be absent.
            String value = Integer.toString(obj.getValue());
            attrs.addAttribute("", name, name, "CDATA", value);
        }
    }

    /**
     * Method to build the child content of the RulerMark.
     * @param out the destination to export to.
     * @param obj the source object.
     */
    public void outputChild(ISAXOut out, RulerMark obj) {
    }

    /**
     * Method to build the children of the RulerMark.
     * @param out the destination to export to.
     * @param obj the source object.
     */
    public void outputChildren(ISAXOut out, RulerMark obj) {
    }
}
