package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * Reads a "vbox" element (or another given tag) into a VBox.
 */
public class VBoxSAX extends BoxSAX
{
    protected VBox m_VBox;
    
    private String m_Tag;
    
    /**
     *  Constructor for the VBoxSAX object
     */
    public VBoxSAX()
    {
        this("vbox");
    }
    
    /**
     *  Constructor for the VBoxSAX object
     *
     * @param    tag  The element name this handler reads
     */
    public VBoxSAX(String tag)
    {
        // The tag must be set before parsing starts, because doStart matches incoming elements
        // against it.
        m_Tag = tag;
        setVBox(new VBox() );
    }
    
    /**
     *  Gets the tag attribute of the VBoxSAX object
     *
     * @return    The tag value
     */
    public String getTag()
    {
        return m_Tag;
    }
    
    
    /**
     *  Sets the vbox attribute of the VBoxSAX object
     *
     * @param    newVBox  The new vBox value
     */
    protected void setVBox(VBox newVBox)
    {
        m_VBox = newVBox;
        setBox(m_VBox);
    }
    
    /**
     *  Gets the vBox attribute of the VBoxSAX object
     *
     * @return    The vBox value
     */
    public Object getObject()
    {
        return m_VBox;
    }
    
    protected void doStart(String uri, Attributes attrs)
    {
        // Only the first element matching the tag supplies the box's attributes; any later or
        // other element is passed up to the box parser as content.
        if ( ! m_AttributesInitialized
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
