package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Represents a text
 */
public class Label implements IBean
{
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Label.class);
	protected static void logError(String msg) { m_Log.error(msg); }
	protected static void logError(String msg, Throwable t) { m_Log.error(msg, t); }
	protected static void logInfo(String msg) { m_Log.info(msg); }

protected boolean m_IsLoaded;
protected Font m_Font;
public static boolean isHidden(String name)
{
	return false;
}

	// constructor
	public Label()
	{
		m_Font = new Font(Font.LABEL_FONT);	}

public String getTagName()
{
	return "label";
}

public void loaded()
{
	m_IsLoaded = true;
	if(m_Font != null) m_Font.loaded();
}

public void dispose()
{
	if(m_Font != null)
	{
		if(m_Font != null) m_Font.dispose();
		m_Font = null;
	}
}

public void copyAttrs(Element out)
{
}

	// provide a generic mechanism for shallow copy
public Object shallowCopy() throws InstantiationException, IllegalAccessException
{
	// Requires a public no-argument constructor on the runtime class. Text and font are not
	// copied, so the result is a fresh default label.
	return this.getClass().newInstance();
}
	/**
	 * Initializes a label with text.
	 * @param text the text of the label
	 */
	public Label(String text)
	{
		setText(text);
	}


	public Font getFont()
	{
		return m_Font;
	}

	public void setFont(Font font)
	{
		m_Font = font;
	}

		/**
		 * Appends to the existing text; SAX may deliver the character data of one element in
		 * several chunks.
		 */
		public void addText(String text)
	{
		if(m_Text == null)
		{
			m_Text = text;
		}
		else
		{
			m_Text += text;
		}
	}

	public void setText(String text)
	{
		m_Text = text;
	}

	/**
	 * Gets the text for this label.
	 * @return the text for this label
	 */
	public String getText()
	{
		return m_Text;
	}

	// text of this label
	protected String m_Text = "";

public Label deepCopy()
{
	Label copy = new Label();
	copyInto(copy);
	return copy;
}

/**
 * The font is deep-copied only when present; otherwise the copy keeps its constructor's default
 * font.
 */
protected void copyInto(Label copy)
{
	if(m_Font != null) copy.m_Font = m_Font.deepCopy();
	copy.m_Text = m_Text;
}
}
