/*
 * Writes a ColumnElement back out as XML with the attribute names and "Yes"/"No" flags that
 * ColumnElementSAX reads. Each output overload builds the attributes first, then starts the
 * element, writes the single child and then the children, and finally ends the element under the
 * same tag. The two overloads differ only in where the tag comes from: the bean's own tag name or
 * a tag the caller passes. getTagName joins the three handled names with '|'.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Output Sax
 */
public class ColumnElementSAXOut extends RawElementHolderSAXOut {
	public String getTagName() {
		return "column-header|column-body|column-footer";
	}

    public void output(ISAXOut out, IBean bean) {
        ColumnElement ced = (ColumnElement)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(ced, attrs);
        // Uses the tag stored on the bean, so one writer serves all three column tags.
        out.startElement(bean.getTagName(), attrs);
        outputChild(out, ced);
        outputChildren(out, ced);
        out.endElement(bean.getTagName());
    }

    public void output(ISAXOut out, IBean bean, String tag) {
        ColumnElement ced = (ColumnElement)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(ced, attrs);
        // The caller's tag replaces the bean's, and the same tag closes the element.
        out.startElement(tag, attrs);
        outputChild(out, ced);
        outputChildren(out, ced);
        out.endElement(tag);
    }

    public void buildAttributes(ColumnElement o, AttributesImpl attrs) {
    	String sHoge;
    	String sFuga;
    	Integer iHoge;
    	Boolean bHoge;

    	sFuga = "background-style";
    	// Reads local values rather than the getters, so unset properties stay null and are left
    	// out instead of being written as defaults. The slots follow the order of ColumnElement's
    	// property table: with an offset of N, background-style is N, border-color N+1, and
    	// border-bottom N+6.
    	sHoge = (String)o.getLocalPropertyValue(ColumnElement.getIndexOffset() + 1 - 1);
        if (sHoge != null)
            attrs.addAttribute("", sFuga, sFuga, "CDATA", sHoge);
    	sFuga = "border-color";
    	sHoge = (String)o.getLocalPropertyValue(ColumnElement.getIndexOffset() + 2 - 1);
        if (sHoge != null)
            attrs.addAttribute("", sFuga, sFuga, "CDATA", sHoge);
    	sFuga = "border-width";
    	iHoge = (Integer)o.getLocalPropertyValue(ColumnElement.getIndexOffset() + 3 - 1);
        if (iHoge != null)
            attrs.addAttribute("", sFuga, sFuga, "CDATA", iHoge.toString());
    	sFuga = "border-left";
    	bHoge = (Boolean)o.getLocalPropertyValue(ColumnElement.getIndexOffset() + 4 - 1);
        // true is written as "Yes" and false as "No", the same strings initAttributes parses back.
        if (bHoge != null)
            attrs.addAttribute("", sFuga, sFuga, "CDATA", bHoge.booleanValue() ? "Yes" : "No");
    	sFuga = "border-top";
    	bHoge = (Boolean)o.getLocalPropertyValue(ColumnElement.getIndexOffset() + 5 - 1);
        if (bHoge != null)
            attrs.addAttribute("", sFuga, sFuga, "CDATA", bHoge.booleanValue() ? "Yes" : "No");
    	sFuga = "border-right";
    	bHoge = (Boolean)o.getLocalPropertyValue(ColumnElement.getIndexOffset() + 6 - 1);
        if (bHoge != null)
            attrs.addAttribute("", sFuga, sFuga, "CDATA", bHoge.booleanValue() ? "Yes" : "No");
    	sFuga = "border-bottom";
    	bHoge = (Boolean)o.getLocalPropertyValue(ColumnElement.getIndexOffset() + 7 - 1);
        if (bHoge != null)
            attrs.addAttribute("", sFuga, sFuga, "CDATA", bHoge.booleanValue() ? "Yes" : "No");

        // Parent attributes follow this class's own.
        super.buildAttributes(o, attrs);
    }

    public void outputChild(ISAXOut out, ColumnElement ce) {
        super.outputChild(out, ce);
    }

    public void outputChildren(ISAXOut out, ColumnElement ce) {
        super.outputChildren(out, ce);
    }

}
