/*
 * Builds the logical page model as a tree. Body parts flagged for the table of contents get a
 * Reference in a TOCList on the current page, and report and group headers also open a fresh page,
 * with the outer state saved on a stack. Matching group and report footers pop that state, so each
 * footer lands on the page that was current before its header. Pages go to a TreePageListener,
 * which holds them until the report ends. A later page-sequence request reuses the open sequence
 * and, through m_UseSamePageSequence, its current page.
 */
package com.alvator.report2.logical;

import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.Result;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.Detail;
import com.alvator.report2.logical.model.GroupFooter;
import com.alvator.report2.logical.model.GroupHeader;
import com.alvator.report2.logical.model.IBody;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.ITOCElement;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.model.Reference;
import com.alvator.report2.logical.model.ReportFooter;
import com.alvator.report2.logical.model.ReportHeader;
import com.alvator.report2.logical.model.TOCList;
import com.alvator.report2.raw.model.PageSetup;

import java.util.Stack;

/**
 * Creates a simple tree structure of pages
 *
 */
public class TreeLogicalRenderContext extends LogicalRenderContext
{
    public TreeLogicalRenderContext(PageListener listener, Result result)
    {
        super(listener, result);
    }

    @Override
    public PageListener wrapPageListener(PageListener pageListener)
    {
        // Pages reach the given listener only when the wrapper replays them at report end.
        return new TreePageListener(pageListener);
    }

    public BodyPart addBodyPart(BodyPart bodyPart) throws RenderException
    {
        // Only the five header, detail and footer types can carry the flag; any other part is
        // added wherever the context currently points.
        if (isTOC(bodyPart))
        {
            if (bodyPart instanceof ReportHeader)
            {
                TOCList list = getTOCList();

                // Points the current holder at the list that the Reference below goes into.
                m_CurrentHolder = list;

                Reference ref = new Reference();
                ref.setTitle(((ReportHeader)bodyPart).getTOCTitle());
                // The id is taken before doPush adds a page, so with m_PageCount 3 the header gets
                // tree:page:3 while the page it opens is number 4.
                String id = nextPageId();
                ref.setRefId(id);
                bodyPart.setId(id);
                list.addLogicalElement(ref);
                doPush(bodyPart);
            }
            else
            if (bodyPart instanceof GroupHeader)
            {
                TOCList list = getTOCList();

                m_CurrentHolder = list;

                Reference ref = new Reference();
                ref.setTitle(((GroupHeader)bodyPart).getTOCTitle());
                String id = nextPageId();
                ref.setRefId(id);
                bodyPart.setId(id);
                list.addLogicalElement(ref);
                doPush(bodyPart);
            }
            else
            if (bodyPart instanceof Detail)
            {
                TOCList list = getTOCList();

                m_CurrentHolder = list;

                Reference ref = new Reference();
                ref.setTitle(((Detail)bodyPart).getTOCTitle());
                String id = nextPageId();
                ref.setRefId(id);
                bodyPart.setId(id);
                list.addLogicalElement(ref);
                // A detail gets a reference but stays on the current page.
                doAddBodyPart(bodyPart);
            }
            else
            if (bodyPart instanceof GroupFooter)
            {
                // Restore first, so the footer is added to the outer page.
                doPop(bodyPart);
            }
            else
            if (bodyPart instanceof ReportFooter)
            {
                doPop(bodyPart);
            }

            // Clears the flag on the part once it has been handled.
            resetTOC(bodyPart);
        }
        else
        {
            doAddBodyPart(bodyPart);
        }

        // Cleared after every part, whichever branch ran.
        m_RawToLogical.clear();

        return bodyPart;
    }

    private void doPush(BodyPart bodyPart)
    {
        // The part goes on the current page before the new page starts.
        doAddBodyPart(bodyPart);
        pushPage();
    }

    private void doPop(BodyPart bodyPart)
    {
        // Each pop must pair with an earlier push; java.util.Stack throws EmptyStackException when
        // popped empty.
        popPage();
        doAddBodyPart(bodyPart);
    }

    public PageSequence addPageSequence(boolean tableOfContents) throws RenderException
    {
        // Only the first request creates a sequence; later ones return it and make the next
        // addPage hand back the current page instead of a new one.
        if (m_CurrentPageSequence == null)
        {
            return super.addPageSequence(tableOfContents);
        }

        m_UseSamePageSequence = true;
        return m_CurrentPageSequence;
    }

    public Page addPage() throws RenderException
    {
        if (m_UseSamePageSequence)
        {
            m_UseSamePageSequence = false;

            return m_CurrentPage;
        }

        // Each new page starts with no body or columns; its page setup comes from the current
        // sequence's master name, so a sequence must already exist.
        m_PageCount++;
        m_CurrentPage = new Page();
        m_CurrentBody = null;
        m_CurrentColumns = null;
        m_PageListener.addPage(m_CurrentPage);

        PageSetup ps0 = RenderStack.current().getPageSetup(m_CurrentPageSequence.getMasterName());
        m_CurrentPage.setPageSetup(ps0);

        return m_CurrentPage;
    }

    public void endReport()
    {
        // Drops the page reference before the superclass finishes the report.
        m_CurrentPage = null;

        super.endReport();
    }

    /**
     * Unique page ID.
     * @return 'tree:page:' number
     */
    protected String nextPageId()
    {
        return "tree:page:" + m_PageCount;
    }

    protected void pushPage() throws RenderException
    {
        // Snapshot before addPage, so popPage returns to the page that was current before it.
        m_Stack.push(new Memento());
        addPage();
    }

    protected void popPage()
    {
        Memento m = m_Stack.pop();
        m.restore();
    }

    protected TOCList getTOCList()
    {
        // Consecutive TOC entries share one list while it is still the last part in the current
        // body; otherwise a new list is added.
        if (m_CurrentBody != null)
        {
            int lastIndex = m_CurrentBody.getBodyPartCount();

            if (lastIndex > 0)
            {
                BodyPart last = m_CurrentBody.getBodyPart(lastIndex - 1);

                if (last instanceof TOCList)
                {
                    return (TOCList)last;
                }
            }
        }

        TOCList list = new TOCList();
        doAddBodyPart(list);

        return list;
    }

    private boolean isTOC(BodyPart bodyPart)
    {
        if (bodyPart instanceof ReportHeader)
        {
            return ((ReportHeader)bodyPart).isTableOfContents();
        }

        if (bodyPart instanceof GroupHeader)
        {
            return ((GroupHeader)bodyPart).isTableOfContents();
        }

        if (bodyPart instanceof Detail)
        {
            return ((Detail)bodyPart).isTableOfContents();
        }

        if (bodyPart instanceof GroupFooter)
        {
            return ((GroupFooter)bodyPart).isTableOfContents();
        }

        if (bodyPart instanceof ReportFooter)
        {
            return ((ReportFooter)bodyPart).isTableOfContents();
        }

        return false;
    }

    private void resetTOC(BodyPart bodyPart)
    {
        if (bodyPart instanceof ITOCElement)
        {
            ((ITOCElement)bodyPart).setTableOfContents(false);
        }
        else
        if (bodyPart instanceof GroupFooter)
        {
            ((GroupFooter)bodyPart).setTableOfContents(false);
        }
        else
        if (bodyPart instanceof ReportFooter)
        {
            ((ReportFooter)bodyPart).setTableOfContents(false);
        }
    }

    /**
     * Snapshot of the context's current pointers; storing also clears the holder, so the new page
     * starts with none.
     */
    private class Memento
    {
        public PageSequence pageSequence;
        public Page page;
        public IBody body;
        public Columns columns;
        public ILogicalElementHolder holder;

        public Memento()
        {
            store();
        }

        public void store()
        {
            pageSequence = m_CurrentPageSequence;
            page = m_CurrentPage;
            body = m_CurrentBody;
            columns = m_CurrentColumns;
            holder = m_CurrentHolder;

            m_CurrentHolder = null;
        }

        public void restore()
        {
            m_CurrentPageSequence = pageSequence;
            m_CurrentPage = page;
            m_CurrentBody = body;
            m_CurrentColumns = columns;
            m_CurrentHolder = holder;
        }
    }

    /**
     * Pushes not yet matched by a footer.
     */
    private Stack<Memento> m_Stack = new Stack<Memento>();
    /**
     * Pages created by addPage; it also feeds the page ids.
     */
    protected int m_PageCount = 0;
    protected boolean m_UseSamePageSequence = false;
}
