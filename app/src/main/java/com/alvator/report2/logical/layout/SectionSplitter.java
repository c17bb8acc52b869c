/*
 * Splits a body part at a vertical position into an above part and a below part. The constructor
 * makes two shallow copies of the section. partition then walks the element tree: elements that
 * lie wholly above go to the above copy, elements that lie wholly below go to the below copy, and
 * elements that cross the line get shallow copies on both sides, with partition recursing into
 * crossing holders. Each placed element, with its descendants, is also recorded in m_AboveList or
 * m_BelowList. adjustAbove and adjustBelow2 then walk those flat lists to trim heights, shrink
 * table-like containers and move the below content to start at zero. Because partition changes
 * m_AboveSplit and m_BelowSplit, the adjust steps must run after it.
 */
package com.alvator.report2.logical.layout;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.CallbackElement;
import com.alvator.report2.raw.model.CubeHeader;
import com.alvator.report2.raw.model.CubeMeasure;
import com.alvator.report2.raw.model.Field;
import com.alvator.report2.raw.model.HBox;
import com.alvator.report2.raw.model.ISplittableElement;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.Table;
import com.alvator.report2.raw.model.TableBody;
import com.alvator.report2.raw.model.TableFooter;
import com.alvator.report2.raw.model.TableHeader;
import com.alvator.report2.raw.model.TableSection;
import com.alvator.report2.raw.model.VBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SectionSplitter 
{
	public static boolean DEBUG = false;
	public static int COUNT = 0;
	
	public SectionSplitter(BodyPart section, int splitPos, boolean forceSplit)
	throws RenderException
	{
		try {
			m_Section = section;
			// Both start at the split line; partition may lower m_BelowSplit, while m_AboveSplit
			// is back at the split line once partition returns.
			m_BelowSplit = splitPos;
			m_AboveSplit = splitPos;
			m_ForceSplit = forceSplit;
			int origHeight = m_Section.getHeight();
			
			m_AbovePart = (BodyPart)m_Section.shallowCopy();
			m_AbovePart.setSpaceAfter(0);
			m_AbovePart.setSplit("Above");
			m_BelowPart = (BodyPart)m_Section.shallowCopy();
			m_BelowPart.setHeight(origHeight - m_BelowSplit);
			m_BelowPart.setSplit("Below");
	
			partition(m_Section, m_AbovePart, m_BelowPart);
	
			m_AbovePart.setHeight(m_AboveSplit);
			// Recomputed because partition may have lowered m_BelowSplit: for height 500 and split
			// 300, an element moved below with top 280 gives 220 rather than 200.
			m_BelowPart.setHeight(origHeight - m_BelowSplit);
			// adjustAbove trims against m_AboveSplit and adjustBelow2 moves content by
			// m_BelowSplit, so both rely on the values partition left.
			adjustAbove();
			adjustBelow2();
		}	catch(Exception e)
		{
			// Any failure, including one from shallowCopy or the adjust steps, surfaces as a
			// single RenderException.
			throw new RenderException("Split error", e);
		}
	}

	public BodyPart getAbove() { return m_AbovePart; }
	public BodyPart getBelow() { return m_BelowPart; }

	/**
	 * A Rectangle is splittable only when it is not keep-together and its raw element is one of
	 * the listed kinds; a CallbackElement qualifies only when its type is "HTML". Other holders
	 * are splittable unless keep-together, and every other element is not.
	 */
	public static boolean canSplit(LogicalElement e)
	{
		if(e instanceof Rectangle)	{
			Rectangle rect = (Rectangle)e;
			if(rect.isKeepTogether()) {
				return false;
			} else {
				// List of RawModelElements that can be Rectangles which can be split
				RawModelElement raw = rect.getRaw();
				if(raw instanceof ISplittableElement) {
					return true;
				} else if(raw instanceof Field) {
					return true;
				} else if(raw instanceof TableSection) {
					return true;
				} else if(raw instanceof CubeHeader) {
					return true;
				} else if(raw instanceof CubeMeasure) {
					return true;
				} else if(raw instanceof CallbackElement) {
					return ((CallbackElement)raw).getType().equals("HTML");
				} else {
					return false;
				}
			}
		} else if(e instanceof ILogicalElementHolder) {
			return !e.isKeepTogether();	
		} else {
			return false;
		}
	}
	
	/** various elements cannot be split and shouldn't be resized for layout purposes */
	protected static boolean unsplittable(LogicalElement e)
	{
		if(e instanceof Image) {
			return true;
		} else if(e instanceof Rectangle) {
			Rectangle r = (Rectangle)e;
			if(r.getLogicalElementCount() > 0) {
				return unsplittable(r.getLogicalElement(0));
			} else {
				return false;
			}
		} else  {
			return false;
		}
	}
	
	protected void partition(ILogicalElementHolder orig,
						  ILogicalElementHolder above,
						  ILogicalElementHolder below)
	throws Exception
	{
		// This translates the splitPosition to outside the padding and border
		// since nothing inside this area can be split

		int paddingAndBorderTop = RenderUtil.getPaddingTop(orig) + RenderUtil.getBorderTop(orig);
		int paddingAndBorderBottom = RenderUtil.getPaddingBottom(orig) + RenderUtil.getBorderBottom(orig);
		// Children are tested against the split minus orig's bottom padding and border, e.g. split
		// 300 with 7 of both gives 293. Nested calls subtract their own amounts on top, and the
		// addition at the end restores the value for siblings.
		m_AboveSplit -= paddingAndBorderBottom;		// move split splitPos up to reveal padding and border

		Iterator i = orig.getLogicalElementIterator();
		if(i.hasNext())	{
			while(i.hasNext()) {
				LogicalElement e = (LogicalElement)i.next();

				boolean aboveIntersects = isAbove(e, m_AboveSplit);
				boolean belowIntersects = isBelow(e, m_AboveSplit);
				if(aboveIntersects && belowIntersects && !canSplit(e)) 	{
					// Only logged; the element still falls through to the copy-and-split branch.
					m_Log.error("Error splitting " + e.getTagName() + " top=" + e.getTop() + " height=" + e.getHeight() + " split=" + m_AboveSplit);
				}
				if(aboveIntersects && !belowIntersects) {
					addToAboveList(e);
					above.addLogicalElement(e);
				} else if(belowIntersects && !aboveIntersects &&
						  (e.getTop() > paddingAndBorderTop || !m_ForceSplit) ) {
					if(e.getTop() < m_BelowSplit)
					{
						// A non-splittable element with top 280 and height 50 at split 300 lands
						// here, so the below part will begin at 280.
						m_BelowSplit = e.getTop();
					}
					addToBelowList(e);
					below.addLogicalElement(e);
				} else if(belowIntersects && !aboveIntersects && m_ForceSplit && unsplittable(e)) {
					// this is when we have a big image in a small area and we want it to split w/o error
					m_Log.warn("Attempt to split an unsplittable");
					// The element is clipped to end at the reduced split line, e.g. top 3 and
					// split 293 give height 290.
					e.setHeight(m_AboveSplit - e.getTop());
					addToAboveList(e);
					above.addLogicalElement(e);
				} else {	// need to split
					// Crossing elements get one copy on each side; for holders, the recursion
					// below fills the copies with the pieces of the children.
					LogicalElement ea = (LogicalElement)e.shallowCopy();
					LogicalElement eb = (LogicalElement)e.shallowCopy();

					addToAboveList(ea);
					above.addLogicalElement(ea);
					addToBelowList(eb);
					below.addLogicalElement(eb);
					
					if(orig instanceof LogicalElement) {
					}
					if(e instanceof ILogicalElementHolder) {
						partition((ILogicalElementHolder)e,
								  (ILogicalElementHolder)ea,
								  (ILogicalElementHolder)eb);
					}
				}
			}
		}

		// restore the above-split
		m_AboveSplit += paddingAndBorderBottom;
	}
	
	/**
	 * Appends e and then its current descendants depth-first, so parents precede children in the
	 * list; the reverse walk in adjustAbove and the parent lookups in adjustBelow2 rely on this
	 * order.
	 */
	private void addToAboveList(LogicalElement e)
	{
		m_AboveList.add(e);
		if(e instanceof ILogicalElementHolder) {
			Iterator i = ((ILogicalElementHolder)e).getLogicalElementIterator();
			while(i.hasNext()) {
				addToAboveList((LogicalElement)i.next());
			}
		}
	}

	private void addToBelowList(LogicalElement e)
	{
		m_BelowList.add(e);
		if(e instanceof ILogicalElementHolder) {
			Iterator i = ((ILogicalElementHolder)e).getLogicalElementIterator();
			while(i.hasNext()) {
				addToBelowList((LogicalElement)i.next());
			}
		}
	}
	
	/** Makes elements that cross the split line only be as long as the split position. 
	 *  Also shrinks table bodies so that there isn't lots of blank below them.
	 */
	protected void adjustAbove()
	{
		Iterator i = m_AboveList.iterator();
		while(i.hasNext()) {
			LogicalElement e = (LogicalElement)i.next();
			int top = e.getTop();
			// E.g. top 250, height 100, split 300 gives height 50; the max with 0 keeps an element
			// that starts below the line at zero height.
			if(top + e.getHeight() > m_AboveSplit) {
				e.setHeight(Math.max(0, m_AboveSplit - top));
				e.setSplit("Above");
			}
		}

		// do tables and other table-derivative containers
		ListIterator j = m_AboveList.listIterator(m_AboveList.size());
		while(j.hasPrevious()) {
			LogicalElement e = (LogicalElement)j.previous();
			if(canShrink(e)) {
				RenderUtil.growShrinkRectangle((Rectangle)e);
			}
		}
	}

	/**
	 * Only Rectangles whose raw element is a table, table body, header or footer, HBox or VBox may
	 * be resized.
	 */
	private static boolean canShrink(LogicalElement e) {
		if(e instanceof Rectangle) {
			RawModelElement raw = e.getRaw();
			if(raw instanceof Table) {
				return true;
			} else if(raw instanceof TableBody) {
				return true;
			} else if(raw instanceof TableHeader) {
				return true;
			} else if(raw instanceof TableFooter) {
				return true;
			} else if(raw instanceof HBox) {
				return true;
			} else if(raw instanceof VBox) {
				return true;
			}
		}
		return false;
	}

	/** Moves elements below the split to the top of the below part, trims elements
	 *  that cross the split line, and expands split containers by their top padding and border.
	 */
	protected void adjustBelow2()
	{
		// maxExpand is how far the expanded containers reach above the top of the below part. The whole
		// below part is pushed down by it so that expanded containers do not get negative tops.
		int maxExpand = 0;
		Iterator i = m_BelowList.iterator();
		while(i.hasNext()) {
			LogicalElement e = (LogicalElement)i.next();
			int top = e.getTop();
			int height = e.getHeight();
			if(top < m_BelowSplit) {	// crosses the split line
				// A crossing element that cannot be split and does not start at 0 keeps its top
				// and height.
				if(e.getTop() != 0 && !canSplit(e)) {
					continue;
				}
				// E.g. m_BelowSplit 280, top 250, height 100: moveTo 30, the element becomes top 0
				// with height 70.
				int moveTo = m_BelowSplit - top;
				int newHeight = height - moveTo;
				e.setTop(0);
				e.setHeight(newHeight);
				e.setSplit("Below");
				
				if(e instanceof ILogicalElementHolder) {
					int paddingAndBorderTop = RenderUtil.getBorderTop(e) + RenderUtil.getPaddingTop(e);
					if(paddingAndBorderTop > 0) {
						// A split holder grows upward by its top padding and border so they
						// reappear at the top of the below part, which can give it and its
						// ancestors negative tops.
						expandSelfAndParents2(e, paddingAndBorderTop);
					}
				}
			} else { 	// completely below split line
				// E.g. top 350 with m_BelowSplit 280 becomes 70.
				e.setTop(top - m_BelowSplit);	// move it up to top of below area
			}
		}
		for(LogicalElement b : m_BelowList) {
			// The most negative top sets the shift: a container grown by 6 at top 0 sits at -6, so
			// the whole below part moves down 6 and grows by 6.
			maxExpand = Math.max(maxExpand, -b.getTop());
		}
		m_BelowPart.setHeight(m_BelowPart.getHeight()+maxExpand);

		pushDown(m_BelowPart, maxExpand);
	}

	/**
	 * Moves e's top up and adds the same amount to its height, so its bottom stays in place, then
	 * makes room in its ancestors.
	 */
	private void expandSelfAndParents2(LogicalElement e, int paddingAndBorderTop)
	{
		e.setTop(e.getTop() - paddingAndBorderTop);
		e.setHeight(e.getHeight() + paddingAndBorderTop);
		
		LogicalElement p = getParent(m_BelowList, e);
		if(p != null) {
			growParent(e, p);
		}
	}
	
	/**
	 * When p's own top padding and border no longer fit above e, p grows upward by the shortfall,
	 * and the check repeats for p's parent. E.g. p top 0, padding and border 4, e top -6: delta 10
	 * and p's new top is -10.
	 */
	private void growParent(LogicalElement e, LogicalElement p)
	{
		int eTop = e.getTop();
		int pTop = p.getTop();
		int paddingAndBorderTop = RenderUtil.getBorderTop(p) + RenderUtil.getPaddingTop(p);
		if(pTop + paddingAndBorderTop > eTop) {
			int delta = pTop + paddingAndBorderTop - eTop;
			p.setTop(pTop - delta);
			p.setHeight(p.getHeight() + delta);
			LogicalElement g = getParent(m_BelowList, p);
			if(g != null) {
				growParent(p, g);
			}				
		}
	}
	
	/**
	 * Linear scan of the below list for the first holder whose child list contains e; it returns
	 * null for elements held directly by the body part, which is not in the list.
	 */
	private LogicalElement getParent(List<LogicalElement> list, LogicalElement e)
	{
		for(LogicalElement p : list) {
			if(p instanceof ILogicalElementHolder) {
				ILogicalElementHolder hp = (ILogicalElementHolder)p;
				if(hp.getLogicalElementList().contains(e)) {
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * Shifts every descendant of eh, but not eh itself.
	 */
	private void pushDown(ILogicalElementHolder eh, int expand)
	{
		Iterator j = eh.getLogicalElementIterator();
		while(j.hasNext()) {
			LogicalElement e2 = (LogicalElement)j.next();
			e2.setTop(e2.getTop() + expand);
			if(e2 instanceof ILogicalElementHolder) {
				pushDown((ILogicalElementHolder)e2, expand);
			}
		}
	}

	/**
	 * A splittable element counts as above when it starts before the line, while a non-splittable
	 * one only counts when it ends at or before it. At split 300, an element with top 290 and
	 * height 20 is above and below if splittable, and only below if not.
	 */
	public final boolean isAbove(LogicalElement element, int splitPos)
	{
		int top = element.getTop();
		if(canSplit(element)) {
			return top < splitPos;
		} else {
			return top + element.getHeight() <= splitPos;
		}
	}
	
	public final boolean isBelow(LogicalElement element, int splitPos)
	{
		return element.getTop() + element.getHeight() > splitPos;
	}
	
	private BodyPart m_Section;
	private int m_AboveSplit;
	/**
	 * Top of the below part in section coordinates; at most the split position.
	 */
	private int m_BelowSplit;
	private boolean m_ForceSplit;
	private BodyPart m_AbovePart;
	private BodyPart m_BelowPart;
	/**
	 * Flat records of everything placed on each side, nested elements included, in the order they
	 * were added.
	 */
	private List<LogicalElement> m_AboveList = new ArrayList<LogicalElement>();
	private List<LogicalElement> m_BelowList = new ArrayList<LogicalElement>();
	
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SectionSplitter.class);
}
