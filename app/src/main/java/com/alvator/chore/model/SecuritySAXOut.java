/*
 * Writes a Security bean as an element with attributes only, in the fixed order encrypted,
 * password, read-only, hide-internals, name. The three flags are always present as "Yes" or "No",
 * while password and name appear only when non-null, which matches what SecuritySAX reads back.
 * The two output overloads differ only in where the element name comes from.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SecuritySAXOut implements IBeanSAXOut {

    public String getTagName() {

        return "security";

    }


    public void output(
        ISAXOut out,
        IBean _bean
    ) {

        Security bean = (Security) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);
        // The child hooks are empty, so this writes a start and an end with nothing between them.
        out.startElement(bean.getTagName(), attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        out.endElement(bean.getTagName());

    }


    public void output(
        ISAXOut out,
        IBean _bean,
        String tag
        ) {

        Security bean = (Security) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);
        out.startElement(tag, attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        out.endElement(tag);

    }


    public void buildAttributes(
        Security bean,
        AttributesImpl attrs
    ) {

        // Output encrypted attribute
        String encryptedName = "encrypted";

        // Uses the same "Yes" spelling that SecuritySAX tests for, so a flag survives a round
        // trip; for example, isEncrypted true writes "Yes" and parses back to true.
        attrs.addAttribute(
            "",
            encryptedName,
            encryptedName,
            "CDATA",
            bean.isEncrypted() ? "Yes" : "No");

        // Output password attribute
        String password = bean.getPassword();
        // Skipped when null, so parsing the output leaves the password null again; name works the
        // same way below.
        if (password != null) {
            String passwordName = "password";

            attrs.addAttribute(
                "",
                passwordName,
                passwordName,
                "CDATA",
                password);
        }

        // Output read-only attribute
        String readOnlyName = "read-only";

        attrs.addAttribute(
            "",
            readOnlyName,
            readOnlyName,
            "CDATA",
            bean.isReadOnly() ? "Yes" : "No");

        // Output hide-internals attribute
        String hideInternalsName = "hide-internals";

        attrs.addAttribute(
            "",
            hideInternalsName,
            hideInternalsName,
            "CDATA",
            bean.isHideInternals() ? "Yes" : "No");

        // Output name attribute
        String name = bean.getName();
        if (name != null) {
            String nameName = "name";

            attrs.addAttribute(
                "",
                nameName,
                nameName,
                "CDATA",
                name);
        }

    }


    /**
     * Both hooks write nothing, because Security has no child elements.
     */
    public void outputChild(
        ISAXOut out,
        Security bean
    ) {

    }


    public void outputChildren(
        ISAXOut out,
        Security bean
    ) {

    }


}
