package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * SAX handler that builds one GroupFooter from a "group-footer" element, or from an element with
 * another tag passed to the constructor.
 */
public class GroupFooterSAX extends ChunkSAX
{
    protected GroupFooter m_GroupFooter;
    private String m_Tag;

    //GroupFooterSAX()...
	public GroupFooterSAX()
    {
		// The default tag matches GroupFooter.getTagName so the same element reads back.
		this("group-footer");
    }//GroupFooterSAX()
	
	public GroupFooterSAX(String tag)
    {
        m_Tag = tag;
 	    
        //now we create an instance of our bean
        setGroupFooter(new GroupFooter());
    }
    
    public String getTag()
    {
        return m_Tag;
    }

    protected void setGroupFooter(GroupFooter obj)
    {
        m_GroupFooter = obj;
		// Registers the same bean with ChunkSAX so inherited attributes and children land on it
		// too.
		setChunk(obj);
    }//setGroupFooter

    //get the bean we created
	public Object getObject()
    {
    return m_GroupFooter;
    }
	
    //this is called at the start of a tag
    //we check to see if this is our own opening tag
    protected void doStart(String tag, Attributes att)
    {
        //only do something if this is our tag
        //and its attributes are not yet read
        if(!m_AttributesInitialized && 
			tag.equals(m_Tag) )
        {
            //get the attributes and initialize them
            initAttributes(att);
        }
        
        //otherwise pass start on to super
        else super.doStart(tag, att);
    }//doStart
    
	protected void initAttributes(Attributes atts)
    {
		
        String v;
		// Any value other than exactly "Yes", including "yes", reads as false; an absent attribute
		// leaves the property null so the style default applies.
		v = atts.getValue("keep-with-next");
		if(v != null)
		{
	        //convert to a boolean
	        m_GroupFooter.setKeepWithNext("Yes".equals(v) ? Boolean.TRUE : Boolean.FALSE);
		}
        
		
		v = atts.getValue("table-of-contents");
		if(v != null)
		{
	        //convert to a boolean
	        m_GroupFooter.setTableOfContents("Yes".equals(v));
		}
        
		// Own attributes are read before the superclass's.
		super.initAttributes(atts);
    }//initAttributes
	
    protected void doEnd(String tag)
    {
		//let super know
		super.doEnd(tag);
	}//doEnd
	
}//end GroupFooterSAX..
