/*
 * Parses a security element into a Security bean. doStart sends a start tag matching the
 * configured name to initAttributes while attributes are not yet initialized, and sends every
 * other start event to BasicSAXDelegate. getObject then returns the filled bean.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class    SecuritySAX
    extends BasicSAXDelegate
{

    public SecuritySAX()
    {
        this("security");
    }

    /**
     * The tag is configurable, so the same parser can read these settings under another element
     * name.
     */
    public SecuritySAX(String s)
    {
        m_Tag = s;
        setSecurity(new Security());
    }

    public String getTag() { return m_Tag; }

    protected void setSecurity(Security ec_in)
    {
        m_Security = ec_in;
    }


    public Object getObject()
    {
        return m_Security;
    }

    protected void doStart(String name_in, Attributes attrs_in)
    {
        if ( (! m_AttributesInitialized) && name_in.equals(m_Tag) )
            initAttributes(attrs_in);
        else
            super.doStart(name_in, attrs_in);
    }

    /**
     * A flag changes only when its attribute is present, and only the exact string Yes gives true,
     * so yes or true read as false. Password and name are set unconditionally and become null when
     * absent.
     */
    protected void initAttributes(Attributes attrs_in )
    {
        String attrs;

        // Load the attributes, if necessary
        attrs = attrs_in.getValue("encrypted");
        if (attrs != null)
            m_Security.setEncrypted("Yes".equals(attrs));
        m_Security.setPassword(attrs_in.getValue("password"));

        attrs = attrs_in.getValue("read-only");
        if (attrs != null)
            m_Security.setReadOnly("Yes".equals(attrs));

        attrs = attrs_in.getValue("hide-internals");
        if (attrs != null)
            m_Security.setHideInternals("Yes".equals(attrs));

        m_Security.setName(attrs_in.getValue("name"));

        super.initAttributes(attrs_in);
    }

    protected void doEnd(String qName_in)
    {
        super.doEnd(qName_in);
    }

    protected Security m_Security;
    private String m_Tag;
}
