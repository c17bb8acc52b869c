/*
 * Holds a visibility flag, a Font and a format object for the "value" element and passes lifecycle
 * calls on to them. loaded and dispose reach the font and format, deepCopy copies both through
 * copyInto, and shallowCopy carries over only the flag. ValueSAX reads this object from XML and
 * ValueSAXOut writes it back.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Value implements IBean
{
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Value.class);
	protected static void    logError(String msg) { m_Log.error(msg); }
	protected static void    logError(String msg, Throwable excp) { m_Log.error(msg, excp); }
	protected static void     logInfo(String msg) { m_Log.info(msg); }
	
	protected boolean	      m_IsLoaded;
	protected boolean	      m_Visible = false;
	protected Font	          m_Font;
	protected AbstractFormat  m_Format;

	public static boolean isHidden(String attrName) { return false; }
	
	/**
	 * A new Value starts with a Font built from Font.VALUE_FONT and a plain Format, so both
	 * getters return non-null until dispose or a setter replaces them.
	 */
	public Value() { m_Font = new Font(Font.VALUE_FONT); m_Format = new Format(); }

	public String getTagName() { return "value"; }

	public void loaded()
	{
		m_IsLoaded = true;
		
		if (m_Font != null) m_Font.loaded();
		if (m_Format != null) m_Format.loaded();
	}	

	public void dispose()
	{
		if (m_Font != null)
		{
			if (m_Font != null) m_Font.dispose();
			m_Font = null;
		}
		if (m_Format != null)
		{
			if (m_Format != null) m_Format.dispose();
			m_Format = null;
		}
	}

	public void copyAttrs(Element elem)
	{
		elem.setAttribute("visible", m_Visible ? "Yes" : "No");
	}

	/**
	 * Creates the runtime class by reflection, so that class needs an accessible no-argument
	 * constructor; the copy keeps the font and format its own constructor made.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		Value data = (Value)getClass().newInstance();
		data.m_Visible = m_Visible;
		return data;
	}

	public Font getFont() { return m_Font; }
	public void setFont(Font font) { m_Font = font; }
	
	public AbstractFormat getFormat() { return m_Format; }
	public void setFormat(AbstractFormat format) { m_Format = format; }
	
	public boolean isVisible() { return m_Visible; }
	public void setVisible(boolean visible) { m_Visible = visible; }

	public Value deepCopy()
	{
		Value clone = new Value();
		copyInto(clone);
		return clone;
	}

	protected void copyInto(Value clone)
	{
		clone.m_Visible = m_Visible;
		// If this font or format is null, the clone keeps the default its constructor created.
		if (m_Font != null) clone.m_Font = m_Font.deepCopy();
		if (m_Format != null) clone.m_Format = m_Format.deepCopy();
	}
}
