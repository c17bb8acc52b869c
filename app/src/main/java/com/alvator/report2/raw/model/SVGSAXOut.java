/*
 * Serializes an SVG bean as an element whose attributes come only from locally set property
 * values, so unset properties still resolve to their defaults when read back. The element's body
 * starts with the embedded document under the tag "document", which SVGSAX reads back with a
 * document delegate. Attributes are built before startElement because they have to be passed with
 * it.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

public class SVGSAXOut extends RawElementSAXOut {
    public String getTagName() {
        return "svg";
    }

    /**
     * Writes under the bean's own tag name. The overload below writes under a caller-supplied one.
     */
    public void output(ISAXOut p_SAXOut, IBean p_Bean) {
        SVG elem = (SVG) p_Bean;
        org.xml.sax.helpers.AttributesImpl attrs = new org.xml.sax.helpers.AttributesImpl();
        buildAttributes(elem, attrs);

        p_SAXOut.startElement(p_Bean.getTagName(), attrs);
        outputChild(p_SAXOut, elem);
        outputChildren(p_SAXOut, elem);
        p_SAXOut.endElement(p_Bean.getTagName());
    }

    public void output(ISAXOut p_SAXOut, IBean p_Bean, String p_TagName) {
        SVG elem = (SVG) p_Bean;
        org.xml.sax.helpers.AttributesImpl attrs = new org.xml.sax.helpers.AttributesImpl();
        buildAttributes(elem, attrs);

        p_SAXOut.startElement(p_TagName, attrs);
        outputChild(p_SAXOut, elem);
        outputChildren(p_SAXOut, elem);
        p_SAXOut.endElement(p_TagName);
    }

    public void buildAttributes(SVG p_Elem,
        org.xml.sax.helpers.AttributesImpl p_Attrs) {
        // Here offset minus one is the absolute index of relative slot 0 (location). The next two
        // offsets address slots 1 and 2.
        int offset = SVG.getIndexOffset() + 1;
        String attrValue;

        attrValue = (String) p_Elem.getLocalPropertyValue(offset - 1);

        if (attrValue != null) {
            String attrQName = "location";
            p_Attrs.addAttribute("", attrQName, attrQName, "CDATA", attrValue);
        }

        offset = SVG.getIndexOffset() + 2;

        String attrQName = "image-resolution";

        Integer resolutionValue = (Integer) p_Elem.getLocalPropertyValue(
                offset - 1);

        if (resolutionValue != null) {
            p_Attrs.addAttribute("", attrQName, attrQName, "CDATA",
                resolutionValue.toString());
        }

        offset = SVG.getIndexOffset() + 3;

        attrQName = "dynamic";

        Boolean dynamicValue = (Boolean) p_Elem.getLocalPropertyValue(offset -
                1);

        if (dynamicValue != null) {
            // The dynamic flag is written as "Yes"/"No", which is the form SVGSAX parses.
            p_Attrs.addAttribute("", attrQName, attrQName, "CDATA",
                (dynamicValue.booleanValue() ? "Yes" : "No"));
        }

        // SVG's attributes are added before the superclass's.
        super.buildAttributes(p_Elem, p_Attrs);
    }

    public void outputChild(ISAXOut p_SAXOut, SVG p_Elem) {
        super.outputChild(p_SAXOut, p_Elem);
        // The document is written after the superclass's child output, under the tag "document".
        p_SAXOut.output(p_Elem.getDocument(), "document");
    }

    public void outputChildren(ISAXOut p_SAXOut, SVG p_V) {
        super.outputChildren(p_SAXOut, p_V);
    }
}
