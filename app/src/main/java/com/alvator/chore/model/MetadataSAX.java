/*
 * Reads a "metadata" element from a SAX stream into a new Metadata bean, which getObject returns.
 * The start event for the configured tag has its version and location copied onto the bean. Every
 * other start event and all end events go to BasicSAXDelegate.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

public class MetadataSAX extends BasicSAXDelegate {
    private String m_Tag;

    public MetadataSAX() {
        this("metadata");
    }

    public MetadataSAX(String tag) {
        super();
        m_Tag = tag;
        setMetadata(new Metadata());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setMetadata(Metadata node) {
        m_Metadata = node;
    }

    public Object getObject() {
        return m_Metadata;
    }

    protected Metadata m_Metadata;

    protected void doStart(String name, org.xml.sax.Attributes atts) {
        // Attributes are read only while m_AttributesInitialized is false and the name equals the
        // tag; every other start event goes to the base class.
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(atts);
        } else {
            super.doStart(name, atts);
        }
    }

    protected void initAttributes(org.xml.sax.Attributes attributes) {

        String tmpAttr = attributes.getValue("version");
        if (null != tmpAttr) {
            int tmpInt = 0;
            try {
                tmpInt = Integer.parseInt(tmpAttr);
            } catch (NumberFormatException e) {
                // A value like "12pt" lands here: the suffix is cut, "12" is parsed and multiplied
                // by 20, giving 240. Any other unparsable value keeps 0 and is not logged.
                if (tmpAttr.endsWith("pt")) {
                    tmpAttr = tmpAttr.substring(0, tmpAttr.length() - 2);
                    tmpAttr = tmpAttr.trim();
                    try {
                        tmpInt = Integer.parseInt(tmpAttr);
                        tmpInt = tmpInt * 20;
                    } catch (NumberFormatException e1) {
                        m_Log.error("Can't process Version : " + attributes.getValue("version"));
                    }
                }
            }
            m_Metadata.setVersion(tmpInt);
        }

        // An absent location stores null, replacing whatever the bean held.
        tmpAttr = attributes.getValue("location");
        m_Metadata.setLocation(tmpAttr);

        super.initAttributes(attributes);
    }

    protected void doEnd(String name) {
        super.doEnd(name);
    }

}
