package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.RenderException;
import com.alvator.report2.raw.model.PageFooter;
import com.alvator.report2.raw.model.PageHeader;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Section;

/**
 * A paginator manages the process of allocating the required length
 * of an object to pages. An instance in instantiated on report entry
 * to section rendering and discarded when the section is rendered.
 * <p>
 * The following diagram shows the relationship of the Paginator to
 * the elements of a page. A Paginator thus manages heights.
 * <pre><code>
 * +--------------+-----------------+------------------+
 * | usable left  |                 | usable right     |
 * | margin       |                 | margin           |
 * |    page header                                    |
 * |                                                   |
 * |    body area                                      |
 * |                                                   |
 * +--------------+-----------------+------------------+
 * | usable left  |                 | usable right     |
 * | margin       |                 | margin           |
 * |    page footer                                    |
 * |                                                   |
 * +--------------+-----------------+------------------+
 * </code></pre>
 */
public class Paginator implements IPaginator, RenderConstants
{
    /**
     * Layout codes returned by getLayout and compared in PagedSectionRenderer.pageBreak.
     */
    public static final int DOWN_THEN_ACROSS = 10;
    public static final int ACROSS_THEN_DOWN = 11;

    protected Section m_Section;
    protected boolean m_Progress;

    protected PageSetup m_PageSetup;

    /**
     * Column layout of the report: DOWN_THEN_ACROSS or ACROSS_THEN_DOWN.
     */
    protected int m_Layout;

    /**
     * Accumulated height on the page.
     */
    protected int m_Y;

    /**
     * Current page number - zero based.
     */
    protected int m_Page;

    /**
     * Height at the top of the page that is already used before the section header, for example by
     * an earlier section; newPage clears it.
     */
    protected int m_DeadHeight;

    protected boolean m_AtTop;

    public Paginator(Section section, boolean showProgress) throws RenderException
    {
        m_Section = section;
        // Progress is logged only if it is requested and debug logging is on.
        m_Progress = (showProgress && m_Log.isDebugEnabled());

        RenderStack rs = RenderStack.current();
        String pageSetupName = m_Section.getPageSetup();
        m_PageSetup = rs.getPageSetup(pageSetupName);
        // A missing page setup stops the section, because every height is taken from it.
        if (m_PageSetup == null)
        {
            throw new RenderException("Section Page Setup " +
                                      pageSetupName + " not found");
        }
        m_Layout = m_PageSetup.isAcrossThenDown() ? 
                   ACROSS_THEN_DOWN : DOWN_THEN_ACROSS;
        m_Y = 0;
        setAtTop(true);
        if (m_Progress)
        {
            m_Log.debug("Starting page 1");
        }
    }

    //================ Dimensions of interest to the paginator ==============

    public int getLayout()
    {
        return m_Layout;
    }

    public int getPageHeaderHeight()
    {
        if (m_Section.isShowPageHeader())
        {
            PageHeader pageHeader = m_Section.getPageHeader();
            if (pageHeader != null)
            {
                // A header that is absent, hidden or switched off counts as zero height.
                return pageHeader.isVisible() ? pageHeader.getHeight() : 0;
            }
        }
        return 0;
    }

    public int getPageFooterHeight()
    {
        if (m_Section.isShowPageFooter())
        {
            PageFooter pageFooter = m_Section.getPageFooter();
            if (pageFooter != null)
            {
                return pageFooter.isVisible() ? pageFooter.getHeight() : 0;
            }
        }
        return 0;
    }

    public void dispose()
    {
        m_Section = null;
        m_PageSetup = null;
        m_Section = null;
    }

    /**
     * Return the (one based) page number
     */
    public int getPageNumber()
    {
        return m_Page + 1;
    }

    /**
     * Allow the top most part of a page to "dead" - not usable
     * height.
     */
    public void initAvailableHeight()
    {
        // the height used so far becomes unusable vertical space
        m_DeadHeight += m_Y;
        m_Y = 0;
    }

    public int getAvailableHeight()
    {
        // Example: usable 800, dead 150, m_Y 100, footer 50 leaves 500. The page header is not
        // taken off here; it enters m_Y when it renders.
        return getUsableHeight() - m_DeadHeight -
            m_Y - getPageFooterHeight();
    }

    /**
     * Return body height, regardless of the amount of available space
     * remaining.
     */
    public int getBodyHeight()
    {
        return getUsableHeight() - getPageHeaderHeight() - getPageFooterHeight();
    }

    public void logState()
    {
        m_Log.debug("m_Y=" + m_Y + " m_Page=" + m_Page +
                    " atTop=" + isAtTop() + " m_DeadHeight=" + m_DeadHeight);
    }

    public boolean canFit(int reqdHeight)
    {
        // A request exactly equal to the space left still fits.
        return getAvailableHeight() >= reqdHeight;
    }

    public void add(int heightOfObject)
    {
        m_Y += heightOfObject;
        setAtTop(false);
    }

    public boolean hasColumns()
    {
        return false;
    }

    public boolean hasMoreColumns()
    {
        return false;
    }

    public int getColumnNumber()
    {
        // this allows paginator to quack like columns
        // when there are none.
        return 1;
    }

    public void newColumn()
    {
        // only throw this exception when columns are missing, which
        // kinda means that it's a programming error.
        throw new RuntimeException("Paginator doesn't support multiple columns");
    }

    public int getX()
    {
        // no columns, just return default
        return 0;
    }

    public void newPage(boolean atTop)
    {
        m_Y = 0;
        setAtTop(true);
        // true restarts numbering at page 0; false moves to the next page.
        if (atTop)
        {
            m_Page = 0;
        }
        else
        {
            m_Page++;
        }
        m_DeadHeight = 0;
        if (m_Progress) m_Log.debug("Starting page "+(m_Page+1));
    }

    public boolean isAtTop()
    {
        return m_AtTop;
    }

    public void setAtTop(boolean atTop)
    {
        m_AtTop = atTop;
    }

    /**
     * Remove a single blank page.
     */
    public void removeBlankPage()
    {
        // No lower bound, so calling this on page zero gives a negative page index.
        m_Page--;
    }

    /**
     * Return the page height less the top and bottom margins.
     */
    public int getUsableHeight()
    {
        return m_PageSetup.getHeight()
            - m_PageSetup.getTop() - m_PageSetup.getBottom();
    }

    public int getUsableWidth()
    {
        return m_PageSetup.getWidth()
            - m_PageSetup.getLeft() - m_PageSetup.getRight();
    }

    public Section getSection()
    {
        return m_Section;
    }

    private static ElxLoggerJ m_Log =
        ElxLoggerJ.getLogger(Paginator.class);

}  // end-of-class
