package com.alvator.map.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Map source that adds only a url attribute to MapSource; same layout as BasicMapSource.
 */
public class DSMapSource

	extends MapSource
	implements IBean
{
	/**
	 * May be null; null is left out of copyAttrs and of the SAX output.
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
	public String getTagName()    { return "ds-mapsource"; }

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
		// The url is set before the MapSource attributes.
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
		// The cast holds only while MapSource.shallowCopy builds the runtime class.
		DSMapSource dsmapsource = (DSMapSource) super.shallowCopy();

		dsmapsource.m_URL = m_URL;

		return dsmapsource;
	}

  	/**   #
	 * The config function returns configuration data for the object
	 * which is primarily in attributes
	 *
	 * @return String - Configuration data for the object
	 */
	public String getConfig()
	{
		// The config string is the url, shared with getURL and setURL.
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
	 * Fresh instance filled by copyInto, so MapSource state is copied before the url.
	 */
	public DSMapSource deepCopy()
	{
		DSMapSource anObject = new DSMapSource();
		this.copyInto(anObject);
		return (anObject);
	}


	protected void copyInto(DSMapSource anObject)
	{
		super.copyInto(anObject);
		anObject.m_URL =  m_URL; 
	} 
}
