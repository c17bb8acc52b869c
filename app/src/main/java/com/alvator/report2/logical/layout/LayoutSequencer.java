/*
 * Re-flows the elements of one container vertically after their logical sizes are known. The
 * constructor links each element to those above it, then orders the elements in rounds so that
 * each one comes after all the elements it rests on. It prunes redundant links, then walks that
 * order, moving each element below the lowest of its remaining above elements while keeping the
 * original gap. These steps have to run in that order. The layout entry point runs them all and
 * discards the instance.
 */
package com.alvator.report2.logical.layout;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.LogicalModelElement;
import com.alvator.report2.raw.model.RawModelElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LayoutSequencer implements RenderConstants
 	{

 	public static void layout(LogicalElementHolder container, Map<RawModelElement, LogicalModelElement> rawToLogicalMap)
		{ new LayoutSequencer(container, rawToLogicalMap); }

 	private LayoutSequencer(LogicalElementHolder container, Map<RawModelElement, LogicalModelElement> rawToLogicalMap)
		{
 		List<LogicalElement> les = container.getLogicalElementList();
 		m_LayoutElements = new ArrayList<LayoutElement>();
 		m_LayoutMap = new HashMap<RawModelElement, LayoutElement>();
 		for (Iterator it = les.iterator(); it.hasNext();)
			{
 			LogicalElement le = (LogicalElement)it.next();
 			RawModelElement rawel = le.getRaw();
 			LayoutElement lel = new LayoutElement(rawel);
 			m_LayoutMap.put(rawel, lel);
 			m_LayoutElements.add(lel);
			}

 		processLayoutElements();
 		buildSequence();
 		adjustLayout(rawToLogicalMap);
		}

	/**
	 * Sequence order means every above element already has its final output top before any element
	 * below it is placed.
	 */
	private void adjustLayout(Map<RawModelElement, LogicalModelElement> rawToLogicalMap)
		{
		for (Iterator it = m_Sequence.iterator(); it.hasNext();)
			{
			LayoutElement lel = (LayoutElement) it.next();
			RawModelElement rawel = lel.getElement();
			LogicalElement le = (LogicalElement)rawToLogicalMap.get(rawel);
			if (le == null)
				{
				// An element with no logical element keeps its raw top and a zero height. Elements
				// below it still measure from those values.
				m_Log.warn("raw element " + rawel + " has no logical");
				}
			else
				{
				lel.setOutput(le);
				}
			fixupRectangle2(lel);
			}
		}

	/**
	 * Elements with no above links, and elements with no output, keep their position. For example,
	 * an above element at top 100 that grew to height 300, with a gap of 40, puts this element at
	 * top 440.
	 */
	private void fixupRectangle2(LayoutElement lel)
		{
		List<LayoutElement.Link> links = lel.aboveLinks();

		Iterator<LayoutElement.Link> linkiter = links.iterator();
		if (linkiter.hasNext() && lel.getOutput() != null)
			{
			LayoutElement.Link link = getLowestLink(links);
			int nextTop = getTopFrom(link);

			// Move the logical element to nextTop
			if (DEBUG)
				{
				int outtop = link.element.getOutputTop();
				int height = link.element.getOutputHeight();
				m_Log.debug("from " + lel.getId() + " up to " + link.element.getId() + " nextTop=" + nextTop);
				m_Log.debug("calculated from top=" + outtop + " height=" + height + " gap=" + link.gap);
				}
			lel.setOutputTop(nextTop);
			}
		}

	/**
	 * The list must not be empty. On equal bottoms the earlier link wins, because the comparison
	 * is strict.
	 */
	private LayoutElement.Link getLowestLink(List<LayoutElement.Link> links)
		{
		Iterator<LayoutElement.Link> linkiter = links.iterator();
		LayoutElement.Link lowestLink = linkiter.next();
		int lowestBottom = lowestLink.element.getOutputTop() + lowestLink.element.getOutputHeight();

		while (linkiter.hasNext())
			{
			LayoutElement.Link link = linkiter.next();
			int testBottom = link.element.getOutputTop() + link.element.getOutputHeight();
			if (testBottom > lowestBottom)
				{
				lowestLink = link;
				lowestBottom = testBottom;
				}
			}
		return lowestLink;
		}

	private int getTopFrom(LayoutElement.Link link)
		{
		return link.element.getOutputTop() + link.element.getOutputHeight() + link.gap;
		}

	private void processLayoutElements()
		{
		List<LayoutElement> list = new ArrayList<LayoutElement>();
		list.addAll(m_LayoutElements);
		// The sorted copy is bottom-first, and each element scans the whole of it for elements
		// above.
		Collections.sort(list, new LayoutElement.ReverseYOrderComparator());

		for (Iterator it = list.iterator(); it.hasNext();)
			{
			LayoutElement lel = (LayoutElement) it.next();
			lel.determineThoseAbove(list);
			}
		} // end processLayoutElements

	private void buildSequence()
		{
		m_Sequence = new LinkedList<LayoutElement>();

		HashSet<LayoutElement> included = new HashSet<LayoutElement>();
		List<LayoutElement> outstanding = new LinkedList<LayoutElement>();
		outstanding.addAll(m_LayoutElements);
		try
			{
			// Each pass takes every element whose above elements are all sequenced, so the loop
			// ends once nothing is outstanding.
			while (outstanding.size() > 0)
				{
				sequenceAvailableElements(included, outstanding);
				}
			if (DEBUG)
				{ verifySequence(); }
			normalizeDependencies();
			} catch (RenderException e)
				{ m_Log.error("Output will be compromised by cyclic dependency"); }
		}

	private void sequenceAvailableElements(Set<LayoutElement> included, List<LayoutElement> outstanding) throws RenderException
		{
		List<LayoutElement> lels = new ArrayList<LayoutElement>();
		for (Iterator it = outstanding.iterator(); it.hasNext();)
			{
			LayoutElement lel = (LayoutElement) it.next();
			// Elements added earlier in the same pass are already included, so a later element in
			// the pass can depend on them.
			if (canRender(lel, included))
				{
				m_Sequence.add(lel);
				included.add(lel);
				lels.add(lel);
				}
			}

		// A pass that adds nothing would repeat forever, so it throws instead.
		if (lels.size() <= 0)
			{
			m_Log.error("Non-terminating loop while sequencingAvailableElements");
			m_Log.debug("included: " + getDebugString(included));
			m_Log.debug("outstanding: " + getDebugString(outstanding));
			throw new RenderException("Non-terminating loop while sequencingAvailableElements");
			}
		outstanding.removeAll(lels);
		}

	/**
	 * Works through the sequence in reverse, so lower elements are normalized before the elements
	 * above them. This is the order LayoutElement expects.
	 */
	private void normalizeDependencies()
		{
		// Iterate in reverse order through the list, building the dependents lists
		List<LayoutElement> temp = new ArrayList<LayoutElement>();
		temp.addAll(m_Sequence);
		Collections.reverse(temp);

		for (Iterator it = temp.iterator(); it.hasNext();)
			{
			LayoutElement lel = (LayoutElement) it.next();
			lel.normalizeDependencies();
			}
		}

	/*
	 * DEBUG - display the underlying collection
	 */
	private String getDebugString(Collection<LayoutElement> elements)
		{
		StringBuffer buf = new StringBuffer();
		for (Iterator it = elements.iterator(); it.hasNext();)
			{
			LayoutElement lel = (LayoutElement)it.next();
			buf.append(lel.debugString());
			buf.append("\r\n");
			}
		return buf.toString();
		}

	/**
	 * An element with no above links can always be rendered.
	 */
	private static boolean canRender(LayoutElement lel, Set<LayoutElement> included)
		{
		List<LayoutElement> deps = getLinkElements(lel.aboveLinks());
		return included.containsAll(deps);
		}

	// Check that every element comes after all the elements it depends on.
	private boolean verifySequence()
		{
		Set<LayoutElement> included = new HashSet<LayoutElement>();
		for (Iterator it = m_Sequence.iterator(); it.hasNext();)
			{
			LayoutElement lel = (LayoutElement)it.next();
			List<LayoutElement> deps = getLinkElements(lel.aboveLinks());
			if (included.containsAll(deps))
				{ included.add(lel); }
			else
				{
				m_Log.debug("badSequence: " + lel.debugString());
				return false;
				}
			}
		return true;
		}

	private static List<LayoutElement> getLinkElements(List<LayoutElement.Link> links)
		{
		// Extract the List<LayoutElement> from the above links
		List<LayoutElement> deps = new ArrayList<LayoutElement>();
		for (Iterator it = links.iterator(); it.hasNext();)
			{
			LayoutElement.Link link = (LayoutElement.Link) it.next();
			deps.add(link.element);
			}
		return deps;
		}

 	/////////////////////////////////////////////////////////////
	//
	// PRIVATE
	//
	/////////////////////////////////////////////////////////////

	private List<LayoutElement> m_LayoutElements;
 	private Map<RawModelElement, LayoutElement> m_LayoutMap;
 	private List<LayoutElement> m_Sequence;

 	/**
 	 * Turns on verifySequence and the debug logging while elements are placed.
 	 */
 	public static boolean DEBUG = false;

 	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LayoutSequencer.class);

 	}

// End LayoutSequencer.java
