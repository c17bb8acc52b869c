package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * SAX handler building one GroupHeader from a "group-header" element or a caller-given tag.
 */
public class GroupHeaderSAX extends TOCElementHolderSAX
{
    protected GroupHeader m_GroupHeader;
    private String m_Tag;

    //GroupHeaderSAX()...
	public GroupHeaderSAX()
    {
		// Matches GroupHeader.getTagName so written headers read back.
		this("group-header");
    }//GroupHeaderSAX()
	
	public GroupHeaderSAX(String tag)
    {
        m_Tag = tag;
 	    
        //now we create an instance of our bean
        setGroupHeader(new GroupHeader());
    }
    
    public String getTag()
    {
        return m_Tag;
    }

    protected void setGroupHeader(GroupHeader obj)
    {
        m_GroupHeader = obj;
		// Hands the same bean to TOCElementHolderSAX so inherited attributes and children are
		// applied to it.
		setTOCElementHolder(obj);
    }//setGroupHeader

    //get the bean we created
	public Object getObject()
    {
    return m_GroupHeader;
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
		// The attribute is "repeat" while the property is RepeatSection; only exact "Yes" is true,
		// and an absent attribute keeps the style default.
		v = atts.getValue("repeat");
		if(v != null)
		{
	        //convert to a boolean
	        m_GroupHeader.setRepeatSection("Yes".equals(v) ? Boolean.TRUE : Boolean.FALSE);
		}
        
	 	v = atts.getValue("keep-with-next");
		if(v != null)
		{
	        //convert to a boolean
	        m_GroupHeader.setKeepWithNext("Yes".equals(v) ? Boolean.TRUE : Boolean.FALSE);
		}
        
		// Own attributes first, then the superclass's, on the same bean.
		super.initAttributes(atts);
    }//initAttributes
	
    protected void doEnd(String tag)
    {
		//let super know
		super.doEnd(tag);
	}//doEnd
	
}//end GroupHeaderSAX..
