package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * Reads a "view" element (or another given tag) into a View.
 */
public class ViewSAX extends RawElementSAX
{
    protected View m_View;
    
    private String m_Tag;
    
    /**
     *  Constructor for the ViewSAX object
     */
    public ViewSAX()
    {
        this("view");
    }
    
    /**
     *  Constructor for the ViewSAX object
     *
     * @param    tag  The element name this handler reads
     */
    public ViewSAX(String tag)
    {
        m_Tag = tag;
        // Registering the view with the base parser lets inherited attribute handling fill the
        // same object that getObject returns.
        setView(new View());
    }
    
    /**
     *  Gets the tag attribute of the ViewSAX object
     *
     * @return    The tag value
     */
    public String getTag()
    {
        return m_Tag;
    }
    
    
    /**
     *  Sets the view attribute of the ViewSAX object
     *
     * @param    newView  The new view value
     */
    protected void setView(View newView)
    {
        m_View = newView;
        setRawElement(m_View);
    }
    
    /**
     *  Gets the view attribute of the ViewSAX object
     *
     * @return    The view value
     */
    public Object getObject()
    {
        return m_View;
    }
    
    protected void doStart(String uri, Attributes attrs)
    {
        // Only the first element matching the tag supplies the view's attributes; everything else
        // goes to the base parser.
        if (!m_AttributesInitialized
                && uri.equals(m_Tag))
        {
            initAttributes(attrs);
        }
        else
        {
            super.doStart(uri, attrs);
        }
    }
    
    protected void initAttributes(Attributes attrs)
    {
        super.initAttributes(attrs);
    }
    
    protected void doEnd(String uri)
    {
        super.doEnd(uri);
    }
    
}
