package com.alvator.map.model;

import org.xml.sax.Attributes;

/**
 * SAX handler for BasicMapSource instances
 */
public class BasicMapSourceSAX extends MapSourceSAX
{
	private String m_Tag;
	protected BasicMapSource m_BasicMapSource;

	/**
	 * Create a BasicMapSourceSAX object
	 */
	public BasicMapSourceSAX()
	{
		// Default tag matches BasicMapSource.getTagName and the BeanMap key.
		this("basic-mapsource");
	}

	/**
	 * Create a BasicMapSourceSAX object with the specified tag
	 * 
	 * @param name
	 *            the tag for this BasicMapSource
	 */
	public BasicMapSourceSAX(String name)
	{
		m_Tag = name;
		// Goes through setBasicMapSource so the parent handler holds the same object as this
		// class.
		setBasicMapSource(new BasicMapSource());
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
	 * Set the BasicMapSource produced by this object
	 * 
	 * @param source
	 *            BasicMapSource to be produced by this object
	 */
	protected void setBasicMapSource(BasicMapSource source)
	{
		m_BasicMapSource = source;
		// Keeps the MapSource handler pointed at this instance so inherited attributes land on it.
		setMapSource(source);
	}

	/**
	 * Get the associated BasicMapSource
	 * @return Object (BasicMapSource) associated with this object
	 */
	public Object getObject()
	{
		return m_BasicMapSource;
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
		// Only the first start of this handler's own tag reads attributes; nested or repeated tags
		// go to the parent.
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
		// A missing url attribute yields null, which clears any url already set.
		m_BasicMapSource.setURL(atts.getValue("url"));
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
