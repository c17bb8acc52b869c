/*
 * An element that refers to SVG content by URL and can hold a parsed SVG document, plus a
 * background style, background colour and image resolution. It copies these, with its inherited
 * state, into JDOM attributes, a shallow copy or a deep copy. The parsed document is never written
 * as an attribute, so it travels only through the two copy methods. Both of those assign the same
 * document object rather than duplicating it.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import org.w3c.dom.svg.SVGDocument;

public class SVG extends LogicalElement implements IBean
{
	// Static

	public static boolean isHidden(String name)
	{
		return false;
	}

	public String getTagName()
	{
		return "svg";
	}

	// Lifecycle

	public void loaded()
	{
		super.loaded();
	}

	public void dispose()
	{
	}

	// Copying

	public void copyAttrs(Element dstOwner)
	{
		if (m_URL != null)
		{
			dstOwner.setAttribute("URL", m_URL);
		}
		if (m_BackgroundStyle != null)
		{
			dstOwner.setAttribute("Back_Style", m_BackgroundStyle);
		}
		if (m_BackgroundColor != null)
		{
			dstOwner.setAttribute("Back_Color", m_BackgroundColor);
		}
		// The resolution is always written, as "0" when never set, while the three string fields
		// are skipped when null.
		dstOwner.setAttribute("Image_Resolution", Integer.toString(m_ImageResolution));

		super.copyAttrs(dstOwner);
	}

	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		SVG copy = (SVG) super.shallowCopy();

		copy.m_URL              = m_URL;
		copy.m_Document         = m_Document;
		copy.m_BackgroundStyle  = m_BackgroundStyle;
		copy.m_BackgroundColor  = m_BackgroundColor;
		copy.m_ImageResolution  = m_ImageResolution;

		return copy;
	}

	// Attributes

	public String getURL()
	{
		return m_URL;
	}
	public void setURL(String url)
	{
		m_URL = url;
	}

	public SVGDocument getDocument()
	{
		return m_Document;
	}
	public void setDocument(SVGDocument document)
	{
		m_Document = document;
	}

	public String getBackgroundStyle()
	{
		return m_BackgroundStyle;
	}
	public void setBackgroundStyle(String style)
	{
		m_BackgroundStyle = style;
	}

	public String getBackgroundColor()
	{
		return m_BackgroundColor;
	}
	public void setBackgroundColor(String color)
	{
		m_BackgroundColor = color;
	}

	public int getImageResolution()
	{
		return m_ImageResolution;
	}
	public void setImageResolution(int imageResolution)
	{
		m_ImageResolution = imageResolution;
	}

	// Data

	protected String m_URL;
	/**
	 * Because this field is transient, Java serialization skips it, and a deserialized SVG holds a
	 * null document.
	 */
	protected transient SVGDocument m_Document;
	protected String m_BackgroundStyle;
	protected String m_BackgroundColor;
	protected int    m_ImageResolution;

	// Cloning

	public SVG deepCopy()
	{
		SVG answer = new SVG();

		copyInto(answer);

		return answer;
	}

	protected void copyInto(SVG dstOwner)
	{
		super.copyInto(dstOwner);

		dstOwner.m_URL              = m_URL;
		// A reference copy, so the deep copy and the original point at one SVGDocument and a
		// change made through either shows in both.
		dstOwner.m_Document         = m_Document;
		dstOwner.m_BackgroundStyle  = m_BackgroundStyle;
		dstOwner.m_BackgroundColor  = m_BackgroundColor;
		dstOwner.m_ImageResolution  = m_ImageResolution;
	}
}
