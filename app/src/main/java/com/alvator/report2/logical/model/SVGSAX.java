/*
 * Builds an SVG from SAX events. The first start event matching the handler's tag reads the URL,
 * background and resolution attributes into the new bean, and other events go to the superclass.
 * No parsed document is set from the attributes here.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class SVGSAX extends LogicalElementSAX
{
	// Lifecycle

	public SVGSAX()
	{
		this("svg");
	}
	public SVGSAX(String tag)
	{
		m_Tag = tag;

		setSVG(new SVG());
	}

	public String getTag()
	{
		return m_Tag;
	}

	// SAX

	protected void setSVG(SVG svg)
	{
		m_SVG = svg;
		setLogicalElement(m_SVG);
	}

	public Object getObject()
	{
		return m_SVG;
	}

	// Overriding

	protected void doStart(String name, Attributes attrs)
	{
		if ((m_AttributesInitialized) || (!name.equals(m_Tag)))
		{
			super.doStart(name, attrs);
		}
		else
		{
			initAttributes(attrs);
		}
	}

	// Initializing

	protected void initAttributes(Attributes attrs)
	{
		String value;

		// Missing string attributes set their fields to null.
		m_SVG.setURL(attrs.getValue("URL"));
		m_SVG.setBackgroundStyle(attrs.getValue("Back_Style"));
		m_SVG.setBackgroundColor(attrs.getValue("Back_Color"));
		if ((value = attrs.getValue("Image_Resolution")) != null)
		{
			// A plain integer is taken directly. A value ending in "pt" has the suffix removed and
			// is multiplied by 20, so "72pt" becomes 1440. Other bad input leaves 0 and is logged
			// only when the "pt" form fails. The setter runs whenever the attribute is present.
			int imageResolution = 0;
			try
			{
				imageResolution = Integer.parseInt(value);
			}
			catch (NumberFormatException nfe)
			{
				if (value.endsWith("pt"))
				{
					String token = value.substring(0, value.length() - 2).trim();
					try
					{
						imageResolution = Integer.parseInt(token) * 20;
					}
					catch (NumberFormatException nfe2)
					{
						m_Log.error("Can't process ImageResolution : " +
							attrs.getValue("Image_Resolution"));
					}
				}
			}
			m_SVG.setImageResolution(imageResolution);
		}

		super.initAttributes(attrs);
	}

	protected void doEnd(String name)
	{
		super.doEnd(name);
	}

	// Data

	protected SVG    m_SVG;
	private   String m_Tag;
}
