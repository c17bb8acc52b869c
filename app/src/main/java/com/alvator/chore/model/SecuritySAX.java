/*
 * Parses a security element into a Security bean from its attributes alone. The first start of its
 * own tag reads the five attributes. Any other element, and every end event, goes to
 * BasicSAXDelegate unchanged.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class SecuritySAX
        extends BasicSAXDelegate {

    // Constructors

    public SecuritySAX() {

        this("security");

    }


    public SecuritySAX(
            String tag) {

        m_Tag = tag;
        // Unlike the task parsers, setSecurity only stores the bean and does not hand it to the
        // base.
        setSecurity(new Security());

    }


    // Accessors

    public String getTag() {

        return m_Tag;

    }


    // Method overrides

    protected void setSecurity(Security bean) {

        m_Security = bean;

    }


    public Object getObject() {

        return m_Security;

    }


    protected void doStart(
            String localName,
            Attributes attributes) {

        if (!m_AttributesInitialized) {
            if (localName.equals(m_Tag)) {
                initAttributes(attributes);
                return;
            }
        }
        super.doStart(
                localName,
                attributes);

    }


    // Protected methods
    protected void initAttributes(Attributes attributes) {

        String value = attributes.getValue("encrypted");

        if (value != null) {
            // A flag is true only for the exact string "Yes"; "yes", "true" or any other value
            // gives false. An absent attribute leaves the default of false.
            m_Security.setEncrypted("Yes".equals(value));
        }

        value = attributes.getValue("password");

        // Password and name are set even when the attribute is absent, so a missing attribute
        // stores null and SecuritySAXOut then leaves it out.
        m_Security.setPassword(value);

        value = attributes.getValue("read-only");

        if (value != null) {
            m_Security.setReadOnly("Yes".equals(value));
        }

        value = attributes.getValue("hide-internals");

        if (value != null) {
            m_Security.setHideInternals("Yes".equals(value));
        }

        value = attributes.getValue("name");

        m_Security.setName(value);

        // Base attribute handling runs after the five fields are filled.
        super.initAttributes(attributes);

    }   // method initAttributes


    protected void doEnd(
            String localName) {

        super.doEnd(localName);

    }   // method doEnd


    // Protected members
    protected Security m_Security;

    // Private members
    private String m_Tag;

}   // class SecuritySAX
