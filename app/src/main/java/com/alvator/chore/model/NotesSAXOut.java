/*
 * Writes a Notes bean as one element that carries xml:space="preserve". Its content is the bean's
 * text, emitted as character data after the two child-output steps.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBeanSAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class NotesSAXOut implements IBeanSAXOut {
    public String getTagName() {
        return "notes";
    }

    public void output(com.alvator.sax.ISAXOut oh, com.alvator.sax.IBean b) {
        Notes bean = (Notes) b;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(bean, atts);

        oh.startElement(b.getTagName(), atts);
        outputChild(oh, bean);
        outputChildren(oh, bean);
        // Text follows outputChild and outputChildren, which write nothing here, so the element
        // holds only the text.
        oh.characters(bean.getText());
        oh.endElement(b.getTagName());
    }

    public void output(com.alvator.sax.ISAXOut oh, com.alvator.sax.IBean b, String tag) {
        Notes bean = (Notes) b;

        AttributesImpl atts = new AttributesImpl();
        buildAttributes(bean, atts);

        oh.startElement(tag, atts);
        outputChild(oh, bean);
        outputChildren(oh, bean);
        oh.characters(bean.getText());
        oh.endElement(tag);
    }

    public void buildAttributes(Notes bean, AttributesImpl atts) {
        // Puts "space" in the XML namespace with the value "preserve", which tells XML readers to
        // keep the text's whitespace as written.
        atts.addAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space", "CDATA", "preserve");
    }

    public void outputChild(com.alvator.sax.ISAXOut oh, Notes bean) {
    }

    public void outputChildren(com.alvator.sax.ISAXOut oh, Notes bean) {
    }

}
