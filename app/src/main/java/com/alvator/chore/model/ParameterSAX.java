/*
 * Reads a "param" element from SAX into a new Parameter bean. The matching start event sets key
 * and enabled, and character data outside nested delegates becomes the parameter's text.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

public class ParameterSAX extends BasicSAXDelegate {
    private String m_Tag;

    public ParameterSAX() {
        this("param");
    }

    public ParameterSAX(String tag) {
        super();
        m_Tag = tag;
        setParameter(new Parameter());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setParameter(Parameter node) {
        m_Parameter = node;
    }

    public Object getObject() {
        return m_Parameter;
    }

    protected Parameter m_Parameter;

    public void characters(char[] ch, int start, int length)
    throws org.xml.sax.SAXException
    {
        // Chunks are appended rather than replacing the value, since a SAX parser may split one
        // text run across several calls.
        if (m_Delegate != null)
            m_Delegate.characters(ch, start, length);
        else
            m_Parameter.addText(new String(ch, start, length));
    }

    protected void doStart(String name, org.xml.sax.Attributes atts) {
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(atts);
        } else {
            super.doStart(name, atts);
        }
    }

    protected void initAttributes(org.xml.sax.Attributes attributes) {

        String tmpAttr = attributes.getValue("key");
        // An absent key stores null, replacing the empty key set by the no-argument constructor.
        m_Parameter.setKey(tmpAttr);

        tmpAttr = attributes.getValue("enabled");
        // Only the exact string "Yes" gives TRUE, so "yes" gives FALSE. An absent attribute leaves
        // the flag null.
        if (null != tmpAttr)
            m_Parameter.setEnabled(("Yes".equals(tmpAttr) ? Boolean.TRUE : Boolean.FALSE));

        super.initAttributes(attributes);
    }

    protected void doEnd(String name) {
        super.doEnd(name);
    }

}
