/*
 * Collects streamed page sequences and pages into the page source's LogicalReport, or a new one if
 * the source has none, and forwards nothing further. At endReport pages are numbered from 1 across
 * sequences, restarting where a sequence requests a page count reset, and each page gets the size
 * of its numbering run as its count.
 */
package com.alvator.report2.engine.pl;

import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogicalReportPageListener implements PageListener
{
	public LogicalReport getLogicalReport()
	{
		return m_Logical;
	}

	public void startReport(PageSource source) throws RenderException
	{
		m_Logical = source.getLogicalReport();
		if (m_Logical == null)
			m_Logical = new LogicalReport();
	}

	public void startPageSequence(PageSequence ps) throws RenderException
	{
		m_Logical.addPageSequence(ps);
		m_CurrentPageSequence = ps;
	}

	/**
	 * Requires startPageSequence first; the current sequence is null before the first start and
	 * after each end.
	 */
	public void addPage(Page page) throws RenderException
	{
		m_CurrentPageSequence.addPage(page);
	}

	public void endPageSequence(PageSequence ps) throws RenderException
	{
		m_CurrentPageSequence = null;
	}

	public void endReport(PageSource source) throws RenderException
	{
		buildPageCounts();
	}

	private void buildPageCounts() throws RenderException
	{
		List<Page> workingList = new ArrayList<Page>();
		int globalPageNumber = 1;

		PageSequence ps;
		int pageCount;
		List<Page> pages;
		Iterator pageSequenceIterator = m_Logical.getPageSequenceIterator();
		while (pageSequenceIterator.hasNext())
		{
			ps = (PageSequence)pageSequenceIterator.next();

			// check for page count reset
			if (ps.isResetPageCount())
			{
				// Closes the previous run; sequences of 3 and 2 pages followed by a resetting
				// sequence of 4 give numbers 1 to 5 with count 5, then 1 to 4 with count 4. If the
				// first sequence resets, the list is empty and nothing changes.
				setCount(workingList);
				workingList.clear();
				globalPageNumber = 1;
			}

			// set the page count in each page
			pages = ps.getPageList();
			workingList.addAll(pages);
			pageCount = pages.size();
			for (int i = 0; i < pageCount; i++)
			{
				Page page = pages.get(i);
				page.setPageNumber(globalPageNumber++);
			}
		}

		setCount(workingList);
	}

	/**
	 * The raw list holds only Page objects taken from page sequences.
	 */
	private void setCount(List workingList)
	{
		int pageCount = workingList.size();
		Iterator<Page> it = workingList.iterator();
		while (it.hasNext())
		{
			Page page = it.next();
			page.setPageCount(pageCount);
		}
	}

	private LogicalReport m_Logical;
	private PageSequence m_CurrentPageSequence;
}
