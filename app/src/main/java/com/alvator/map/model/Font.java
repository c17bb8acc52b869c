package com.alvator.map.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * Font settings stored as text attributes, with a bridge to java.awt.Font.
 */
public class Font implements IBean
{
	/**
	 * Set up a local logger
	 */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Font.class);

	protected static void logError(String msg)
	{
		m_Log.error(msg);
	}

	protected static void logError(String msg, Throwable th)
	{
		m_Log.error(msg, th);
	}

	protected static void logInfo(String msg)
	{
		m_Log.info(msg);
	}

	protected boolean m_IsLoaded;

	/**
	 * values for font-family (valid Java logical fonts) Dialog : For
	 * displaying dialog boxes (default) DialogInput : For displaying the
	 * input text in textfields SanSerif : Letter strokes lack extra
	 * features Serif : Letterstrokes have extra features Monospaced :
	 * Character advances are identical
	 */
	protected String m_Family;
	/**
	 * Booleans are written as "Yes" or "No"; FontSAX reads only "Yes" as true.
	 */
	protected boolean m_Bold;
	protected boolean m_Italic;
	protected String m_Color;
	/**
	 * Read from plain integers or from "pt" values scaled by 20, so the unit depends on the source
	 * text.
	 */
	protected int m_Size;

	/**
	 * Is attribute hidden from human-readable output? 
	 * @param attrName Attribute name
	 * @return boolean true if attribute is
	 *         hidden
	 */
	public static boolean isHidden(String attrName)
	{
		return false;
	}

	/**
	 * Create a default Font object
	 */
	public Font()
	{
		// Defaults stay in place for any attributes the XML leaves out, except family and colour,
		// which FontSAX sets to null when absent.
		m_Family = "SansSerif";
		m_Color = "Black";
		m_Size = 12;
	}

	/**
	 * XML tag for the class
	 * 
	 * @return XML tag name string
	 */
	public String getTagName()
	{
		return "font";
	}

	/**
	 * Callback to notify the object that all of its attributes / related
	 * objects have been loaded.
	 */
	public void loaded()
	{
		m_IsLoaded = true;
	} /* End of loaded */

	/**
	 * Callback to notify the object that it is being deleted
	 */
	public void dispose()
	{}
        
	/**
	 * Copy attributes into the specified element
	 * 
	 * @param elem
	 *            Element to receive the copied attributes
	 */
	public void copyAttrs(Element elem)
	{
		if (m_Family != null)
			elem.setAttribute("font-family", m_Family);
		// Bold, italic and size are always written, even at default values.
		elem.setAttribute("font-bold", m_Bold ? "Yes" : "No");
		elem.setAttribute("font-italic", m_Italic ? "Yes" : "No");
		if (m_Color != null)
			elem.setAttribute("font-color", m_Color);
		elem.setAttribute("font-size", Integer.toString(m_Size));
	}

	/**
	 * Copy the object without copying the ordered sets referenced by it
	 * 
	 * @return Object copy of the {@mdhtml.i anObject}
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		// Uses the runtime class, so subclasses copy as themselves; it needs a public no-arg
		// constructor.
		Font cp = (Font)getClass().newInstance();

		cp.m_Family = m_Family;
		cp.m_Bold = m_Bold;
		cp.m_Italic = m_Italic;
		cp.m_Color = m_Color;
		cp.m_Size = m_Size;
		return cp;
	}

	/**
	 * The awt font carries no colour, so Black is used.
	 */
	public Font(java.awt.Font awt)
	{
		m_Family = awt.getName();
		m_Bold = awt.isBold();
		m_Italic = awt.isItalic();
		m_Size = awt.getSize();
		m_Color = "Black";
	}

	public java.awt.Font getAWTFont()
	{
		Map atts = new HashMap();
		atts.put(TextAttribute.FAMILY, m_Family);
		// The int size is passed as a float point size, with no undoing of the "pt" scaling.
		atts.put(TextAttribute.SIZE, new Float(m_Size));
		atts.put(TextAttribute.WEIGHT,
				(m_Bold ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR));
		// Italic maps to oblique posture.
		atts.put(TextAttribute.POSTURE,
				(m_Italic ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR));
		return new java.awt.Font(atts);
	}

	/** Methods for Font */
	public String getFamily()
	{
		return m_Family;
	}

	public void setFamily(String family)
	{
		m_Family = family;
	}

	public boolean isBold()
	{
		return m_Bold;
	}

	public void setBold(boolean bold)
	{
		m_Bold = bold;
	}

	public boolean isItalic()
	{
		return m_Italic;
	}

	public void setItalic(boolean italic)
	{
		m_Italic = italic;
	}

	public String getColor()
	{
		return m_Color;
	}

	public void setColor(String color)
	{
		m_Color = color;
	}

	public int getSize()
	{
		return m_Size;
	}

	public void setSize(int size)
	{
		m_Size = size;
	}

	/**
	 * Starts from default values, which copyInto then overwrites entirely.
	 */
	public Font deepCopy()
	{
		Font anObject = new Font();
		this.copyInto(anObject);
		return (anObject);
	}

	protected void copyInto(Font anObject)
	{
		anObject.m_Family = m_Family;
		anObject.m_Bold = m_Bold;
		anObject.m_Italic = m_Italic;
		anObject.m_Color = m_Color;
		anObject.m_Size = m_Size;
	}
}
