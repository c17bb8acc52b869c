package com.alvator.map.model;

import org.xml.sax.Attributes;

/**
 * SAX handler for DSMapSource instances
 */
public class DSMapSourceSAX extends MapSourceSAX
{
	private String m_Tag;
	protected DSMapSource m_DSMapSource;

	/**
	 * Create a DSMapSourceSAX object
	 */
	public DSMapSourceSAX()
	{
		// Default tag matches DSMapSource.getTagName and the BeanMap key.
		this("ds-mapsource");
	}

	/**
	 * Create a DSMapSourceSAX object with the specified tag
	 * 
	 * @param name
	 *            the tag for this DSMapSource
	 */
	public DSMapSourceSAX(String name)
	{
		m_Tag = name;
		// Goes through setDSMapSource so the parent handler shares this object.
		setDSMapSource(new DSMapSource());
	}

	/**
	 * Get the tag associated with this object
	 * 
	 * @return String tag name for this object
	 */
	public String getTag()
	{
		return m_Tag;
	}

	/**
	 * Set the DSMapSource produced by this object
	 * 
	 * @param source
	 *            DSMapSource to be produced by this object
	 */
	protected void setDSMapSource(DSMapSource source)
	{
		m_DSMapSource = source;
		// The MapSource handler writes inherited attributes into the same instance.
		setMapSource(source);
	}

	/**
	 * Get the associated DSMapSource
	 * @return Object (DSMapSource) associated with this object
	 */
	public Object getObject()
	{
		return m_DSMapSource;
	}

	/**
	 * Notify the delegate that a start element event has occured on the
	 * associated object's tag.  Check for and parse attributes if
	 * the parent class supports it.
	 * 
	 * @param name
	 *            element name
	 * @param atts
	 *            associated element attributes
	 */
	protected void doStart(String name, Attributes atts)
	{
		// Attributes are read only on the first start of this handler's tag; everything else goes
		// to the parent.
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(atts);
		else
			super.doStart(name, atts);
	}

	/**
	 * Initialize the attributes for this object
	 * 
	 * @param atts
	 *            attributes associated with this object
	 */
	protected void initAttributes(Attributes atts)
	{
		// A missing url attribute sets null.
		m_DSMapSource.setURL(atts.getValue("url"));
		super.initAttributes(atts);
	}

	/**
	 * Notification that an end element event has occurred for this objects
	 * tag.
	 * @param name tag name whose end has been encountered
	 */
	protected void doEnd(String name)
	{
		super.doEnd(name);
	}
}
