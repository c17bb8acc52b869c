/*
 * Passes on only the pages whose running position in the report falls inside an IntRange parsed
 * from the range string, counting from 1 across all page sequences. A sequence start is held back
 * until its first shown page arrives, so a sequence with no shown page is neither started nor
 * ended downstream. Table-of-contents headers and footers found on skipped pages are kept on a
 * stack as stripped copies and inserted at the front of the next shown page, so the downstream
 * contents still see that structure.
 */
package com.alvator.report2.engine.pl;

import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.Body;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.GroupFooter;
import com.alvator.report2.logical.model.GroupHeader;
import com.alvator.report2.logical.model.ITOCElement;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.model.ReportFooter;
import com.alvator.report2.logical.model.ReportHeader;
import com.alvator.util.IntRange;

import java.util.Iterator;
import java.util.Stack;

public class FilterPageListener implements PageListener
{
	public FilterPageListener(PageListener next, String rangeSpec)
	{
		m_Next = next;
		m_IntRange = new IntRange(rangeSpec);
	}
	
	public void startReport(PageSource source) throws RenderException
	{
		m_PageCount = 0;
		m_Next.startReport(source);
	}

	public void startPageSequence(PageSequence ps) throws RenderException
	{
		m_CurrentPS = ps;
	}

	public void addPage(Page page) throws RenderException
	{
		// The count rises before the range test, so skipped pages still use up positions; with
		// range "3", only the third page of the whole report is shown.
		m_PageCount++;
		if (isShowPage())
		{
			// A pending sequence here means this is its first shown page, so it is started
			// downstream exactly once.
			if (m_CurrentPS != null)
			{
				m_Next.startPageSequence(m_CurrentPS);
				m_CurrentPS = null;
			}
			flushSkippedTOC(page);
			m_Next.addPage(page);
		}
		else
		{
			addSkippedTOC(page);
		}
	}

	public void endPageSequence(PageSequence ps) throws RenderException
	{
		// A sequence still pending had no shown page, so no end is sent, matching the start that
		// was never sent.
		if (m_CurrentPS == null)
			m_Next.endPageSequence(ps);
		else
			m_CurrentPS = null;
	}

	public void endReport(PageSource source) throws RenderException
	{
		m_Next.endReport(source);
		m_Next = null;
		m_IntRange = null;
		m_CurrentPS = null;
		m_SkippedTOC = null;
	}
	
	protected boolean isShowPage()
	{
		return m_IntRange.contains(m_PageCount);
	}


	// /////////////////////////////////////////////////////////////////////////////
	//
	// Table Of Contents
	//
	// /////////////////////////////////////////////////////////////////////////////

	private void addSkippedTOC(Page page)
	{
		Iterator it = page.getBody().getBodyPartIterator();
		while (it.hasNext())
		{
			addSkippedTOC((BodyPart)it.next());
		}
	}

	/**
	 * A skipped footer cancels a header copy on top of the stack, since the pair opened and closed
	 * unseen; otherwise the footer copy is pushed so the shown output still gets the close of
	 * something opened earlier.
	 */
	private void addSkippedTOC(BodyPart bodyPart)
	{
		if (isSignificantHeader(bodyPart))
		{
			m_SkippedTOC.push(buildFix(bodyPart));
		}
		else if (isSignificantFooter(bodyPart))
		{
			if (m_SkippedTOC.size() > 0)
			{
				BodyPart top = m_SkippedTOC.peek();
				if (isHeader(top))
				{
					m_SkippedTOC.pop();
				}
				else
					m_SkippedTOC.push(buildFix(bodyPart));
			}
			else
			{
				m_SkippedTOC.push(buildFix(bodyPart));
			}
		}
	}

	/**
	 * Popping and inserting each part at index 0 restores push order; with H1 then H2 pushed, H2
	 * goes in first and H1 ends up before it at the front of the body.
	 */
	private void flushSkippedTOC(Page page)
	{
		Body body = page.getBody();
		while (m_SkippedTOC.size() > 0)
		{
			BodyPart bp = m_SkippedTOC.pop();
			body.addBodyPart(0, bp);
		}
	}

	private boolean isHeader(BodyPart bodyPart)
	{
		return (bodyPart instanceof ReportHeader || bodyPart instanceof GroupHeader);
	}

	/**
	 * Determines if the supplied BodyPart is a ReportHeader or a GroupHeader
	 * and it is marked for inclusion in the Table of Contents.
	 */
	private boolean isSignificantHeader(BodyPart bodyPart)
	{
		if (!((bodyPart instanceof ReportHeader) || (bodyPart instanceof GroupHeader)))
			return false;
		if (!RenderUtil.isValidTOC(bodyPart))
			return false;
		ITOCElement headerPart = (ITOCElement)bodyPart;
		if (!headerPart.isTableOfContents())
			return false;
		return true;
	}

	/**
	 * Unlike isSignificantHeader, type is checked after isValidTOC, and any other part type gives
	 * false.
	 */
	private boolean isSignificantFooter(BodyPart bodyPart)
	{
		if (!RenderUtil.isValidTOC(bodyPart))
			return false;

		if (bodyPart instanceof ReportFooter)
			return ((ReportFooter)bodyPart).isTableOfContents();
		else if (bodyPart instanceof GroupFooter)
			return ((GroupFooter)bodyPart).isTableOfContents();
		return false;
	}

	/**
	 * Copies only the TOC fields (the flag, plus title and level for headers), not content; the
	 * null case is never reached from addSkippedTOC, which passes only the four handled types.
	 */
	private BodyPart buildFix(BodyPart signficantPart)
	{
		if (signficantPart instanceof ReportHeader)
		{
			ITOCElement element = (ITOCElement)signficantPart;
			ReportHeader result = new ReportHeader();
			result.setTableOfContents(element.isTableOfContents());
			result.setTOCTitle(element.getTOCTitle());
			result.setTOCLevel(element.getTOCLevel());
			return result;
		}
		else if (signficantPart instanceof GroupHeader)
		{
			ITOCElement element = (ITOCElement)signficantPart;
			GroupHeader result = new GroupHeader();
			result.setTableOfContents(element.isTableOfContents());
			result.setTOCTitle(element.getTOCTitle());
			result.setTOCLevel(element.getTOCLevel());
			return result;
		}
		else if (signficantPart instanceof GroupFooter)
		{
			GroupFooter element = (GroupFooter)signficantPart;
			GroupFooter result = new GroupFooter();
			result.setTableOfContents(element.isTableOfContents());
			return result;
		}
		else if (signficantPart instanceof ReportFooter)
		{
			ReportFooter element = (ReportFooter)signficantPart;
			ReportFooter result = new ReportFooter();
			result.setTableOfContents(element.isTableOfContents());
			return result;
		}
		return null;
	}

	/**
	 * Copies left here when no shown page follows are dropped at endReport, never reaching the
	 * next listener.
	 */
	protected Stack<BodyPart> m_SkippedTOC = new Stack<BodyPart>();
	protected PageListener m_Next;
	protected IntRange m_IntRange;
	protected PageSequence m_CurrentPS;
	protected int m_PageCount;

}
