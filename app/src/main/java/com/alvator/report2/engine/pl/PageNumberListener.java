/*
 * Numbers pages as they stream past, from 1 at report start and again at any sequence that resets
 * the page count, forwarding every event to the next listener.
 */
package com.alvator.report2.engine.pl;

import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

public class PageNumberListener implements PageListener
{
	public PageNumberListener(PageListener next)
	{
		m_Next = next;
	}

	public void startReport(PageSource source) throws RenderException 
	{
		m_PageNo = 1;
		m_Next.startReport(source);
	}

	public void startPageSequence(PageSequence ps) throws RenderException 
	{
		if (ps.isResetPageCount())
			m_PageNo = 1;
		m_Next.startPageSequence(ps);
	}

	public void addPage(Page page) throws RenderException 
	{
		page.setPageNumber(m_PageNo++);
		m_Next.addPage(page);
	}

	public void endPageSequence(PageSequence ps) throws RenderException 
	{
		// The counter already points past the last page, so numbers up to 7 leave it at 8 and
		// cache 7; for a sequence that did not reset, this is the running total, not its own size.
		int count = m_PageNo-1;
		ps.setCachedPageCount(count);

		m_Next.endPageSequence(ps);
	}

	public void endReport(PageSource source) throws RenderException 
	{
		m_Next.endReport(source);
		m_Next = null;
	}

	private PageListener 	m_Next;
	private int 			m_PageNo;
}
