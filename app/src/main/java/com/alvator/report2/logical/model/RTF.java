package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * java class to represent the rtf element.
 */
public class RTF extends LogicalElement implements IBean
{
	// method to check if an attribute is hidden or not
    public static boolean isHidden(String attrName)
    {
        return false;
    }

    public String getTagName()
	{
		return "rtf";
	}

    public void loaded()
    {
        super.loaded();
    }

    public void dispose()
    {
    }

	// this copies the attributes of this element to the given xml element
	public void copyAttrs(Element element)
	{
		element.setAttribute("Show_As_Image", 
			m_ShowAsImage ? "Yes" : "No" );

		// copy the attrs of the super class into that element too
		super.copyAttrs(element);
	}

    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException
	{
        RTF copy = (RTF)super.shallowCopy();
		copy.m_ShowAsImage = m_ShowAsImage;
		return copy;
	}

	public boolean isShowAsImage()
	{
		return m_ShowAsImage;
	}

	public void setShowAsImage( boolean attr )
	{
		this.m_ShowAsImage = attr;
	}

	/**
	 * Appends text, because SAX can split one text run across several characters() calls. When the
	 * text is null, this value starts it anew.
	 */
	public void addText( String text )
	{
		if( this.m_Text == null )
			this.m_Text = text;
		else
			this.m_Text += text;
	}
	
	public void setText( String text )
	{
		this.m_Text = text;
	}

	public String getText()
	{
		return this.m_Text;
	}

	// MEMBERS                                                                
	protected boolean m_ShowAsImage;
	/**
	 * Starts as "", so a document with no text content yields an empty string.
	 */
	protected String  m_Text = ""; // this value is stored in the RTF tag as
		// the pure Text value;
    
    // COPY
    public RTF deepCopy()
    {
        RTF c = new RTF();
        copyInto(c);
        return c;
    }

    /**
     * Base fields are copied first. Strings are immutable, so sharing m_Text between the two
     * objects is harmless.
     */
    protected void copyInto(RTF c)
    {
        super.copyInto(c);

        c.m_ShowAsImage = this.m_ShowAsImage;
        c.m_Text = this.m_Text;
    }
    
}
