package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.js.JavaScriptEngine;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.GroupFooter;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.ReportFooter;
import com.alvator.report2.raw.model.Group;
import com.alvator.report2.raw.model.GroupHeader;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.SectionFooter;
import com.alvator.report2.raw.model.SectionHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Paged renderer over a streamed section: tracks page and column breaks through a
 * MultiColumnPaginator and holds keep-with-next parts until they fit.
 */
public class PagedSectionRenderer extends StreamedSectionRenderer
{
    /**
     * setupPaginator rejects a body height at or below this value, so a body of exactly 200 also
     * fails.
     */
    public final static int MINIMUM_BODY_HEIGHT = 200;

    // The section paginator
    protected MultiColumnPaginator m_Paginator;
    private boolean m_ShowPaginatorProgress = true;

    //=========================== Paginator Setup ========================

    public PagedSectionRenderer(LogicalReport report)
    {
        super(report);
    }

    public void setShowPaginatorProgress(boolean prog)
    {
        m_ShowPaginatorProgress = prog;
    }

    /**
     * Creates the paginator for the section and exposes it to scripts.
     * Returns false if the page header and footer leave too little
     * body height.
     */
    protected boolean setupPaginator()
    {
        // Create a paginator for this section
        m_Paginator = new MultiColumnPaginator(m_Section, m_ShowPaginatorProgress);
        // Declared before the height check, so scripts can see the paginator even when setup
        // returns false; dispose undeclares it.
        JavaScriptEngine.getInstance().declareBean("Paginator", m_Paginator);
        if (m_Paginator.getBodyHeight() <= MINIMUM_BODY_HEIGHT)
        {
            m_Log.error("Page header and footer leave insufficient space to render report");
            return false;
        }
        return true;
    }

    public IPaginator getPaginator()
    {
        return m_Paginator;
    }

    public void dispose()
    {
        if (null != m_Paginator)
        {
            JavaScriptEngine.getInstance().undeclareBean("Paginator");
            m_Paginator.dispose();
            m_Paginator = null;
        }
        super.dispose();
    }

    //============================ Rendering ===========================

    public boolean renderSectionHeader() throws RenderException
    {
        // The paginator must already exist here, so setupPaginator has to run before any section
        // header is rendered.
        boolean result = super.renderSectionHeader();

        // At the top of a section, discount void height
        m_Paginator.initAvailableHeight();

        startSection();

        return result;
    }

    /**
     * If we have a SectionFooter render it as a BodyPart in the context.
     * If not, and a section header was shown, render a ReportFooter as the
     * last BodyPart in this section.
     */
    public boolean renderSectionFooter() throws RenderException
    {
        // emit any pending repeat group headers first
        if (m_RepeatHeadersNeedRendering)
        {
            renderRepeatGroupHeaders();
        }
        // Columns close before the section footer is added, so the footer is not laid out inside a
        // column.
        endSection();

        SectionHeader sectionHeader = m_Section.getSectionHeader();
        boolean headerShown = m_Section.isShowSectionHeader() && 
                              (sectionHeader != null) && sectionHeader.isVisible();

        boolean result = false;
        if (m_Section.isShowSectionFooter())
        {
            SectionFooter sectionFooter = m_Section.getSectionFooter();
            if ((sectionFooter != null) && sectionFooter.isVisible())
            {
                // footer inherits the header's table-of-contents flag
                if (sectionHeader != null)
                {
                    // The footer copies the header's table-of-contents flag, so both sit in the
                    // same contents scheme.
                    sectionFooter.setTableOfContents(sectionHeader.isTableOfContents());
                }
                result = renderChunk(sectionFooter, sectionFooter);
            }
        }
        else if (headerShown)
        {
            // Do this when we're showing a section header, else there's no
            // end marker for "contents" etc.
            assert(sectionHeader != null);
            ReportFooter reportFooter = new ReportFooter();
            SectionFooter sectionFooter = new SectionFooter();
            sectionFooter.setCaption("Section Footer");
            sectionFooter.setShrinkable(true);

            reportFooter.setRaw(sectionFooter);
            reportFooter.setTableOfContents(sectionHeader.isTableOfContents());
            reportFooter.setHeight(0);
            m_LogicalRenderContext.addBodyPart(reportFooter);
            result = true;
        }
        // The level a shown header raised is lowered even when no footer is rendered.
        if (headerShown && sectionHeader.isTableOfContents())
        {
            m_LogicalRenderContext.decTOCLevel();
        }

        // we're just about to end, so now's the time to flush
        flushKeepWithNext(0);

        // The last page footer comes after the keep-with-next flush, so held parts still land
        // above it.
        renderLastPageFooter();
        // End the script scope for the section
        m_ScriptEngine.popJSScope();

        return result;
    }

    protected void startSection()
    {
        if (m_Paginator.hasColumns())
        {
            startOfColumns();
        }
    }

    protected void endSection()
    {
        if (m_Paginator.hasColumns())
        {
            endOfColumns();
        }
    }

    /**
     * Render the detail line. Render any repeat group headers first, if need
     * be. Then pass on to super for the actual detail to be rendered.
     */
    public boolean renderDetail(Section section) throws RenderException
    {
        if (m_RepeatHeadersNeedRendering)
        {
            renderRepeatGroupHeaders();
        }
        boolean result = super.renderDetail(section);
        // check again for across/down so this only happens when
        // something is actually rendered
        if (result && m_Paginator.isAcrossThenDown())
        {
            if (m_Paginator.hasMoreColumns())
            {
                m_Paginator.newColumn();
                startOfColumn();
            }
            else
            {
                endOfColumns();
                startOfColumns();
            }
        }
        return result;
    }

    protected void renderLastPageFooter() throws RenderException
    {
        // Render page footer if it was not flagged as hidden
        if (m_Section.isShowPageFooter())
        {
            renderPageFooter();
        }
    }

    public void pageBreak(boolean trueEndOfPage) throws RenderException
    {
        int columnPagination = m_Paginator.getLayout();
        // A break within a section moves to the next column only for down-then-across layout;
        // otherwise the whole page ends.
        if (showingColumns() && m_Paginator.hasMoreColumns() &&
            (columnPagination == Paginator.DOWN_THEN_ACROSS))
        {
            m_Paginator.newColumn();
            startOfColumn();
        }
        else
        {
            // The old page footer is rendered before the paginator resets its height and page
            // counters.
            endOfPage();
            m_Paginator.newPage(trueEndOfPage);
            // A true end of page restarts page numbering at zero through newPage and begins a new
            // page sequence.
            if (trueEndOfPage)
            {
                startOfPageSequence(trueEndOfPage);
                startOfPage();
            }
            else
            {
                startOfPage();
            }
        }
    }

    //===================== Rendering Control ===================

    /**
     * This is how the group renderer requests that the paginator skip
     * to a new page if the required height is not available.
     */
    public void ensureHeightAvailable(int groupHeaderHeight)
    {
        // The break is a non-true end of page, so the page number advances and does not reset.
        if (!m_Paginator.canFit(groupHeaderHeight))
        {
            pageBreak(false);
        }
    }

    //=========== Rendering control: page, columns, subsections ======

    /**
     * Start of page. Back to a full complement of columns, if need be.
     */
    public void startOfPage() throws RenderException
    {
        super.startOfPage();
        if (m_Section.isShowPageHeader())
        {
            renderPageHeader();
        }
        if (showingColumns() && m_Paginator.hasColumns())
        {
            startOfColumns();
        }
        // Every new page asks for the group headers to repeat; they are emitted lazily before the
        // next detail, group header or section footer.
        m_RepeatHeadersNeedRendering = true;
    }

    public void endOfPage() throws RenderException
    {
        if (showingColumns() && m_Paginator.hasColumns())
        {
            endOfColumns();
        }
        // Render page footer if it was not flagged as hidden
        if (m_Section.isShowPageFooter())
        {
            renderPageFooter();
        }
    }

    public void startOfColumns()
    {
        m_LogicalRenderContext.startColumns();
        m_LogicalRenderContext.addColumn();
        m_Paginator.startOfColumns();
    }

    /**
     * A new column is on its way, so just register it with the LRC.
     */
    public void startOfColumn()
    {
        m_LogicalRenderContext.addColumn();
    }

    public void endOfColumns()
    {
        m_LogicalRenderContext.endColumns();
        m_Paginator.endOfColumns();
    }

    //===================== Groups ===================

    public void renderGroupHeader(Group group, boolean repeatHeader)
     throws RenderException
    {
        if (!group.isGroupHeaderVisible())
        {
            return;
        }
        GroupHeader gh = group.getGroupHeader();
        if ((gh == null) || !gh.isVisible())
        {
            return;
        }
        // A repeated header too tall for the page is dropped with a warning rather than forcing
        // another break, which could loop forever.
        if (repeatHeader)
        {
            int height = gh.getHeight();
            if (!m_Paginator.canFit(height))
            {
                m_Log.warn("Repeating group header (" + group.getGroupOn() + ") ignored: too big for the page");
                return;
            }
        }
        else
        {
            // emit any pending repeat group headers first
            if (m_RepeatHeadersNeedRendering)
            {
                // Pending repeat headers go out before a new group header so that they appear
                // above it.
                renderRepeatGroupHeaders();
            }
        }
        super.renderGroupHeader(group, repeatHeader);
    }

    // pass thru to the group handler
    protected void renderRepeatGroupHeaders()
    {
        if (m_RepeatHeadersNeedRendering)
        {
            // The following must happen in this order
            m_RepeatHeadersNeedRendering = false;
            // The kept height is hidden while the headers repeat so that their fit checks see only
            // their own height; it is put back afterwards.
            int height = m_KeepWithNextHeight;
            m_KeepWithNextHeight = 0;
            m_DataSink.repeatGroupHeaders();
            m_KeepWithNextHeight = height;
        }
    }

    public int getRepeatGroupHeadersHeight()
    {
        return m_DataSink.getRepeatGroupHeadersHeight();
    }

    /**
     * Attempt to flush the KeepWithNext list if appropriate.
     * If the list fits on this page we can flush immediately. Otherwise,
     * once we repeat the headers we can flush.
     */
    public void flushKeepWithNext(int spaceRequired) throws RenderException
    {
        if (!m_KeepWithNextList.isEmpty())
        {
            m_Log.debug("flushing keep with next "+
                        m_KeepWithNextList.size()+" items");
            boolean atTop = m_Paginator.isAtTop();
            int spaceKeep = spaceRequired+m_KeepWithNextHeight;
            boolean fits = m_Paginator.canFit(spaceKeep);
            // No break is made at the top of a page, since a new page would give no more room; an
            // oversized block is paginated anyway.
            if (!atTop && !fits)
            {
                m_Log.debug("flush is adding a page break");
                pageBreak(false);
                renderRepeatGroupHeaders();
            }
            // The list is copied and cleared before paginating, so parts added while paginating
            // start a new list and are not lost.
            List<BodyPart> kwnList = new ArrayList<BodyPart>();
            kwnList.addAll(m_KeepWithNextList);
            m_KeepWithNextList.clear();
            m_KeepWithNextHeight = 0;
            for (Iterator<BodyPart> keep = kwnList.iterator(); keep.hasNext(); )
            {
                BodyPart bp = keep.next();
                m_Log.debug("paginating "+bp.getTagName()+ " "+bp);
                try
                {
                    /* cast is OK because set on LRC creation */
                    PagedLogicalRenderContext lrc =
                        (PagedLogicalRenderContext)m_LogicalRenderContext;
                    lrc.paginate(bp);
                }
                catch (RenderException re)
                {
                    m_Log.error("Can't render keep-with-next: "+
                                bp.getTagName()+" : "+re);
                }
            }
        }
    }

    /**
     * Adds a body part to the keep-with-next list. A part may only be
     * kept once.
     */
    public void addKeepWithNext(BodyPart bodyPart) throws RenderException
    {
        // Only BodyPart's with physical reperesentations will be
        // placed in the KeepWithNextList
        int height = bodyPart.getHeight();
        // Zero-height parts are not held, apart from group footers.
        if (height > 0 || bodyPart instanceof GroupFooter)
        {
            // Adding the same part twice is an error, because its height would count twice.
            if (m_KeepWithNextList.contains(bodyPart))
            {
                throw new RenderException("BodyPart "+bodyPart.getTagName()+
                                          " already kept");
            }
            m_KeepWithNextList.add(bodyPart);
            m_KeepWithNextHeight += height;
        }
    }
    protected List<BodyPart> m_KeepWithNextList = new ArrayList<BodyPart>();
    protected int m_KeepWithNextHeight;

    public boolean isOnKeepList(GroupHeader gh)
    {
        for (Iterator<BodyPart> keeps = m_KeepWithNextList.iterator(); keeps.hasNext(); )
        {
            BodyPart attached = keeps.next();
            // Matches by identity on the raw model object, not by equality.
            if (attached.getRaw() == gh)
            {
                return true;
            }
        }
        return false;
    }

    private boolean showingColumns()
    {
        int state = m_DataSink.getState();
        // Columns count as showing only for data sink states 3 to 5.
        return (state > 2) &&
        (state < 6);
    }

    private boolean m_RepeatHeadersNeedRendering;

    private static final ElxLoggerJ m_Log =
        ElxLoggerJ.getLogger(PagedSectionRenderer.class);

}
