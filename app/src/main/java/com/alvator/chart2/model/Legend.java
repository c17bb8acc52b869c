/*
 * Holds a chart legend: a font, a control source that supplies its text, an anchor, a custom-paint
 * flag and an ordered list of painters. LegendSAX fills it through the setters and addPainter.
 * loaded and dispose pass down to every child and painter, and deepCopy clones all of them.
 * copyAttrs writes only the anchor and the flag onto an Element.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.IControlSourceHolder;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Legend implements IBean, IControlSourceHolder
{
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Legend.class);
	protected static void logError(String msg) { m_Log.error(msg); }
	protected static void logError(String msg, Throwable t) { m_Log.error(msg, t); }
	protected static void logInfo(String msg) { m_Log.info(msg); }

protected boolean m_IsLoaded;
protected Font m_Font;
protected ControlSource m_ControlSource;
public static boolean isHidden(String name)
{
	return false;
}

	// constructor
	public Legend()
	{
		// The default legend has anchor "None", the legend font, a literal control source and
		// custom paint off. The painter list comes from its field initializer, which runs before
		// any constructor body even though the field is declared further down.
		m_Anchor = "None";
		m_Font = new Font(Font.LEGEND_FONT);
		m_ControlSource = new ControlSource();
		m_ControlSource.setType("Literal");
		m_CustomPaint = Boolean.FALSE;	}

public String getTagName()
{
	return "legend";
}

public void loaded()
{
	m_IsLoaded = true;
	if(m_Font != null) m_Font.loaded();
	if(m_ControlSource != null) m_ControlSource.loaded();
	for(IBean painters: m_Painter)
	{
		painters.loaded();
	}
}

public void dispose()
{
	// Each child and each painter is disposed before its reference is dropped.
	if(m_Font != null)
	{
		if(m_Font != null) m_Font.dispose();
		m_Font = null;
	}
	if(m_ControlSource != null)
	{
		if(m_ControlSource != null) m_ControlSource.dispose();
		m_ControlSource = null;
	}
	if(m_Painter != null)
	{
		for(IBean painters: m_Painter)
		{
			painters.dispose();
		}
	}
	m_Painter = null;
}

public void copyAttrs(Element out)
{
	if(m_Anchor != null) out.setAttribute("anchor", m_Anchor);
	// Null values are omitted, and the flag is written as Yes or No.
	if(m_CustomPaint != null) out.setAttribute("custom-paint", m_CustomPaint.booleanValue() ? "Yes" : "No");
}

	// provide a generic mechanism for shallow copy
public Object shallowCopy() throws InstantiationException, IllegalAccessException
{
	// newInstance runs the class's no-arg constructor, so for a plain Legend the copy gets a fresh
	// default font, control source and empty painter list; only the anchor and flag are taken from
	// this legend.
	Legend inst = (Legend) this.getClass().newInstance();

	inst.m_Anchor = m_Anchor;
	inst.m_CustomPaint = m_CustomPaint;
	return inst;
}
	/**
	 * Initializes a legend with constant text.
	 * @param text the constant text
	 */
	public Legend(String text)
	{
		// This constructor sets no font, anchor or custom-paint flag, so those stay null; only the
		// painter list gets its initializer.
		m_ControlSource = new ControlSource();
		m_ControlSource.setType("Literal");
		m_ControlSource.setText(text);
	}

	public Legend(String text, String anchor)
	{
		this(text);
		m_Anchor = anchor;
	}
	/**
	 * Gets the font of this legend
	 * @return the font of this legend
	 */
	public Font getFont()
	{
		return m_Font;
	}

	public void setFont(Font font)
	{
		m_Font = font;
	}

	/**
	 * Gets the control source used for the text
	 *  of this legend.
	 * @return the control source used for the text
	 *  of this legend.
	 */
	public ControlSource getControlSource()
	{
		return m_ControlSource;
	}

	public void setControlSource(ControlSource controlSource)
	{
		m_ControlSource = controlSource;
	}

	public void addPainter(Painter painter)
	{
		// Painters keep insertion order, which for a parsed legend is the order of its painter
		// elements.
		m_Painter.add(painter);
	}
	public void addPainter(int index, Painter painter)
	{
		m_Painter.add(index, painter);
	}
	public void addAllPainters(Collection<Painter> PainterColl)
	{
		m_Painter.addAll(PainterColl);
	}
	public int indexOfPainter(Painter painter)
	{
		return m_Painter.indexOf(painter);
	}
	public void removePainter(Painter painter)
	{
		m_Painter.remove(painter);
	}
	public void removeAllPainters(Collection PainterColl)
	{
		m_Painter.removeAll(PainterColl);
	}
	public void removeAllPainters()
	{
		m_Painter.clear();
	}
	public Painter getPainter(int index)
	{
		return m_Painter.get(index);
	}
	public int getPainterCount()
	{
		return m_Painter.size();
	}
	public Iterator<Painter> getPainterIterator()
	{
		return m_Painter.iterator();
	}
	public List<Painter> getPainterList()
	{
		// Returns the live list, so changes made through it act on this legend directly.
		return m_Painter;
	}
	public void setPainterList(List<Painter> painterS)
	{
		// The given list is stored as is, not copied.
		m_Painter = painterS;
	}

	public String getAnchor()
	{
		return m_Anchor;
	}

	public void setAnchor(String anchor)
	{
		m_Anchor = anchor;
	}


public Boolean isCustomPaint()
{
	// Can return null, for example after Legend(String); unboxing that to boolean throws
	// NullPointerException.
	return m_CustomPaint;
}

public void setCustomPaint(Boolean customPaint)
{
		m_CustomPaint = customPaint;
}


	// list of Painters for this legend
	protected List<Painter> m_Painter = new ArrayList<Painter>();
	// anchor for this legend
	protected String m_Anchor;
	// whether or not to use custom Painters
	protected Boolean m_CustomPaint;

public Legend deepCopy()
{
	// Starts from the default constructor, so when this legend's font or control source is null,
	// the copy keeps the fresh default rather than null.
	Legend copy = new Legend();
	copyInto(copy);
	return copy;
}

protected void copyInto(Legend copy)
{
	copy.m_Anchor = m_Anchor;
	copy.m_CustomPaint = m_CustomPaint;
	if(m_Font != null) copy.m_Font = m_Font.deepCopy();
	if(m_ControlSource != null) copy.m_ControlSource = m_ControlSource.deepCopy();
	// A new list is used, so the copy shares neither the list nor any painter with this legend.
	copy.m_Painter = new ArrayList<Painter>();
	for(Painter painter: m_Painter)
	{
		copy.addPainter(painter.deepCopy());
	}
}
}
