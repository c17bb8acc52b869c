/*
 * Writes a Script as an element. Its attributes are xml:space, then language, then the task's own;
 * next come the task children, and last the script text as character data before the end tag. The
 * two overloads differ only in where the element name comes from.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ScriptSAXOut extends TaskSAXOut {

    public String getTagName() {

        return "script";

    }


    public void output(
        ISAXOut out,
        IBean _bean
    ) {

        Script bean = (Script) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);
        out.startElement(bean.getTagName(), attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        // Text follows any child elements, so the body comes after them inside the element.
        out.characters(bean.getText());
        out.endElement(bean.getTagName());

    }


    public void output(
        ISAXOut out,
        IBean _bean,
        String tag
        ) {

        Script bean = (Script) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);
        out.startElement(tag, attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        out.characters(bean.getText());
        out.endElement(tag);

    }


    public void buildAttributes(
        Script bean,
        AttributesImpl attrs
    ) {

        // Keeps whitespace in script bodies meaningful for readers that honour xml:space; it comes
        // before all other attributes.
        attrs.addAttribute(
            "http://www.w3.org/XML/1998/namespace",
            "space",
            "xml:space",
            "CDATA",
            "preserve");

        // Output language attribute
        String language = bean.getLanguage();
        // A null language, as left by parsing a script tag without the attribute, writes no
        // language attribute.
        if (language != null) {
            String languageName = "language";

            attrs.addAttribute(
                "",
                languageName,
                languageName,
                "CDATA",
                language);
        }

        // Base task attributes are appended after language, so they come last in the attribute
        // list.
        super.buildAttributes(bean, attrs);

    }


    public void outputChild(
        ISAXOut out,
        Script bean
    ) {

        super.outputChild(out, bean);

    }


    public void outputChildren(
        ISAXOut out,
        Script bean
    ) {

        super.outputChildren(out, bean);

    }


}
