/*
 * Writes a RawElement back out as an XML element through an ISAXOut sink, mirroring the attribute
 * names the reader accepts. output builds the attribute list from the element's local property
 * slots, opens the element, writes the single child and then the children through the superclass,
 * and closes it. Properties whose slot holds null are left out, booleans are written as "Yes" or
 * "No", and integers as their decimal text, so a written element reads back to the same values.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class RawElementSAXOut extends RawModelElementSAXOut {
    /**
     * Fixed tag for this writer; the output methods themselves name the element from
     * item.getTagName() or the alias.
     */
    public String getTagName() {
        return "element";
    }

    /**
     * The item must be a RawElement or the cast throws ClassCastException; start and end events
     * use the same name so the element is balanced, with the single child written before the
     * children.
     */
    public void output(ISAXOut theSAXOut, IBean item) {
        RawElement rawElement = (RawElement) item;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(rawElement, attrs);
        theSAXOut.startElement(item.getTagName(), attrs);
        outputChild(theSAXOut, rawElement);
        outputChildren(theSAXOut, rawElement);
        theSAXOut.endElement(item.getTagName());
    }

    /**
     * Same sequence as output, but the element is named by the caller's alias, letting one
     * RawElement be written under another tag name.
     */
    public void output(ISAXOut theSAXOut, IBean item, String alias) {
        RawElement rawElement = (RawElement) item;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(rawElement, attrs);
        theSAXOut.startElement(alias, attrs);
        outputChild(theSAXOut, rawElement);
        outputChildren(theSAXOut, rawElement);
        theSAXOut.endElement(alias);
    }

    /**
     * Each property lives in a slot of the element's local property storage; property n of this
     * class, counting name as 1 through padding-bottom as 22, is read at getIndexOffset() + n - 1,
     * so the order here must match RawElement's slot layout.
     */
    public void buildAttributes(RawElement item, AttributesImpl attrs) {
    String name = null;
        String value = null;
        name = "name";
        // Worked example: if getIndexOffset() returned 10, name is read at 10 + 1 - 1 = 10 and
        // left at 10 + 4 - 1 = 13.
        value = (String) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 1 - 1);
        if (value != null) {
                    // Empty namespace URI, with local and qualified names both the attribute name
                    // and type CDATA, as for plain unqualified XML attributes.
                    attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "visible";
        Boolean visibleValue = null;
        // Each cast assumes the slot holds the declared type; a slot holding another type throws
        // ClassCastException here.
        visibleValue = (Boolean) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 2 - 1);
        if (visibleValue != null) {
        // TRUE becomes "Yes" and FALSE "No", which initAttributes on the reading side turns back
        // into the same Boolean.
        value = visibleValue.booleanValue()?"Yes":"No";
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "fill";
        Boolean fillValue = null;
        fillValue = (Boolean) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 3 - 1);
        if (fillValue != null) {
        value = fillValue.booleanValue()?"Yes":"No";
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "left";
        Integer leftValue = null;
            leftValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 4 - 1);
        if (leftValue != null) {
          // Integer.toString gives plain decimal text, for example -5 becomes "-5", which
          // Integer.valueOf parses back on reading.
          value = leftValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "top";
        Integer topValue = null;
            topValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 5 - 1);
        if (topValue != null) {
          value = topValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "width";
        Integer widthValue = null;
            widthValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 6 - 1);
        if (widthValue != null) {
          value = widthValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "height";
        Integer heightValue = null;
            heightValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 7 - 1);
        if (heightValue != null) {
          value = heightValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "border-style";
        // String slots are copied as-is; a null slot omits the attribute, while an empty string is
        // still written.
        value = (String) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 8 - 1);
        if (value != null) {
                    attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "border-width";
        Integer borderWidthValue = null;
            borderWidthValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 9 - 1);
        if (borderWidthValue != null) {
          value = borderWidthValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "border-color";
        value = (String) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 10 - 1);
        if (value != null) {
                    attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "border-left";
        Boolean borderLeftValue = null;
        borderLeftValue = (Boolean) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 11 - 1);
        if (borderLeftValue != null) {
        value = borderLeftValue.booleanValue()?"Yes":"No";
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "border-right";
        Boolean borderRightValue = null;
        borderRightValue = (Boolean) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 12 - 1);
        if (borderRightValue != null) {
        value = borderRightValue.booleanValue()?"Yes":"No";
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "border-top";
        Boolean borderTopValue = null;
        borderTopValue = (Boolean) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 13 - 1);
        if (borderTopValue != null) {
        value = borderTopValue.booleanValue()?"Yes":"No";
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "border-bottom";
        Boolean borderBottomValue = null;
        borderBottomValue = (Boolean) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 14 - 1);
        if (borderBottomValue != null) {
        value = borderBottomValue.booleanValue()?"Yes":"No";
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "border-radius";
        Integer borderRadiusValue = null;
            borderRadiusValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 15 - 1);
        if (borderRadiusValue != null) {
          value = borderRadiusValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "background-color";
        value = (String) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 16 - 1);
        if (value != null) {
                    attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "can-grow";
        Boolean growValue = null;
        growValue = (Boolean) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 17 - 1);
        if (growValue != null) {
        value = growValue.booleanValue()?"Yes":"No";
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "can-shrink";
        Boolean shrinkValue = null;
        shrinkValue = (Boolean) item.getLocalPropertyValue(RawElement.
                getIndexOffset() + 18 - 1);
        if (shrinkValue != null) {
        value = shrinkValue.booleanValue()?"Yes":"No";
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "padding-left";
        Integer paddingLeftValue = null;
            paddingLeftValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 19 - 1);
        if (paddingLeftValue != null) {
          value = paddingLeftValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "padding-right";
        Integer paddingRightValue = null;
            paddingRightValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 20 - 1);
        if (paddingRightValue != null) {
          value = paddingRightValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "padding-top";
        Integer paddingTopValue = null;
            paddingTopValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 21 - 1);
        if (paddingTopValue != null) {
          value = paddingTopValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        name = "padding-bottom";
        Integer paddingBottomValue = null;
            paddingBottomValue = (Integer) item.getLocalPropertyValue(RawElement.
                    getIndexOffset() + 22 - 1);
        if (paddingBottomValue != null) {
          value = paddingBottomValue.toString();
            attrs.addAttribute("", name, name, "CDATA", value);
        }
        // Superclass attributes are appended after these, so inherited properties appear last in
        // the attribute list, matching the reader's order of calls.
        super.buildAttributes(item, attrs);
    }

    /**
     * Delegates to the superclass; kept as a RawElement-typed override point for subclasses.
     */
    public void outputChild(ISAXOut theSAXOut, RawElement item) {
        super.outputChild(theSAXOut, item);
    }

    /**
     * Delegates to the superclass; output calls this after outputChild, so children follow the
     * single child in the written XML.
     */
    public void outputChildren(ISAXOut theSAXOut, RawElement item) {
        super.outputChildren(theSAXOut, item);
    }

}
