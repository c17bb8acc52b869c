/*
 * SAX reader that builds an AbstractFormat from the element named by its tag, "abstract-format" by
 * default. It reads the type attribute from the first matching start tag and passes every other
 * event to the base delegate.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class AbstractFormatSAX extends BasicSAXDelegate
{
    private String m_Tag;
    protected AbstractFormat m_AbstractFormat;

    public AbstractFormatSAX()
    {
        this("abstract-format");
    }

    public AbstractFormatSAX(String tag)
    {
        m_Tag = tag;
        setAbstractFormat(new AbstractFormat());
    }

    public String getTag()
    {
        return m_Tag;
    }

    protected void setAbstractFormat(AbstractFormat abstractFormat)
    {
        m_AbstractFormat = abstractFormat;
    }

    public Object getObject()
    {
        return m_AbstractFormat;
    }

    protected void doStart(String aName, Attributes aAttrs)
    {
        // Attributes are read only from the first element matching the tag before initialization.
        // Later elements, even with the same tag, go to the base handler.
        if (!m_AttributesInitialized && aName.equals(m_Tag))
            initAttributes(aAttrs);
        else
            super.doStart(aName, aAttrs);
    }

    protected void initAttributes(Attributes aAttrs)
    {
        // SAX returns null for an absent attribute, so a missing type replaces the "None" default
        // with null.
        m_AbstractFormat.setType(aAttrs.getValue("type"));
        super.initAttributes(aAttrs);
    }

    protected void doEnd(String aName)
    {
        super.doEnd(aName);
    }
}
