/*
 * Base parser for cube header elements. When its element starts, it reads the text, font,
 * background, padding, border and title attributes onto a CubeHeader. Each nested cube-level
 * element is handed to a new CubeLevelSAX, and when that element ends, its CubeLevel is added to
 * the header. Subclasses supply the object through setCubeHeader before parsing begins; until then
 * m_CubeHeader is null.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class CubeHeaderSAX extends RawModelElementSAX
{
	protected CubeHeader m_CubeHeader;

	private String m_Tag;

	/**
	 * Also passes the object to RawModelElementSAX, so the attributes parsed there land on the
	 * same header.
	 */
	protected void setCubeHeader(CubeHeader _cubeHeader)
	{
		this.m_CubeHeader = _cubeHeader;
		setRawModelElement(_cubeHeader);
	}

	public Object getObject()
	{
		return m_CubeHeader;
	}

	protected void doStart(String qName, Attributes attrs)
	{
		if (!m_AttributesInitialized && qName.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else if (qName.equals("cube-level"))
		{
			// A new CubeLevelSAX is kept in m_Delegate for the nested element, and doEnd takes its
			// object when the matching end tag arrives.
			m_Delegate = new CubeLevelSAX("cube-level");
		}
		else
		{
			super.doStart(qName, attrs);
		}
	}

	protected void initAttributes(Attributes attrs)
	{
		String attr;

		m_CubeHeader.setTextAlign(attrs.getValue("text-align"));

		m_CubeHeader.setFontName(attrs.getValue("font-name"));

		// A missing attribute leaves the current value unchanged. A value that is not a decimal
		// integer, such as "12px", makes Integer.valueOf throw NumberFormatException.
		if ((attr = attrs.getValue("font-size")) != null)
		{
			int _fontSize = Integer.valueOf(attr);
			m_CubeHeader.setFontSize(_fontSize);
		}

		if ((attr = attrs.getValue("font-bold")) != null)
		{
			// Only the exact string "Yes" gives true; the other flag attributes below follow the
			// same rule.
			boolean _fontBold = "Yes".equals(attr);
			m_CubeHeader.setFontBold(_fontBold);
		}

		if ((attr = attrs.getValue("font-italic")) != null)
		{
			boolean _fontItalic = "Yes".equals(attr);
			m_CubeHeader.setFontItalic(_fontItalic);
		}

		// Colour, background and border-style attributes are stored as raw strings, and a missing
		// attribute sets the field to null.
		m_CubeHeader.setFontColor(attrs.getValue("font-color"));

		if ((attr = attrs.getValue("font-underline")) != null)
		{
			boolean _fontUnderline = "Yes".equals(attr);
			m_CubeHeader.setFontUnderline(_fontUnderline);
		}

		if ((attr = attrs.getValue("font-strikethrough")) != null)
		{
			boolean _fontStrikethrough = "Yes".equals(attr);
			m_CubeHeader.setFontStrikethrough(_fontStrikethrough);
		}

		m_CubeHeader.setBackgroundTopLeft(attrs.getValue("background-top-left"));

		m_CubeHeader.setBackgroundBottomRight(attrs.getValue("background-bottom-right"));

		if ((attr = attrs.getValue("padding-left")) != null)
		{
			int _paddingLeft = Integer.valueOf(attr);
			m_CubeHeader.setPaddingLeft(_paddingLeft);
		}

		if ((attr = attrs.getValue("padding-right")) != null)
		{
			int _paddingRight = Integer.valueOf(attr);
			m_CubeHeader.setPaddingRight(_paddingRight);
		}

		if ((attr = attrs.getValue("padding-top")) != null)
		{
			int _paddingTop = Integer.valueOf(attr);
			m_CubeHeader.setPaddingTop(_paddingTop);
		}

		if ((attr = attrs.getValue("padding-bottom")) != null)
		{
			int _paddingBottom = Integer.valueOf(attr);
			m_CubeHeader.setPaddingBottom(_paddingBottom);
		}

		m_CubeHeader.setBorderStyle(attrs.getValue("border-style"));

		if ((attr = attrs.getValue("border-width")) != null)
		{
			int _borderWidth = Integer.valueOf(attr);
			m_CubeHeader.setBorderWidth(_borderWidth);
		}

		m_CubeHeader.setBorderColor(attrs.getValue("border-color"));

		if ((attr = attrs.getValue("border-left")) != null)
		{
			boolean _borderLeft = "Yes".equals(attr);
			m_CubeHeader.setBorderLeft(_borderLeft);
		}

		if ((attr = attrs.getValue("border-right")) != null)
		{
			boolean _borderRight = "Yes".equals(attr);
			m_CubeHeader.setBorderRight(_borderRight);
		}

		if ((attr = attrs.getValue("border-top")) != null)
		{
			boolean _borderTop = "Yes".equals(attr);
			m_CubeHeader.setBorderTop(_borderTop);
		}

		if ((attr = attrs.getValue("border-bottom")) != null)
		{
			boolean _borderBottom = "Yes".equals(attr);
			m_CubeHeader.setBorderBottom(_borderBottom);
		}

		m_CubeHeader.setTitle(attrs.getValue("title"));

		// The base class reads its own attributes after the header-specific ones are set.
		super.initAttributes(attrs);
	}

	protected void doEnd(String qName)
	{
		// The delegate's object is cast to CubeLevel and added with addItem, so levels are added
		// in the order their end tags arrive.
		if (qName.equals("cube-level"))
		{
			CubeLevel cubeLevel = (CubeLevel) m_Delegate.getObject();
			m_CubeHeader.addItem(cubeLevel);
		}
		else
		{
			super.doEnd(qName);
		}
	}
}
