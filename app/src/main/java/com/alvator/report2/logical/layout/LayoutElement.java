/*
 * Records the layout relations among report elements. Each instance wraps a raw element's
 * rectangle, with x and width converted to points, and keeps links to the elements it sits
 * directly below, together with the vertical gap to each. After the links are pruned, the
 * sequencer attaches the produced logical element. The sequencer then sets a new top through this
 * class, which shifts any nested logical elements by the same amount.
 */
package com.alvator.report2.logical.layout;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.util.ElementUtil;
import com.alvator.report2.util.MetricConvertor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LayoutElement
 	{

 	public LayoutElement(RawModelElement element)
		{
		m_Element = element;
		if (element instanceof RawElement)
			{ m_Id = ((RawElement)element).getName(); }
		else
			{ m_Id = element.getTagName(); }
		// Only x and width are converted. y and height keep their original units, so gaps and tops
		// stay in those units.
		m_Rect = ElementUtil.getRect(element);

		// Convert to points
		int right = m_Rect.x + m_Rect.width;
		m_Rect.x = MetricConvertor.twipToPoint(m_Rect.x);
		m_Rect.width = MetricConvertor.twipToPoint(right) - m_Rect.x;

		// Until setOutput runs, the output top is the raw y and the output height is 0. Other
		// elements measuring from this one see those values.
		m_OutputTop = m_Rect.y;
		m_OutputHeight = 0; // will be set later when we get the output logical element
		}

 	/**
 	 * This constructor has no raw element and does no unit conversion. The output top stays 0.
 	 */
 	public LayoutElement(String id, Rectangle rect)
		{
		m_Id = id;
		m_Rect = rect;
		}

	/**
	 * Adds a link, with its gap, to each other element in the list that sits fully above this one
	 * and overlaps it horizontally. A candidate is skipped when an element already linked sits
	 * below it. The sequencer passes its list sorted bottom-first, so nearer elements tend to be
	 * linked before farther ones.
	 */
	public void determineThoseAbove(List<LayoutElement> lels)
		{
		for (Iterator it = lels.iterator(); it.hasNext();)
			{
			LayoutElement lel = (LayoutElement) it.next();
			if ((lel != this) && dependsOn(lel))
				{
				if (! alreadyDependentOn(lel))
					{
					int gap = getGap(lel.getRect(), m_Rect);
					m_Above.add(new Link(lel, gap));
					}
				else
					{
					// already backed against lel
					}
				}
			}
		}

 	/**
 	 * An element touching from above counts as a dependency. For example, lel at y=0 with height
 	 * 100 counts for this element at y=100, but not at y=90.
 	 */
 	public boolean dependsOn(LayoutElement lel)
		{
		// Determine if this element is backed against lel
		Rectangle r2 = lel.getRect();
		// Are they horizontally aligned (at least partially)?
		boolean shareHorizontals = intersectsX(r2, m_Rect);
		if (shareHorizontals && r2.y < m_Rect.y)
			{
			// if r2 is fully above us, then we're okay
			// that is, we're backed against the element
			if ((r2.y + r2.height) <= m_Rect.y)
				{ return true; }
			}
		return false;
		}


	/**
	 * The overlap is half-open, so shared edges do not count. For example, x=0 width 10 and x=10
	 * width 5 do not intersect.
	 */
	protected boolean intersectsX(Rectangle r1, Rectangle r2)
		{
		if (r1.x <= r2.x && r1.x + r1.width > r2.x)
			{ return true; }
		if (r2.x <= r1.x && r2.x + r2.width > r1.x)
			{ return true; }
		return false;
		}

	/**
	 * Checks only one level: whether a directly linked element itself sits below lel.
	 */
	protected boolean alreadyDependentOn(LayoutElement lel)
		{
		for (Iterator it = m_Above.iterator(); it.hasNext();)
			{
			Link link = (Link)it.next();
			if (link.element.dependsOn(lel))
				{ return true; }
			}
		return false;
		}


	//////////////////////////////////////////////////////////////////
	//
	//	Normalization
	//
	//	We wish to work with the fewest number of backings, so we
	//	get rid of the ones that are unneccesary.
	//
	//////////////////////////////////////////////////////////////////

	protected void normalizeDependencies()
		{
		HashSet<LayoutElement> deps = new HashSet<LayoutElement>();
		HashSet<LayoutElement> visited = new HashSet<LayoutElement>();
		for (Iterator it = m_Above.iterator(); it.hasNext();)
			{
			Link link = (Link)it.next();
			link.element.buildDependenciesAbove(deps, visited);
			}
		removeFromAbove(deps);
		m_Normalized = true;
		}

	protected void buildDependenciesAbove(Set<LayoutElement> deps, Set<LayoutElement> visited)
		{
		// The sequencer normalizes lower elements before the ones above them, so the upward walk
		// should only reach elements whose link lists are still complete. This line only logs when
		// that order is broken.
		if (m_Normalized)
			{ m_Log.debug("Normalize sequence error - dependents should be normalized first"); }
		// The visited set stops shared ancestors from being walked twice.
		visited.add(this);
		for (Iterator it = m_Above.iterator(); it.hasNext();)
			{
			Link link = (Link)it.next();
			LayoutElement lel = link.element;
			deps.add(lel);
			if (! visited.contains(lel))
				{ lel.buildDependenciesAbove(deps, visited); }
			}
		}

	protected void removeFromAbove(Set<LayoutElement> elementsToRemove)
		{
		List<Link> toGo = new ArrayList<Link>();
		for (Iterator it = m_Above.iterator(); it.hasNext();)
			{
			Link link = (Link)it.next();
			if (elementsToRemove.contains(link.element))
				{
				toGo.add(link);
				}
			}
		// Removal is collected first, then done in one step, so the list being iterated is not
		// modified.
		m_Above.removeAll(toGo);
		}


	//////////////////////////////////////////////////////////////////
	//
	//	ACCESSORS
	//
	//////////////////////////////////////////////////////////////////

	public String getId()
		{ return m_Id; }

	public RawModelElement getElement()
		{ return m_Element; }

 	public Rectangle getRect()
		{ return m_Rect; }


	/**
	 * Takes the logical element's top and height as they are now. The height is not refreshed if
	 * the logical element changes later.
	 */
	public void setOutput(LogicalElement le)
		{
		m_Output = le;
		m_OutputTop = le.getTop();
		m_OutputHeight = le.getHeight();
		}

	public LogicalElement getOutput()
		{ return m_Output; }

	public int getOutputTop()
		{ return m_OutputTop; }

	/**
	 * Requires setOutput to have been called first. Nested children are moved by the same delta.
	 * For example, moving from 100 to 160 shifts every child by 60.
	 */
	public void setOutputTop(int top)
		{
		int oldTop = m_OutputTop;
		m_Output.setTop(top);
		m_OutputTop = top;
		if (m_Output instanceof ILogicalElementHolder)
			{ moveTop((ILogicalElementHolder)m_Output, top - oldTop); }
		}

	/**
	 * Recurses into nested holders, so all descendants move, not only the direct children.
	 */
	private void moveTop(ILogicalElementHolder holder, int delta)
		{
    	for (Iterator it = holder.getLogicalElementIterator(); it.hasNext();)
			{
			LogicalElement einA = (LogicalElement)it.next();
			einA.setTop(einA.getTop() + delta);
			if (einA instanceof ILogicalElementHolder)
				{
				moveTop((ILogicalElementHolder)einA, delta);
				}
			}
		}

    public int getOutputHeight()
    	{ return m_OutputHeight; }



	public List<Link> aboveLinks()
		{ return m_Above; }

	//////////////////////////////////////////////////////////////////
	//
	//	Debugging
	//
	//////////////////////////////////////////////////////////////////

	public String debugString()
		{
		StringBuffer buf = new StringBuffer(m_Id);
		buf.append(" [");
		for (Iterator it = m_Above.iterator(); it.hasNext();)
			{
			Link link = (Link)it.next();
			buf.append(link.element.getId());
			buf.append(':');
			buf.append(link.gap);
			if (it.hasNext())
				{ buf.append(","); }
			}
		buf.append("]");
		return buf.toString();
		}


    /////////////////////////////////////////////////////////////
	//
    // Protected Support
    //
	/////////////////////////////////////////////////////////////

 	protected int getGap(Rectangle top, Rectangle bottom)
		{ return bottom.y - (top.y + top.height); }

	/////////////////////////////////////////////////////////////
	//
	// Contained classes
	//
	/////////////////////////////////////////////////////////////

	public static class ReverseYOrderComparator implements Comparator<LayoutElement>
		{
		/**
		 * Orders elements by bottom edge, lowest first. For example, bottoms 500 and 300 give -1,
		 * so the 500 element comes first.
		 */
		public int compare(LayoutElement lel1, LayoutElement lel2)
			{
			Rectangle r1 = lel1.getRect();
			Rectangle r2 = lel2.getRect();
			int y1 = r1.y + r1.height;
			int y2 = r2.y + r2.height;
			if (y1 > y2) { return -1; }
			else if (y1 < y2) { return 1; }
			else return 0;
			}

		public boolean equals(Object obj)
			{ return obj instanceof ReverseYOrderComparator; }
		}

	public static class Link
		{

		public LayoutElement element;
		public int gap;

		public Link(LayoutElement element, int gap)
			{
			this.element = element;
			this.gap = gap; // in twips
			}
		}


    /////////////////////////////////////////////////////////////
	//
	//	PROTECTED
	//
	/////////////////////////////////////////////////////////////

 	protected RawModelElement m_Element;
  	protected String m_Id;
 	protected Rectangle m_Rect; // x and width converted from twips to points

 	/**
 	 * These are the links to elements this one rests on. Normalization prunes them, and the
 	 * sequencer reads them to place this element.
 	 */
 	protected List<Link> m_Above = new ArrayList<Link>(); // above links
 	protected LogicalElement m_Output;
 	protected int m_OutputHeight;
    protected int m_OutputTop;
 	protected boolean m_Normalized = false;


 	/////////////////////////////////////////////////////////////
	//
	// PRIVATE
	//
	/////////////////////////////////////////////////////////////

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LayoutElement.class);

 	}

// End LayoutElement.java
