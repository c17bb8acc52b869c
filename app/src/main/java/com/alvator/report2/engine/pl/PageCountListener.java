/*
 * Holds page and sequence events back until a numbering run ends, at a sequence that resets the
 * page count or at endReport, then numbers the run and replays its sequences with their pages to
 * the next listener. Only startReport passes straight through; everything else waits because
 * numbering needs the run's length.
 */
package com.alvator.report2.engine.pl;

import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers pages until the page count is known, then passes them on
 * with page numbers and page counts set.
 */
public class PageCountListener implements PageListener
{
	public PageCountListener(PageListener next)
	{
		m_Next = next;
	}

	public void startReport(PageSource source) throws RenderException
	{
		m_Next.startReport(source);
	}

	public void startPageSequence(PageSequence ps) throws RenderException
	{
		// Flushing before the new PS is created makes the resetting sequence begin the next run;
		// on the very first sequence the lists are empty and nothing is sent.
		if (ps.isResetPageCount())
		{
			// propagate the prior set if resetting the page count
			flushPriorPages();
		}

		m_Current = new PS(ps);
		m_PageSequences.add(m_Current);
	}

	public void addPage(Page page) throws RenderException
	{
		// buffer the page not streaming it
		m_Current.pages.add(page);
		m_Pages.add(page);
	}

	public void endPageSequence(PageSequence ps) throws RenderException
	{
		// Not forwarded; flushPriorPages sends each end itself while replaying.
		m_Current = null;
	}

	public void endReport(PageSource source) throws RenderException
	{
		flushPriorPages();
		m_Next.endReport(source);
		m_Next = null;
		m_Current = null;
		m_Pages = null;
		m_PageSequences = null;
	}

	private void flushPriorPages()
	{
		setPageCounts();
		for (PS ps : m_PageSequences)
		{
			m_Next.startPageSequence(ps.ps);
			for (Page page : ps.pages)
			{
				m_Next.addPage(page);
			}
			m_Next.endPageSequence(ps.ps);
		}
		m_PageSequences.clear();
	}

	private void setPageCounts()
	{
		int pageNo = 1;
		// One count covers the whole run; sequences of 2 and 3 pages get numbers 1 to 5, count 5
		// on every page, and a cached page count of 5 on both sequences.
		int count = m_Pages.size();
		for (Page page : m_Pages)
		{
			page.setPageNumber(pageNo++);
			page.setPageCount(count);
		}
		m_Pages.clear();
		for (PS ps : m_PageSequences)
		{
			ps.ps.setCachedPageCount(count);
		}
	}

	private List<Page> m_Pages = new ArrayList<Page>();
	private PageListener m_Next;
	private static class PS
	{
		public PageSequence ps;
		public List<Page> pages = new ArrayList<Page>();
		public PS(PageSequence ps)
		{
			this.ps = ps;
		}
	}
	private List<PS> m_PageSequences = new ArrayList<PS>();
	private PS m_Current;
}
