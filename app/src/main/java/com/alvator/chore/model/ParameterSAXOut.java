/*
 * Writes a Parameter bean as one SAX element. Its attributes are gathered into an AttributesImpl,
 * then the start tag, the two child hooks, the bean's text as character data and the end tag are
 * sent to the ISAXOut in that order. The two output overloads differ only in whether the element
 * name comes from the bean or from the caller.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ParameterSAXOut implements IBeanSAXOut {

    public String getTagName() {

        return "param";

    }


    public void output(
        ISAXOut out,
        IBean _bean
    ) {

        Parameter bean = (Parameter) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);
        out.startElement(bean.getTagName(), attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        // Text is written after anything the child hooks emit, so it closes the element's content
        // just before the end tag.
        out.characters(bean.getText());
        out.endElement(bean.getTagName());

    }


    public void output(
        ISAXOut out,
        IBean _bean,
        String tag
        ) {

        Parameter bean = (Parameter) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);
        out.startElement(tag, attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        out.characters(bean.getText());
        out.endElement(tag);

    }


    public void buildAttributes(
        Parameter bean,
        AttributesImpl attrs
    ) {

        // Every parameter element is marked xml:space="preserve", so readers that honour it keep
        // whitespace in the text. It is added before key and enabled, which fixes the attribute
        // order.
        attrs.addAttribute(
            "http://www.w3.org/XML/1998/namespace",
            "space",
            "xml:space",
            "CDATA",
            "preserve");

        // Output key attribute
        String key = bean.getKey();
        if (key != null) {
            String keyName = "key";

            attrs.addAttribute(
                "",
                keyName,
                keyName,
                "CDATA",
                key);
        }

        // Output enabled attribute
        String enabledName = "enabled";
        // The Boolean has three states: null leaves the attribute out, TRUE writes "Yes" and FALSE
        // writes "No".
        Boolean enabled = bean.isEnabled();
        if (enabled != null) {
            attrs.addAttribute(
                "",
                enabledName,
                enabledName,
                "CDATA",
                enabled.booleanValue() ? "Yes" : "No");
        }

    }


    /**
     * Both hooks are empty, so a parameter element holds only its text.
     */
    public void outputChild(
        ISAXOut out,
        Parameter bean
    ) {

    }


    public void outputChildren(
        ISAXOut out,
        Parameter bean
    ) {

    }


}
