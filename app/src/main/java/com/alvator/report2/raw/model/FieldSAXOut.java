/*
 * Writes a Field out as XML, mirroring what FieldSAX reads. Attributes come from the first five
 * local property slots past the class offset, and each one is written only when its slot is
 * non-null. The next two slots are written as nested format and control-source elements after the
 * superclass child content.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

public class FieldSAXOut extends TextElementSAXOut {

    public String getTagName() {
        return "field";
    }

    public void output(ISAXOut output, IBean bean) {
        Field field = (Field)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(field, attrs);
        output.startElement(bean.getTagName(), attrs);
        outputChild(output, field);
        outputChildren(output, field);
        output.endElement(bean.getTagName());
    }

    /**
     * Same sequence as the other output method, but the caller chooses the element name.
     */
    public void output(ISAXOut output, IBean bean, String tagName) {
        Field field = (Field)bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(field, attrs);
        output.startElement(tagName, attrs);
        outputChild(output, field);
        outputChildren(output, field);
        output.endElement(tagName);
    }

    
    public void buildAttributes(Field field, AttributesImpl attrs) {
        // Slots offset+0 to offset+4 hold locale, hide-duplicates, auto-wrap, orientation and
        // line-height. These positions must stay in step with Field's property layout.
        Locale locale = (Locale)field.getLocalPropertyValue(Field.getIndexOffset() + 1 - 1);
        if (locale != null)
            attrs.addAttribute("","locale", "locale", "CDATA", locale.toString());

        Boolean hideDuplicates = (Boolean)field.getLocalPropertyValue(Field.getIndexOffset() + 2 - 1);
        if (hideDuplicates != null)
            attrs.addAttribute("","hide-duplicates", "hide-duplicates", "CDATA", hideDuplicates.booleanValue() ? "Yes" : "No");

        Boolean autoWrap = (Boolean)field.getLocalPropertyValue(Field.getIndexOffset() + 3 - 1);
        if (autoWrap != null)
            attrs.addAttribute("","auto-wrap", "auto-wrap", "CDATA", autoWrap.booleanValue() ? "Yes" : "No");

        Integer orientation = (Integer)field.getLocalPropertyValue(Field.getIndexOffset() + 4 - 1);
        if (orientation != null)
            attrs.addAttribute("","orientation", "orientation", "CDATA", orientation.toString());

        String lineHeight = (String)field.getLocalPropertyValue(Field.getIndexOffset() + 5 - 1);
        if (lineHeight != null)
            attrs.addAttribute("","line-height", "line-height", "CDATA", lineHeight);
        // The superclass attributes follow the field's own attributes.
        super.buildAttributes(field, attrs);
    }

    public void outputChild(ISAXOut output, Field field) {
        // Superclass content goes first, then format, then control-source. The element names used
        // here are the ones FieldSAX dispatches on when reading.
        super.outputChild(output, field);        
        IBean format = (IBean)field.getLocalPropertyValue(Field.getIndexOffset() + 6 - 1);
        if (format != null)
            output.output(format, "format");
        IBean controlSource = (IBean)field.getLocalPropertyValue(Field.getIndexOffset() + 7 - 1);
        if (controlSource != null)
            output.output(controlSource, "control-source");
    }

    public void outputChildren(ISAXOut output, Field field) {
        super.outputChildren(output, field);
    }

}
