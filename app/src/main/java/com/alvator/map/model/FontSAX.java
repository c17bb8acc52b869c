package com.alvator.map.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * SAX handler for Font instances
 */
public class FontSAX extends BasicSAXDelegate
{
	private String m_Tag;
	protected Font m_Font;

	/**
	 * Create a FontSAX object
	 */
	public FontSAX()
	{
		// Default tag matches Font.getTagName and the BeanMap key.
		this("font");
	}

	/**
	 * Create a FontSAX object with the specified tag
	 * 
	 * @param name
	 *                   the tag for this Font
	 */
	public FontSAX(String name)
	{
		m_Tag = name;
		setFont(new Font());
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
	 * Set the Font produced by this object
	 * 
	 * @param font
	 *                   Font to be produced by this object
	 */
	protected void setFont(Font font)
	{
		m_Font = font;
	}

	/**
	 * Get the associated Font
	 * @return Object (Font) associated with this object
	 */
	public Object getObject()
	{
		return m_Font;
	}

	/**
	 * Notify the delegate that a start element event has occured on the
	 * associated object's tag. Check for and parse attributes if the
	 * parent class supports it.
	 * 
	 * @param name
	 *                   element name
	 * @param atts
	 *                   associated element attributes
	 */
	protected void doStart(String name, Attributes atts)
	{
		// Only the first start of this handler's tag reads attributes.
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(atts);
		else
			super.doStart(name, atts);
	}

	/**
	 * Initialize the attributes for this object
	 * 
	 * @param atts
	 *                   attributes associated with this object
	 */
	protected void initAttributes(Attributes atts)
	{
		// A missing family sets null, replacing the "SansSerif" default.
		m_Font.setFamily(atts.getValue("font-family"));

		String attVal = atts.getValue("font-bold");
		// Only an exact "Yes" means true, so "yes" or "true" reads as false.
		if (attVal != null)
			m_Font.setBold("Yes".equals(attVal));
		attVal = atts.getValue("font-italic");
		if (attVal != null)
			m_Font.setItalic("Yes".equals(attVal));
		// A missing colour sets null, replacing the "Black" default.
		m_Font.setColor(atts.getValue("font-color"));
		attVal = atts.getValue("font-size");
		if (attVal != null)
		{
			// Stays 0 when neither form parses, so unreadable sizes become 0.
			int size = 0;
			try
			{
				size = Integer.parseInt(attVal);
			}
			catch (NumberFormatException ne1)
			{
				/*
				 * Not a plain int; if it is given in points ("pt"),
				 * strip the suffix and scale by 20
				 */
				if (attVal.endsWith("pt"))
				{
					// For example "10 pt" becomes "10", giving a size of 200.
					String sc = (attVal.substring(0, attVal.length() - 2)).trim();
					try
					{
						size = 20 * Integer.parseInt(sc);
					}
					catch (NumberFormatException ne2)
					{
						// Logged only for "pt" values; other unreadable text sets 0 without a log
						// entry.
						m_Log.error("Can't process Size : " + atts.getValue("font-size"));
					}
				}
			}
			m_Font.setSize(size);
		}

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
