/*
 * Builds a Rectangle from SAX parse events. The constructor creates an empty Rectangle and
 * registers it with the base handler. doStart reads the rectangle's own attributes from its
 * opening tag, and for a nested text, rect, svg, grid, image or rtf tag it puts a fresh child
 * handler in m_Delegate. doEnd then takes the object that delegate built and appends it to the
 * rectangle's child list, so each doStart for one of these tags must be paired with a doEnd for
 * the same tag. The attribute names read here are the ones Rectangle.copyAttrs writes, so a
 * written rectangle can be parsed back.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

/**
 * Handles rectangles during the SAX parsing.
 */
public class RectangleSAX
	extends LogicalElementSAX
{

	/**
	 * Constructs a RectangleSAX that handles <code>&lt;rect&gt;</code>.
	 */
	public RectangleSAX()
	{
		this("rect");
	}

	/**
	 * Constructs a RectangleSAX that handles a specific tag.
	 */
	public RectangleSAX(String tag)
	{
		super();
		m_Tag = tag;
		// Also handing the rectangle to setLogicalElement makes the base class's attribute
		// handling and this class's setters fill the same object.
		setRectangle(new Rectangle());
	}

	public String getTag()
	{
		return m_Tag;
	}

	protected void setRectangle(Rectangle rect)
	{
		m_Rectangle = rect;
		setLogicalElement(rect);
	}

	public Object getObject()
	{
		return m_Rectangle;
	}

	/**
	 * The m_Tag branch applies only while m_AttributesInitialized is false. Once it is set, a
	 * nested tag with the same name falls through to the delegate branches, so a "rect" inside a
	 * "rect" becomes a child.
	 */
	protected void doStart(String uri, Attributes attrs)
	{
		if (!m_AttributesInitialized && uri.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else if (uri.equals("text"))
		{
			m_Delegate = new TextSAX("text");
		}
		else if (uri.equals("rect"))
		{
			m_Delegate = new RectangleSAX("rect");
		}
		else if (uri.equals("svg"))
		{
			m_Delegate = new SVGSAX("svg");
		}
		else if (uri.equals("grid"))
		{
			m_Delegate = new GridSAX("grid");
		}
		else if (uri.equals("image"))
		{
			m_Delegate = new ImageSAX("image");
		}
		else if (uri.equals("rtf"))
		{
			m_Delegate = new RTFSAX("rtf");
		}
		else
		{
			super.doStart(uri, attrs);
		}
	}

	/**
	 * Absent attributes leave the Rectangle's values as they are, so the four borders stay on as
	 * the Rectangle constructor set them. Colors, style and TOC title are assigned directly and
	 * become null when absent.
	 */
	protected void initAttributes(Attributes attrs)
	{
		m_Rectangle.setBackgroundColor(attrs.getValue("Back_Color"));
		m_Rectangle.setBorderStyle(attrs.getValue("Border_Style"));
		// A plain integer is stored as is, so "3" gives 3. A value ending in "pt" is trimmed and
		// multiplied by 20, so "2 pt" gives 40. If the "pt" form does not parse, an error is
		// logged and 0 is stored. A value like "2px" also stores 0, but without a log entry.
		String br = attrs.getValue("Border_Width");
		if (br != null)
		{
			int x = 0;
			try {
				x = Integer.parseInt(br);
			}
			catch (NumberFormatException nfe) {
				if (br.endsWith("pt"))
				{
					br = br.substring(0, br.length()-2).trim();
					try {
						x = Integer.parseInt(br) * 20;
					}
					catch (NumberFormatException nfe2) {
						m_Log.error("Can't process BorderWidth : "+attrs.getValue("Border_Width"));
					}
				}
			}
	        m_Rectangle.setBorderWidth(x);
		}
		m_Rectangle.setBorderColor(attrs.getValue("Border_Color"));
		// Only the exact string "Yes" turns a flag on. "yes", "true" or any other present value
		// turns it off.
		br = attrs.getValue("Left_Border");
		if (br != null)
		{
	        m_Rectangle.setBorderLeft("Yes".equals(br));
		}
		br = attrs.getValue("Top_Border");
		if (br != null)
		{
	        m_Rectangle.setBorderTop("Yes".equals(br));
		}
		br = attrs.getValue("Right_Border");
		if (br != null)
		{
	        m_Rectangle.setBorderRight("Yes".equals(br));
		}
		br = attrs.getValue("Bottom_Border");
		if (br != null)
		{
	        m_Rectangle.setBorderBottom("Yes".equals(br));
		}
		// Radius and the four paddings below use the same integer-or-"pt"-times-20 rule as the
		// border width.
		br = attrs.getValue("Border_Radius");
		if (br != null)
		{
			int x = 0;
			try {
				x = Integer.parseInt(br);
			}
			catch (NumberFormatException nfe) {
				if (br.endsWith("pt"))
				{
					br = br.substring(0, br.length()-2).trim();
					try {
						x = Integer.parseInt(br) * 20;
					}
					catch (NumberFormatException nfe2) {
						m_Log.error("Can't process BorderRadius : "+attrs.getValue("Border_Radius"));
					}
				}
			}
			m_Rectangle.setBorderRadius(x);
		}
		br = attrs.getValue("padding-left");
		if (br != null)
		{
			int x = 0;
			try {
				x = Integer.parseInt(br);
			}
			catch (NumberFormatException nfe) {
				if (br.endsWith("pt"))
				{
					br = br.substring(0, br.length()-2).trim();
					try {
						x = Integer.parseInt(br) * 20;
					}
					catch (NumberFormatException nfe2) {
						m_Log.error("Can't process PaddingLeft : "+attrs.getValue("padding-left"));
					}
				}
			}
			m_Rectangle.setPaddingLeft(x);
		}
		br = attrs.getValue("padding-right");
		if (br != null)
		{
			int x = 0;
			try {
				x = Integer.parseInt(br);
			}
			catch (NumberFormatException nfe) {
				if (br.endsWith("pt"))
				{
					br = br.substring(0, br.length()-2).trim();
					try {
						x = Integer.parseInt(br) * 20;
					}
					catch (NumberFormatException nfe2) {
						m_Log.error("Can't process PaddingRight : "+attrs.getValue("padding-right"));
					}
				}
			}
			m_Rectangle.setPaddingRight(x);
		}
		br = attrs.getValue("padding-top");
		if (br != null)
		{
			int x = 0;
			try {
				x = Integer.parseInt(br);
			}
			catch (NumberFormatException nfe) {
				if (br.endsWith("pt"))
				{
					br = br.substring(0, br.length()-2).trim();
					try {
						x = Integer.parseInt(br) * 20;
					}
					catch (NumberFormatException nfe2) {
						m_Log.error("Can't process PaddingTop : "+attrs.getValue("padding-top"));
					}
				}
			}
			m_Rectangle.setPaddingTop(x);
		}
		br = attrs.getValue("padding-bottom");
		if (br != null)
		{
			int x = 0;
			try {
				x = Integer.parseInt(br);
			}
			catch (NumberFormatException nfe) {
				if (br.endsWith("pt"))
				{
					br = br.substring(0, br.length()-2).trim();
					try {
						x = Integer.parseInt(br) * 20;
					}
					catch (NumberFormatException nfe2) {
						m_Log.error("Can't process PaddingBottom : "+attrs.getValue("padding-bottom"));
					}
				}
			}
			m_Rectangle.setPaddingBottom(x);
		}
		br = attrs.getValue("curved-clip");
		if (br != null)
		{
			m_Rectangle.setCurvedClip("Yes".equals(br));
		}
		br = attrs.getValue("padded-clip");
		if (br != null)
		{
			m_Rectangle.setPaddedClip("Yes".equals(br));
		}
		br = attrs.getValue("no-clip");
		if (br != null)
		{
			m_Rectangle.setNoClip("Yes".equals(br));
		}
		br = attrs.getValue("Table_of_Contents");
		if (br != null)
		{
			m_Rectangle.setTableOfContents("Yes".equals(br));
		}
		m_Rectangle.setTOCTitle(attrs.getValue("TOC_Title"));
		// TOC_Level goes through the same unit rule, so "1pt" yields level 20.
		br = attrs.getValue("TOC_Level");
		if (br != null)
		{
			int x = 0;
			try {
				x = Integer.parseInt(br);
			}
			catch (NumberFormatException nfe) {
				if (br.endsWith("pt"))
				{
					br = br.substring(0, br.length()-2).trim();
					try {
						x = Integer.parseInt(br) * 20;
					}
					catch (NumberFormatException nfe2) {
						m_Log.error("Can't process TOCLevel : "+attrs.getValue("TOC_Level"));
					}
				}
			}
			m_Rectangle.setTOCLevel(x);
		}

		// Runs after the rectangle-specific attributes, so the inherited attributes are applied
		// last.
		super.initAttributes(attrs);
	}

	/**
	 * Each branch casts m_Delegate's object to the type built for that tag in doStart. A "rect"
	 * end tag adds the nested Rectangle, not this one.
	 */
	protected void doEnd(String tag)
	{
		if (tag.equals("text"))
		{
			Text text = (Text)m_Delegate.getObject();
			m_Rectangle.addLogicalElement(text);
		}
		else if (tag.equals("rect"))
		{
			Rectangle rect = (Rectangle)m_Delegate.getObject();
			m_Rectangle.addLogicalElement(rect);
		}
		else if (tag.equals("svg"))
		{
			SVG svg = (SVG)m_Delegate.getObject();
			m_Rectangle.addLogicalElement(svg);
		}
		else if (tag.equals("grid"))
		{
			Grid grid = (Grid)m_Delegate.getObject();
			m_Rectangle.addLogicalElement(grid);
		}
		else if (tag.equals("image"))
		{
			Image image = (Image)m_Delegate.getObject();
			m_Rectangle.addLogicalElement(image);
		}
		else if (tag.equals("rtf"))
		{
			RTF rtf = (RTF)m_Delegate.getObject();
			m_Rectangle.addLogicalElement(rtf);
		}
		else
		{
			// Tags not handled here, including this rectangle's own closing tag, are passed to the
			// base handler.
			super.doEnd(tag);
		}
	}

	/**
	 * The rectangle being filled. It is returned by getObject and is also the base class's logical
	 * element.
	 */
	protected Rectangle m_Rectangle;

	/**
	 * Tag whose first occurrence supplies this rectangle's own attributes: "rect" by default.
	 */
	private String m_Tag;
}
