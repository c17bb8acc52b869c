/*
 * Buffers page sequences and their pages as they arrive and replays them to the next listener, in
 * arrival order, once the report ends. startReport only resets the buffer, so the wrapped listener
 * sees the whole report in one pass from endReport. Each page joins the most recently started
 * sequence.
 */
package com.alvator.report2.logical;

import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts TreeRender into a Linear stream.
 *
 */
public class TreePageListener implements PageListener
{
    public TreePageListener(PageListener next)
    {
        m_Next = next;
    }

    public void startReport(PageSource pageSource) throws RenderException
    {
        m_PageSequences.clear();
    }

    public void startPageSequence(PageSequence ps) throws RenderException
    {
        m_CurrentPageSequence = new PS(ps);
        m_PageSequences.add(m_CurrentPageSequence);
    }

    public void addPage(Page page) throws RenderException
    {
        // Requires a started, unended sequence; otherwise the current sequence is null.
        m_CurrentPageSequence.pages.add(page);
    }

    public void endPageSequence(PageSequence ps) throws RenderException
    {
        m_CurrentPageSequence = null;
    }

    public void endReport(PageSource pageSource) throws RenderException
    {
        m_Next.startReport(pageSource);

        for (PS ps: m_PageSequences)
        {
            m_Next.startPageSequence(ps.ps);

            for (Page page: ps.pages)
            {
                m_Next.addPage(page);
            }

            m_Next.endPageSequence(ps.ps);
        }

        m_Next.endReport(pageSource);

        // References are dropped after replay, so a second startReport on this listener fails on
        // the null list.
        m_Next = null;
        m_PageSequences = null;
        m_CurrentPageSequence = null;
    }

    private static class PS
    {
        public PageSequence ps;

        public PS(PageSequence ps)
        {
            this.ps = ps;
        }

        public List<Page> pages = new ArrayList<Page>();
    }

    private PageListener m_Next;
    private List<PS> m_PageSequences = new ArrayList<PS>();
    private PS m_CurrentPageSequence;
}
