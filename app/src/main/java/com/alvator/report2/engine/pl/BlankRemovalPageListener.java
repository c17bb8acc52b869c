/*
 * Wraps another page listener and forwards every event unchanged, except that addPage drops pages
 * RenderUtil.isBlank reports as blank unless the current page sequence asks to keep blank pages.
 */
package com.alvator.report2.engine.pl;

import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

public class BlankRemovalPageListener implements PageListener
{
	public BlankRemovalPageListener(PageListener next)
	{
		m_Next = next;
	}

	public void startReport(PageSource source) throws RenderException 
	{
		m_Next.startReport(source);
	}

	public void startPageSequence(PageSequence ps) throws RenderException 
	{
		m_Next.startPageSequence(ps);
		// The flag is read on each sequence start and holds until the next one; before any
		// sequence starts it is false, so blank pages are dropped.
		m_KeepBlanks = ps.isKeepBlankPages();
	}

	public void addPage(Page page) throws RenderException 
	{
		if (!m_KeepBlanks && (RenderUtil.isBlank(page)))
			return;
		m_Next.addPage(page);
	}

	public void endPageSequence(PageSequence ps) throws RenderException 
	{
		m_Next.endPageSequence(ps);
	}

	public void endReport(PageSource source) throws RenderException 
	{
		m_Next.endReport(source);
		m_Next = null;
	}

	private PageListener 	m_Next;
	private boolean 		m_KeepBlanks;
}
