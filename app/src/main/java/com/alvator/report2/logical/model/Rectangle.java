package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A rectangular area of the page.
 */
public class Rectangle
	extends LogicalElement
	implements IBean, ILogicalElementHolder, ITOCElement
{

	// properties
	public static boolean isHidden(String name)
	{
	    return false;
	}

	/**
	 * Creates a new Rectangle.
	 */
	public Rectangle()
	{
		super();

		// All four borders start on, so a rect whose XML omits a border flag is drawn with that
		// side present; the SAX reader only changes a side when its attribute is given.
		setBorderLeft(true);
		setBorderTop(true);
		setBorderRight(true);
		setBorderBottom(true);
	}

	public String getTagName()
	{
		return "rect";
	}

	public void loaded()
	{
		super.loaded();

		for (IBean lbean : m_LogicalElement)
		{
			lbean.loaded();
		}
	}

	public void dispose()
	{
		// The list may already be null from an earlier dispose, so this guard makes a second call
		// harmless; loaded has no such guard and fails after dispose.
		if (m_LogicalElement != null)
		{
			for (IBean lbean : m_LogicalElement)
			{
				lbean.dispose();
			}
		}
		// Dropping the list ends the ownership of the children; every add, count and iterator call
		// after this throws.
		m_LogicalElement = null;
	}

	public void copyAttrs(Element xml)
	{
		// Null strings are left out of the XML, while every int and flag is always written, so a
		// reloaded rect gets explicit values for all of them.
		if (m_BackgroundColor != null) xml.setAttribute("Back_Color", m_BackgroundColor);
		if (m_BorderStyle != null) xml.setAttribute("Border_Style", m_BorderStyle);
	    xml.setAttribute("Border_Width", Integer.toString(m_BorderWidth));
		if (m_BorderColor != null) xml.setAttribute("Border_Color", m_BorderColor);
	    // Flags are written as "Yes" or "No" because the reader treats anything other than exactly
	    // "Yes" as false.
	    xml.setAttribute("Left_Border", m_BorderLeft ? "Yes" : "No");
	    xml.setAttribute("Top_Border", m_BorderTop ? "Yes" : "No");
	    xml.setAttribute("Right_Border", m_BorderRight ? "Yes" : "No");
	    xml.setAttribute("Bottom_Border", m_BorderBottom ? "Yes" : "No");
	    xml.setAttribute("Border_Radius", Integer.toString(m_BorderRadius));
	    xml.setAttribute("padding-left", Integer.toString(m_PaddingLeft));
	    xml.setAttribute("padding-right", Integer.toString(m_PaddingRight));
	    xml.setAttribute("padding-top", Integer.toString(m_PaddingTop));
	    xml.setAttribute("padding-bottom", Integer.toString(m_PaddingBottom));
	    xml.setAttribute("curved-clip", m_CurvedClip ? "Yes" : "No");
	    xml.setAttribute("padded-clip", m_PaddedClip ? "Yes" : "No");
	    xml.setAttribute("no-clip", m_NoClip ? "Yes" : "No");
	    xml.setAttribute("Table_of_Contents", m_TableOfContents ? "Yes" : "No");
		if (m_TOCTitle != null) xml.setAttribute("TOC_Title", m_TOCTitle);
	    xml.setAttribute("TOC_Level", Integer.toString(m_TOCLevel));

		// Superclass attributes are written after this class's own attributes.
		super.copyAttrs(xml);
	}

	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		// Unlike copyInto, this copies only attributes; the child list comes from the superclass
		// copy and is not deep copied here.
		Rectangle rect = (Rectangle)super.shallowCopy();

	    rect.m_BackgroundColor = m_BackgroundColor;
	    rect.m_BorderStyle = m_BorderStyle;
	    rect.m_BorderWidth = m_BorderWidth;
	    rect.m_BorderColor = m_BorderColor;
	    rect.m_BorderLeft = m_BorderLeft;
	    rect.m_BorderTop = m_BorderTop;
	    rect.m_BorderRight = m_BorderRight;
	    rect.m_BorderBottom = m_BorderBottom;
	    rect.m_BorderRadius = m_BorderRadius;
	    rect.m_PaddingLeft = m_PaddingLeft;
	    rect.m_PaddingRight = m_PaddingRight;
	    rect.m_PaddingTop = m_PaddingTop;
	    rect.m_PaddingBottom = m_PaddingBottom;
	    rect.m_CurvedClip = m_CurvedClip;
	    rect.m_PaddedClip = m_PaddedClip;
	    rect.m_NoClip = m_NoClip;
	    rect.m_TableOfContents = m_TableOfContents;
	    rect.m_TOCTitle = m_TOCTitle;
	    rect.m_TOCLevel = m_TOCLevel;

	    rect.m_RawValue = m_RawValue;

	    return rect;
	}

	public void clip(int availHeight)
	{
		// The given height replaces this rect's height before its children are clipped against it,
		// so the order of these two calls matters.
		m_Height = availHeight;
		ClipUtil.clipHolder(this);
	}

	public int getLeftMargin()
	{
		int pad = getPaddingLeft();
		// A side adds border width only when its flag is set and the style is not exactly "None";
		// a null style counts as drawn. Example: padding 40, width 20, left border on gives 60.
		if (isBorderLeft() && !"None".equals(getBorderStyle()))
		{
			pad += getBorderWidth();
		}
		return pad;
	}

	public int getTopMargin()
	{
		int pad = getPaddingTop();
		if (isBorderTop() && !"None".equals(getBorderStyle()))
		{
			pad += getBorderWidth();
		}
		return pad;
	}

    public int getRightMargin()
    {
        int pad = getPaddingRight();
        if (isBorderRight() && !"None".equals(getBorderStyle()))
        {
            pad += getBorderWidth();
        }
        return pad;
    }

    public int getBottomMargin()
    {
        int pad = getPaddingBottom();
        if (isBorderBottom() && !"None".equals(getBorderStyle()))
        {
            pad += getBorderWidth();
        }
        return pad;
    }

	public String toString()
	{
		return "Rect("+getLeft()+","+getTop()+","+getWidth()+","+getHeight()+")";
	}

	/**
	 * Adds a Logical Element to the Rectangle.
	 * @param lelement the Logical Element
	 */
	public void addLogicalElement(LogicalElement lelement)
	{
		m_LogicalElement.add(lelement);
	}

	public void addLogicalElement(int index, LogicalElement lelement)
	{
		m_LogicalElement.add(index, lelement);
	}

	public void addAllLogicalElements(Collection<LogicalElement> lelements)
	{
		m_LogicalElement.addAll(lelements);
	}

	public int indexOfLogicalElement(LogicalElement lelement)
	{
		return m_LogicalElement.indexOf(lelement);
	}

	public void removeLogicalElement(LogicalElement lelement)
	{
		m_LogicalElement.remove(lelement);
	}

	public void removeAllLogicalElements(Collection lelements)
	{
		m_LogicalElement.removeAll(lelements);
	}

	public void removeAllLogicalElements()
	{
		m_LogicalElement.clear();
	}

	/**
	 * Returns a Logical Element by index.
	 * @param index the index of the Logical Element
	 */
	public LogicalElement getLogicalElement(int index)
	{
		return m_LogicalElement.get(index);
	}

	/**
	 * Returns the number of Logical Elements.
	 */
	public int getLogicalElementCount()
	{
		return m_LogicalElement.size();
	}

	/**
	 * Returns an iterator to step through the Logical Elements.
	 */
	public Iterator<LogicalElement> getLogicalElementIterator()
	{
		return m_LogicalElement.iterator();
	}

	public List<LogicalElement> getLogicalElementList()
	{
		// This returns the live list, so changes made by the caller alter this rect's children
		// directly.
		return m_LogicalElement;
	}

	public void setLogicalElementList(List<LogicalElement> lelements)
	{
		// The list is stored as given, with no copy; a null list makes later child calls throw,
		// and a shared list is shared with its other owner.
		m_LogicalElement = lelements;
	}

	/** Gets the color of the background. */
	public String getBackgroundColor()
	{
		return m_BackgroundColor;
	}

	/** Sets the color of the background. */
	public void setBackgroundColor(String bg_color)
	{
		m_BackgroundColor = bg_color;
	}

	/** Gets the rectangle border style. */
	public String getBorderStyle()
	{
		return m_BorderStyle;
	}

	/** Sets the rectangle border style. */
	public void setBorderStyle(String brd_style)
	{
		m_BorderStyle = brd_style;
	}

	/** Gets the rectangle border width. */
	public int getBorderWidth()
	{
		return m_BorderWidth;
	}

	/** Sets the rectangle border width. */
	public void setBorderWidth(int brd_width)
	{
		m_BorderWidth = brd_width;
	}

	/** Gets the rectangle border color. */
	public String getBorderColor()
	{
		return m_BorderColor;
	}

	/** Sets the rectangle border color. */
	public void setBorderColor(String brd_color)
	{
		m_BorderColor = brd_color;
	}

	/** Gets whether there is a left border. */
	public boolean isBorderLeft()
	{
		return m_BorderLeft;
	}

	/** Sets whether there is a left border. */
	public void setBorderLeft(boolean brd_left)
	{
		m_BorderLeft = brd_left;
	}

	/** Gets whether there is a top border. */
	public boolean isBorderTop()
	{
		return m_BorderTop;
	}

	/** Sets whether there is a top border. */
	public void setBorderTop(boolean brd_top)
	{
		m_BorderTop = brd_top;
	}

	/** Gets whether there is a right border. */
	public boolean isBorderRight()
	{
		return m_BorderRight;
	}

	/** Sets whether there is a right border. */
	public void setBorderRight(boolean brd_right)
	{
		m_BorderRight = brd_right;
	}

	/** Gets whether there is a bottom border. */
	public boolean isBorderBottom()
	{
		return m_BorderBottom;
	}

	/** Sets whether there is a bottom border. */
	public void setBorderBottom(boolean brd_bottom)
	{
		m_BorderBottom = brd_bottom;
	}

	/** Gets the rectangle border radius. */
	public int getBorderRadius()
	{
		return m_BorderRadius;
	}

	/** Sets the rectangle border radius. */
	public void setBorderRadius(int brd_radius)
	{
		m_BorderRadius = brd_radius;
	}

	/** Gets the left padding. */
	public int getPaddingLeft()
	{
		return m_PaddingLeft;
	}

	/** Sets the left padding. */
	public void setPaddingLeft(int padding)
	{
		m_PaddingLeft = padding;
	}

	/** Gets the right padding. */
	public int getPaddingRight()
	{
		return m_PaddingRight;
	}

	/** Sets the right padding. */
	public void setPaddingRight(int padding)
	{
		m_PaddingRight = padding;
	}

	/** Gets the top padding. */
	public int getPaddingTop()
	{
		return m_PaddingTop;
	}

	/** Sets the top padding. */
	public void setPaddingTop(int padding)
	{
		m_PaddingTop = padding;
	}

	/** Gets the bottom padding. */
	public int getPaddingBottom()
	{
		return m_PaddingBottom;
	}

	/** Sets the bottom padding. */
	public void setPaddingBottom(int padding)
	{
		m_PaddingBottom = padding;
	}

	/** Gets whether the rectangle is a curved clip. */
	public boolean isCurvedClip()
	{
		return m_CurvedClip;
	}

	/** Sets whether the rectangle is a curved clip. */
	public void setCurvedClip(boolean curved_clip)
	{
		m_CurvedClip = curved_clip;
	}

	/** Gets whether the rectangle is a padded clip. */
	public boolean isPaddedClip()
	{
		return m_PaddedClip;
	}

	/** Sets whether the rectangle is a padded clip. */
	public void setPaddedClip(boolean padded_clip)
	{
		m_PaddedClip = padded_clip;
	}

	/** Gets whether the rectangle is a non-clip. */
	public boolean isNoClip()
	{
		return m_NoClip;
	}

	/** Sets whether the rectangle is a non-clip. */
	public void setNoClip(boolean no_clip)
	{
		m_NoClip = no_clip;
	}

	/** Gets whether the rectangle is part of the table of contents. */
	public boolean isTableOfContents()
	{
		return m_TableOfContents;
	}

	/** Sets whether the rectangle is part of the table of contents. */
	public void setTableOfContents(boolean table_of_contents)
	{
		m_TableOfContents = table_of_contents;
	}

	/** Gets the alternative title in the table of contents. */
	public String getTOCTitle()
	{
		return m_TOCTitle;
	}

	/** Sets the alternative title in the table of contents. */
	public void setTOCTitle(String toc_title)
	{
		m_TOCTitle = toc_title;
	}

	/** Gets the hierarchical level in the table of contents. */
	public int getTOCLevel()
	{
		return m_TOCLevel;
	}

	/** Sets the hierarchical level in the table of contents. */
	public void setTOCLevel(int toc_level)
	{
		m_TOCLevel = toc_level;
	}

	public Object getRawValue()
	{
		return m_RawValue;
	}

	public void setRawValue(Object object)
	{
		m_RawValue = object;
	}

	// member variables
	protected List<LogicalElement> m_LogicalElement = new ArrayList<LogicalElement>();
	protected String m_BackgroundColor;
	protected String m_BorderStyle;
	protected int m_BorderWidth;
	protected String m_BorderColor;
	protected boolean m_BorderLeft;
	protected boolean m_BorderTop;
	protected boolean m_BorderRight;
	protected boolean m_BorderBottom;
	protected int m_BorderRadius;
	protected int m_PaddingLeft;
	protected int m_PaddingRight;
	protected int m_PaddingTop;
	protected int m_PaddingBottom;
	protected boolean m_CurvedClip;
	protected boolean m_PaddedClip;
	protected boolean m_NoClip;
	protected boolean m_TableOfContents;
	protected String m_TOCTitle;
	protected int m_TOCLevel;

	protected transient Object m_RawValue;

	/**
	 * Copies the rectangle into another object.
	 */
	protected void copyInto(Rectangle r)
	{
		super.copyInto(r);

		r.m_BackgroundColor = m_BackgroundColor;
		r.m_BorderStyle = m_BorderStyle;
		r.m_BorderWidth = m_BorderWidth;
		r.m_BorderColor = m_BorderColor;
		r.m_BorderLeft = m_BorderLeft;
		r.m_BorderTop = m_BorderTop;
		r.m_BorderRight = m_BorderRight;
		r.m_BorderBottom = m_BorderBottom;
		r.m_BorderRadius = m_BorderRadius;
		r.m_PaddingLeft = m_PaddingLeft;
		r.m_PaddingRight = m_PaddingRight;
		r.m_PaddingTop = m_PaddingTop;
		r.m_PaddingBottom = m_PaddingBottom;
		r.m_CurvedClip = m_CurvedClip;
		r.m_PaddedClip = m_PaddedClip;
		r.m_NoClip = m_NoClip;
		r.m_TableOfContents = m_TableOfContents;
		r.m_TOCTitle = m_TOCTitle;
		r.m_TOCLevel = m_TOCLevel;
		// The raw value is transient and shared by reference, not copied, so both rects see the
		// same object.
		r.m_RawValue = m_RawValue;

		// A fresh list is built so the copy never shares children with this rect; each child is
		// deep copied in order, so editing the copy leaves the source unchanged.
		r.m_LogicalElement = new ArrayList<LogicalElement>();
		for (LogicalElement le : m_LogicalElement)
		{
			LogicalElement copy = le.deepCopy();
			r.addLogicalElement(copy);
		}
	}

	public Rectangle deepCopy()
	{
		// The constructor turns all borders on, but copyInto then overwrites them with this rect's
		// flags, so the copy matches the source.
		Rectangle r = new Rectangle();
		copyInto(r);
		return r;
	}
}
