/*
 * Builds a CubeMeasure model object from SAX parse events. The constructor creates the measure and
 * registers it as the base parser's raw model element. doStart reads the measure's own attributes
 * from the first matching start tag, while m_AttributesInitialized is false. It hands nested
 * "format" and "cell-render" elements to child parsers held in m_Delegate and passes any other tag
 * to the base class. doEnd later collects the delegate's finished object into the measure.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BeanUtil;

import java.util.Locale;

import org.xml.sax.Attributes;

public class CubeMeasureSAX
	extends RawModelElementSAX
{
	public CubeMeasureSAX()
	{
		// The tag given here is what doStart compares against to recognise the measure's own start
		// element.
		this("cube-measure");
	}
	
	public CubeMeasureSAX(String tag)
	{
		m_Tag = tag;
		// setCubeMeasure points both the typed field and the base class's raw model element at the
		// same instance, so base-class handling and this class fill in one object.
		setCubeMeasure(new CubeMeasure());
	}

	public String getTag()
	{
		return m_Tag;
	}

	protected void setCubeMeasure(CubeMeasure rawModelElement)
	{
		m_CubeMeasure = rawModelElement;
		setRawModelElement(rawModelElement);
	}

	// ISAX
	
	public Object getObject()
	{
		return m_CubeMeasure;
	}

	protected void doStart(String tag, Attributes attrs)
	{
		// This branch is checked first, but only while m_AttributesInitialized is false. After
		// that, a start tag with the measure's own name falls through to the later branches and
		// finally to super.doStart.
		if (!m_AttributesInitialized && tag.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else if (tag.equals("format"))
		{
			// Each format element gets a new parser. doEnd replaces the measure's format with its
			// result, so a later format element overrides an earlier one.
			m_Delegate = new FormatSAX("format");
		}
		else if (tag.equals("cell-render"))
		{
			// Unlike format, each cell-render result is added in doEnd, so several cell-render
			// elements accumulate.
			m_Delegate = new CellRenderSAX("cell-render");
		}
		else
		{
			super.doStart(tag, attrs);
		}
	}

	/**
	 * String attributes are set unconditionally, so a missing one stores null. Boolean and integer
	 * attributes are applied only when present. Booleans become TRUE only for exactly "Yes", so
	 * "yes" or "true" give FALSE. Integer.valueOf throws NumberFormatException for text such as
	 * "12px".
	 */
	protected void initAttributes(Attributes attrs)
	{
		m_CubeMeasure.setName(attrs.getValue("name"));
		m_CubeMeasure.setFunction(attrs.getValue("function"));
		m_CubeMeasure.setPattern(attrs.getValue("pattern"));
		
		m_CubeMeasure.setTextAlignment(attrs.getValue("text-align"));
		m_CubeMeasure.setIconAlignment(attrs.getValue("icon-align"));
		
		String showText = attrs.getValue("show-text");
		if (showText != null)
		{
			m_CubeMeasure.setShowText("Yes".equals(showText) ? Boolean.TRUE : Boolean.FALSE);
		}

		String showIcon = attrs.getValue("show-icon");
		if (showIcon != null)
		{
			m_CubeMeasure.setShowIcon("Yes".equals(showIcon) ? Boolean.TRUE : Boolean.FALSE);
		}

		// The locale is applied only when buildLocale returns a non-null Locale.
		Locale locale = BeanUtil.buildLocale(attrs.getValue("locale"));
		if (locale != null)
		{
			m_CubeMeasure.setLocale(locale);
		}

		m_CubeMeasure.setBackgroundColor(attrs.getValue("background-color"));

		m_CubeMeasure.setFontName(attrs.getValue("font-name"));

		String fontSize = attrs.getValue("font-size");
		if (fontSize != null)
		{
			m_CubeMeasure.setFontSize(Integer.valueOf(fontSize));
		}

		String fontBold = attrs.getValue("font-bold");
		if (fontBold != null)
		{
			m_CubeMeasure.setFontBold("Yes".equals(fontBold) ? Boolean.TRUE : Boolean.FALSE);
		}

		String fontItalic = attrs.getValue("font-italic");
		if (fontItalic != null)
		{
			m_CubeMeasure.setFontItalic("Yes".equals(fontItalic) ? Boolean.TRUE : Boolean.FALSE);
		}

		m_CubeMeasure.setFontColor(attrs.getValue("font-color"));

		String fontUnderline = attrs.getValue("font-underline");
		if (fontUnderline != null)
		{
			m_CubeMeasure.setFontUnderline("Yes".equals(fontUnderline) ? Boolean.TRUE : Boolean.FALSE);
		}

		String fontStrikeout = attrs.getValue("font-strikethrough");
		if (fontStrikeout != null)
		{
			m_CubeMeasure.setFontStrikethrough("Yes".equals(fontStrikeout) ? Boolean.TRUE : Boolean.FALSE);
		}

		String paddingLeft = attrs.getValue("padding-left");
		if (paddingLeft != null)
		{
			m_CubeMeasure.setPaddingLeft(Integer.valueOf(paddingLeft));
		}

		String paddingRight = attrs.getValue("padding-right");
		if (paddingRight != null)
		{
			m_CubeMeasure.setPaddingRight(Integer.valueOf(paddingRight));
		}

		String paddingTop = attrs.getValue("padding-top");
		if (paddingTop != null)
		{
			m_CubeMeasure.setPaddingTop(Integer.valueOf(paddingTop));
		}

		String paddingBottom = attrs.getValue("padding-bottom");
		if (paddingBottom != null)
		{
			m_CubeMeasure.setPaddingBottom(Integer.valueOf(paddingBottom));
		}

		m_CubeMeasure.setBorderStyle(attrs.getValue("border-style"));

		String borderWidth = attrs.getValue("border-width");
		if (borderWidth != null)
		{
			m_CubeMeasure.setBorderWidth(Integer.valueOf(borderWidth));
		}

		m_CubeMeasure.setBorderColor(attrs.getValue("border-color"));

		String borderLeft = attrs.getValue("border-left");
		if (borderLeft != null)
		{
			m_CubeMeasure.setBorderLeft("Yes".equals(borderLeft) ? Boolean.TRUE : Boolean.FALSE);
		}

		String borderRight = attrs.getValue("border-right");
		if (borderRight != null)
		{
			m_CubeMeasure.setBorderRight("Yes".equals(borderRight) ? Boolean.TRUE : Boolean.FALSE);
		}

		String borderTop = attrs.getValue("border-top");
		if (borderTop != null)
		{
			m_CubeMeasure.setBorderTop("Yes".equals(borderTop) ? Boolean.TRUE : Boolean.FALSE);
		}

		String borderBottom = attrs.getValue("border-bottom");
		if (borderBottom != null)
		{
			m_CubeMeasure.setBorderBottom("Yes".equals(borderBottom) ? Boolean.TRUE : Boolean.FALSE);
		}

		m_CubeMeasure.setWidthOverrideType(attrs.getValue("width-override-type"));

		String widthOverride = attrs.getValue("width-override");
		if (widthOverride != null)
		{
			m_CubeMeasure.setWidthOverride(Integer.valueOf(widthOverride));
		}
		
		// Base-class attributes are read after all of the measure-specific ones.
		super.initAttributes(attrs);
	}

	protected void doEnd(String tag)
	{
		// The cast relies on m_Delegate still being the parser that doStart created for this same
		// tag.
		if (tag.equals("format"))
		{
			m_CubeMeasure.setFormat((Format)m_Delegate.getObject());
		}
		else if (tag.equals("cell-render"))
		{
			CellRender cellRender = (CellRender)m_Delegate.getObject();
			m_CubeMeasure.addCellRender(cellRender);
		}
		else
		{
			super.doEnd(tag);
		}
	}

	/**
	 * This is the element name this parser owns, either "cube-measure" or the name passed to the
	 * constructor.
	 */
	private String m_Tag;
	protected CubeMeasure m_CubeMeasure;
}
