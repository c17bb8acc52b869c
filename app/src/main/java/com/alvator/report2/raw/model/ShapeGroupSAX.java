/*
 * Parses a shape-group element into a ShapeGroup bean, relying on RectHolderSAX for all attributes
 * and nested content. The matching start tag goes to initAttributes, which only delegates.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class ShapeGroupSAX
    extends RectHolderSAX
{
    public ShapeGroupSAX()
    {
        this("shape-group");
    }

    public ShapeGroupSAX(String s)
    {
        m_Tag = s;
        setShapeGroup(new ShapeGroup());
    }

    public String getTag() { return m_Tag; }

    /**
     * Also registers the bean as RectHolderSAX's target, so the inherited parsing fills this same
     * object.
     */
    protected void setShapeGroup(ShapeGroup ec_in)
    {
        m_ShapeGroup = ec_in;
        setRectHolder(m_ShapeGroup);
    }


    public Object getObject()
    {
        return m_ShapeGroup;
    }

    protected void doStart(String name_in, Attributes attrs_in)
    {
        if ( (! m_AttributesInitialized) && name_in.equals(m_Tag) )
            initAttributes(attrs_in);
        else
            super.doStart(name_in, attrs_in);
    }

    protected void initAttributes(Attributes attrs_in )
    {
        super.initAttributes(attrs_in);
    }

    protected void doEnd(String qName_in)
    {
        super.doEnd(qName_in);
    }

    protected ShapeGroup m_ShapeGroup;
    private String m_Tag;
}
