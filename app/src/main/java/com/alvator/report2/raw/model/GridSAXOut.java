/*
 * Writes a Grid back out as SAX events. output builds the attribute list, opens the element, emits
 * the format and control-source children followed by any further children, and then closes the
 * element. buildAttributes and outputChild read only the Grid's locally set values by property
 * index, so properties left null are omitted and defaults are never written. Booleans are written
 * as "Yes" or "No", the form GridSAX reads back.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Sax output processing for Grid.
 */
public class GridSAXOut extends TextElementSAXOut {
    @Override
    public String getTagName() {
        return("grid");
    }

    @Override
    public void output(ISAXOut output, IBean bean) {
        Grid t = (Grid)bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(t, atts);
        // The element name comes from the bean itself; the overload below lets the caller supply
        // another name, matching GridSAX's tag constructor.
        output.startElement(bean.getTagName(), atts);
        outputChild(output, t);
        outputChildren(output, t);
        output.endElement(bean.getTagName());
    }

    @Override
    public void output(ISAXOut output, IBean bean, String tag) {
        Grid t = (Grid)bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(t, atts);
        output.startElement(tag, atts);
        outputChild(output, t);
        outputChildren(output, t);
        output.endElement(tag);
    }

/**
 * Each index is Grid.getIndexOffset() plus the property's 1-based position minus one; with an
 * offset of 0, locale reads index 0 and box-color reads index 8. Positions 5 and 6 are skipped
 * here because outputChild writes format and control-source as child elements, not as attributes.
 */
public void buildAttributes(Grid t, AttributesImpl atts) {
        String tag;
        Object oValue;
        tag = "locale";
        // This is the local value only, so a property that was never set yields null and gets no
        // attribute.
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 1 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((Locale) oValue).toString());
        }
        tag = "auto-wrap";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 2 - 1);
        if (oValue != null) {
            // TRUE becomes "Yes" and FALSE becomes "No", which GridSAX's exact "Yes" comparison
            // turns back into the same Boolean.
            atts.addAttribute("", tag, tag, "CDATA",
                            ((Boolean) oValue).booleanValue() ? "Yes" : "No");
        }
        tag = "line-grid-mode";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 3 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((String) oValue));
        }
        tag = "line-grid-progression";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 4 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((String) oValue));
        }
        tag = "writing-mode";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 7 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((String) oValue));
        }
        tag = "glyph-orientation";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 8 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((String) oValue));
        }
        tag = "box-color";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 9 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((String) oValue));
        }
        tag = "box-border-side";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 10 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((Boolean) oValue).booleanValue() ? "Yes" : "No");
        }
        tag = "box-border-top";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 11 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((Boolean) oValue).booleanValue() ? "Yes" : "No");
        }
        tag = "box-border-bottom";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 12 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((Boolean) oValue).booleanValue() ? "Yes" : "No");
        }
        tag = "box-border-height";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 13 - 1);
        if (oValue != null) {
            // Integer.toString gives plain decimal text such as "-3", which Integer.valueOf in
            // GridSAX parses back.
            atts.addAttribute("", tag, tag, "CDATA",
                            ((Integer) oValue).toString());
        }
        tag = "char-offset-x";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 14 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((Integer) oValue).toString());
        }
        tag = "char-offset-y";
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 15 - 1);
        if (oValue != null) {
            atts.addAttribute("", tag, tag, "CDATA",
                            ((Integer) oValue).toString());
        }
        // Base-class attributes are appended after Grid's own, so Grid's attributes come first in
        // the element.
        super.buildAttributes(t, atts);
    }

    public void outputChild(ISAXOut output, Grid t) {
        // The base class's child elements are emitted before format and control-source.
        super.outputChild(output, t);
        Object oValue;
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 5 - 1);
        if (oValue != null) {
            // Written under the fixed names that GridSAX.doStart recognises, so a round trip
            // reaches the right delegate.
            output.output((IBean) oValue, "format");
        }
        oValue = t.getLocalPropertyValue(Grid.getIndexOffset() + 6 - 1);
        if (oValue != null) {
            output.output((IBean) oValue, "control-source");
        }
    }

    public void outputChildren(ISAXOut output, Grid t) {
        // Grid adds no further children of its own, so this only forwards to the base class.
        super.outputChildren(output, t);
    }
}
