package com.alvator.map.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Map source whose only own state is the url attribute; everything else is kept by MapSource.
 */
public class BasicMapSource

	extends MapSource
	implements IBean
{
	/**
	 * May be null; a null url is left out of copyAttrs and of the SAX output rather than written
	 * empty.
	 */
	protected String m_URL;

    //--------------------------------------------
    // Methods
    //--------------------------------------------
    /**   #
     * Is attribute hidden?
     * @param attrName Attribute name
     * @return boolean true if attribute is hidden
     */
    public static boolean isHidden(String attrName)
    {
		return false;

    }  /* End of isHidden */

    //--------------------------------------------
	/**
	 * XML tag for the class
     * @return XML tag name string
	 */
	public String getTagName()    { return "basic-mapsource"; }

    //--------------------------------------------
    /**   #
     * Callback to notify the object that all of its attributes /
     * related objects have been loaded.
     */   
	public void loaded()
	{
		super.loaded();
	} /* End of loaded */

    //--------------------------------------------
    /**   #
     * Callback to notify the object that it is being deleted
     */   
    public void dispose()
    {
    } /* End of dispose */	

    /**
	 *  Copy attributes into the specified element
	 *
	 * @param elem Element to receive the copied attributes
	 */
	public void copyAttrs(Element elem)
	{
		// The url is set before the MapSource attributes are added to the element.
		if (m_URL != null) elem.setAttribute("url",m_URL);
		super.copyAttrs(elem);
	}

	/**  
	 * Copy the object without copying the ordered sets referenced by it
	 *
	 * @return Object copy of the {@mdhtml.i anObject}
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public Object shallowCopy() throws InstantiationException,IllegalAccessException
	{
		// The parent copy creates the instance, so the cast holds only while MapSource.shallowCopy
		// builds the runtime class.
		BasicMapSource basicmapsource = (BasicMapSource) super.shallowCopy();

		// Strings are immutable, so sharing the reference is enough for a copy.
		basicmapsource.m_URL = m_URL;

		return basicmapsource;
	}

  	/**   #
	 * The config function returns configuration data for the object
	 * which is primarily in attributes
	 *
	 * @return String - Configuration data for the object
	 */
	public String getConfig()
	{
		// The config string is the url itself, so setConfig and setURL change the same field.
		return m_URL ;
	}

    //--------------------------------------------
    /**   #
	 * This function configures the attributes contained in the object
     * @param config - Configuration data for the object
	 */
    public void setConfig(String config)
	{
		m_URL = config;
	}  /* End setConfig */

	
    //--------------------------------------------
    // Operations which set or get attribute values
    //--------------------------------------------
	public String getURL()
	{
		return m_URL;
	}

	public void setURL(String url)
	{
		m_URL = url;
	}

	/**
	 * Builds a fresh instance and fills it through copyInto, so MapSource state is copied before
	 * the url.
	 */
	public BasicMapSource deepCopy()
	{
		BasicMapSource anObject = new BasicMapSource();
		this.copyInto(anObject);
		return (anObject);
	}


	protected void copyInto(BasicMapSource anObject)
	{
		super.copyInto(anObject);
		anObject.m_URL =  m_URL; 
	} 
}
