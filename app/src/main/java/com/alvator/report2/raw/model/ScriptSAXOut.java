/*
 * Writes a Script back out as an element. xml:space="preserve" is always emitted, and language is
 * emitted when it is set. The script text follows as character data, so whitespace added by
 * addText survives a later parse. The child hooks write nothing, so the text is the element's only
 * content.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

public class ScriptSAXOut implements IBeanSAXOut {
    public String getTagName() {
        // The five tag names this writer serves, joined with "|", matching those recognized by
        // ScriptSAX.
        return "render-if|on-render-begin|on-render-end|on-layout|function-definitions";
    }

    public void output(ISAXOut p_SAXOut, IBean p_Value) {
        Script script = (Script) p_Value;
        org.xml.sax.helpers.AttributesImpl attrs = new org.xml.sax.helpers.AttributesImpl();
        buildAttributes(script, attrs);

        // The bean's own tag name is used, since one writer serves all five script tags.
        p_SAXOut.startElement(p_Value.getTagName(), attrs);
        outputChild(p_SAXOut, script);
        outputChildren(p_SAXOut, script);
        // The text is written after the (empty) child hooks and before the end tag.
        p_SAXOut.characters(script.getText());
        p_SAXOut.endElement(p_Value.getTagName());
    }

    public void output(ISAXOut p_SAXOut, IBean p_Value, String p_TagName) {
        Script script = (Script) p_Value;
        org.xml.sax.helpers.AttributesImpl attrs = new org.xml.sax.helpers.AttributesImpl();
        buildAttributes(script, attrs);

        p_SAXOut.startElement(p_TagName, attrs);
        outputChild(p_SAXOut, script);
        outputChildren(p_SAXOut, script);
        p_SAXOut.characters(script.getText());
        p_SAXOut.endElement(p_TagName);
    }

    public void buildAttributes(Script p_S,
        org.xml.sax.helpers.AttributesImpl p_Attrs) {
        // Ensure all whitespace gets preserved
        String attrQName = "http://www.w3.org/XML/1998/namespace";
        String attrType = "CDATA";
        String attrName = "space";
        String attrValue = "preserve";
        p_Attrs.addAttribute(attrQName, attrName, "xml:" + attrName, attrType,
            attrValue);
        attrValue = p_S.getLanguage();

        // An unset language is omitted, so ScriptSAX reads it back as null.
        if (attrValue != null) {
            attrType = "CDATA";
            attrName = "language";
            p_Attrs.addAttribute("", attrName, attrName, attrType, attrValue);
        }
    }

    public void outputChild(ISAXOut p_SAXOut, Script p_Value) {
    }

    public void outputChildren(ISAXOut p_SAXOut, Script p_Value) {
    }
}
