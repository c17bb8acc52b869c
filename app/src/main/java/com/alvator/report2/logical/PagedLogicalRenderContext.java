package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.Result;
import com.alvator.report2.engine.pl.FilterPageListener;
import com.alvator.report2.logical.layout.SectionSplitter;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.PageBreak;
import com.alvator.report2.logical.model.PageHeader;

import java.util.Iterator;

/**
  PagedLogicalRenderContext.java Render context that paginates body parts.
  */
public class PagedLogicalRenderContext extends LogicalRenderContext
{
	protected IPaginator      m_Paginator;


	public PagedLogicalRenderContext(PageListener listener, Result result)
	{
		super(getPL(listener, result), result);
	}

	private static PageListener getPL(PageListener listener, Result result)
	{
		if (result != null)
		{
			String filter = result.getFeature("Result.Filter");

			if (StringUtil.notEmpty(filter))
			{
				try
				{
					// If the filter string does not parse, the error is logged and the unfiltered
					// listener is used.
					listener = new FilterPageListener(listener, filter);
				}
				catch(NumberFormatException e)
				{
					m_Log.error("Can't parse page filter: " + e);
				}
			}
		}

		return listener;
	}

/**
	These overrides keep the paginator in step with the current
	paged section renderer.
 */
	
	@Override
	public void pushScope(StreamedSectionRenderer renderer)
	{
		// The paginator is taken before the scope is pushed, so the super call already sees the
		// new paginator.
		assert (renderer instanceof PagedSectionRenderer); 

		m_Paginator = renderer.getPaginator();
		super.pushScope(renderer);
	}

	@Override
	public void popScope()
	{
		super.popScope();
		
		// After the pop, the paginator follows the outer renderer, or becomes null when none is
		// left.
		if (m_SectionRenderer != null)
			m_Paginator = m_SectionRenderer.getPaginator();
		else
			m_Paginator = null;
	}

	/**
	  * setPageHeader(PageHeader child) Paged contexts need to add
	  * height to the active paginator
	  */
	@Override
	public void setPageHeader(PageHeader child)
	{
		super.setPageHeader(child);
		// Header height uses up body space, so the available height is worked out again
		// afterwards.
		m_Paginator.add(child.getHeight());
		m_Paginator.initAvailableHeight();
	}

	/**
	  * addBodyPart.
	  * A keep-with-next body part that is smaller than the body height is
	  * held back by the section renderer; any other body part is
	  * paginated at once.
	  */
	@Override
	public BodyPart addBodyPart(BodyPart para)
	{
		try
		{
			// A keep-with-next part as tall as the body or taller is paginated at once, since
			// holding it back could not help.
			if (para.isKeepWithNext() && para.getHeight() < m_Paginator.getBodyHeight())
				((PagedSectionRenderer) m_SectionRenderer).addKeepWithNext(para);
			else
				paginate(para);
		}

		catch (RenderException e)
		{
			m_Log.error("Can't paginate " + para.getTagName() + " : " + e, e);
		}

				// Only the latest body part is kept in the map
		m_RawToLogical.clear();
		m_RawToLogical.put(para.getRaw(), para);

		return para;
	}

	/*****************************************************************************
	 *
	 * pageBreak() Delegates the page break to the section renderer.
	 *
	 ****************************************************************************/
	@Override
	protected void pageBreak(boolean resetPageCount) throws RenderException
	{
		m_SectionRenderer.pageBreak(resetPageCount);
	}

	/**
	  * ensureHeightAvailable() Delegates to the section renderer.
	  */
	@Override
	protected void ensureHeightAvailable(int height)
	{
		m_SectionRenderer.ensureHeightAvailable(height);
	}


	/**
	  * paginate.
	  * Add a body part to the paginator, inserting a page-break if
	  * necessary. <p>
	  *
	  * An explicit page break splits the body part there. A body part that
	  * fits is placed according to its vertical align (top, bottom or
	  * center). A keep-together body part that doesn't fit moves to the
	  * next page if it fits there; otherwise the body part is split at the
	  * available height.
	  */
	protected void paginate(BodyPart part) throws RenderException
	{
		int lineHeight = part.getHeight();
		
		((PagedSectionRenderer) m_SectionRenderer).flushKeepWithNext(lineHeight);

		boolean wasTopOfPage = m_Paginator.isAtTop();
		PageBreak pb         = getExplicitPageBreak(part);

		if (pb != null)
		{
			// The break element is removed before splitting, so it does not show up again in
			// either half.
			part.getLogicalElementList().remove(pb);

			SectionSplitter splitter = new SectionSplitter(part, pb.getTop(), true);

			paginate(splitter.getAbove());

			pageBreak(pb.isResetPageCount());

			part = splitter.getBelow();

			// Group headers repeat only when something is left below the break.
			if (part.getHeight() > 0)
				m_SectionRenderer.renderRepeatGroupHeaders();

			paginate(part);
		}
		else
		{

			if (m_Paginator.canFit(lineHeight))
			{
				// On this page
				String verticalAlign = part.getVerticalAlign();
				

				if ("Top".equals(verticalAlign))
				{
					doAddBodyPart(part);
					m_Paginator.add(lineHeight);
					int spaceAfter = part.getSpaceAfter();
					
					if (spaceAfter != 0)
					{
						if (m_Paginator.canFit(spaceAfter) )
						{
							m_Paginator.add(spaceAfter);
						}
						else
						{
							// If the space after does not fit, it starts a new page rather than
							// carrying over.
							pageBreak(false);
						}
						
					}
				}
				else if ("Bottom".equals(verticalAlign))
				{
					int bot = m_Paginator.getAvailableHeight();
					
					// For example, with 500 available and a 100-high part, the paginator advances
					// 400 and the part moves down 400; a page break then follows.
					m_Paginator.add(bot - lineHeight);
					shiftContents(part, bot - lineHeight);
					doAddBodyPart(part);
					pageBreak(false);
				}
				else if ("Center".equals(verticalAlign))
				{
					// For example, (500-100)/2 = 200. The offset is added, then the part's
					// height.
					int delta = (m_Paginator.getAvailableHeight() - lineHeight)/2;

					m_Paginator.add(delta);
					shiftContents(part, delta);
					doAddBodyPart(part);
					m_Paginator.add(lineHeight);
				}
				else
				{
					doAddBodyPart(part);
					m_Paginator.add(lineHeight);
					int spaceAfter = part.getSpaceAfter();
					
					if (spaceAfter != 0)
					{
						if (m_Paginator.canFit(spaceAfter) )
						{
							m_Paginator.add(spaceAfter);
						}
						else
						{
							pageBreak(false);
						}
						
					}
				}
			}
			else
			{
				// A part that does not fit at the top of a page must be split; moving it would
				// loop forever.
				if (wasTopOfPage)
				{
					// Doesn't fit even at the top of the page: split it
					boolean needToForceSplit = lineHeight >= availableHeightOnNextPage();
		
					SectionSplitter splitter = new SectionSplitter(part, m_Paginator.getAvailableHeight(), needToForceSplit);
					
					doAddBodyPart(splitter.getAbove());
					pageBreak(false);
		
					part = splitter.getBelow();
					
					if (part.getHeight() > 0)
						m_SectionRenderer.renderRepeatGroupHeaders();
	
					paginate(part);
				}
				else if (!part.isKeepTogether() || lineHeight >= availableHeightOnNextPage())
				{
					boolean needToForceSplit = lineHeight >= availableHeightOnNextPage();
		
						// Split at the available height; the rest goes on
						//  the next page after the repeat group headers.
					SectionSplitter splitter = new SectionSplitter(part, m_Paginator.getAvailableHeight(), needToForceSplit);
					
					doAddBodyPart(splitter.getAbove());
					pageBreak(false);
					part = splitter.getBelow();
		
					if (part.getHeight() > 0)
						m_SectionRenderer.renderRepeatGroupHeaders();
	
					paginate(part);
				}
				else
				{
					// Keep together: move it whole to the next page
					pageBreak(false);
					m_SectionRenderer.renderRepeatGroupHeaders();
					paginate(part);
				}
			}
		}
	}

	protected PageBreak getExplicitPageBreak(BodyPart part)
	{
		for (Iterator it = part.getLogicalElementIterator(); it.hasNext();)
		{
			LogicalElement next = (LogicalElement) it.next();

			if (next instanceof PageBreak)
				return (PageBreak) next;
		}
		
		return null;
	}

	protected void shiftContents(ILogicalElementHolder lh, int delta)
	{
		if (lh instanceof BodyPart)
		{
			BodyPart bp = (BodyPart) lh;

			// Only the outer BodyPart grows by delta; nested holders just have their contents
			// moved.
			bp.setHeight(lh.getHeight() + delta);
		}
		
		for (Iterator it = lh.getLogicalElementIterator(); it.hasNext();)
		{
			LogicalElement next = (LogicalElement) it.next();

			next.setTop(next.getTop() + delta);

			if (next instanceof ILogicalElementHolder)
				shiftContents((ILogicalElementHolder) next, delta);
		}
	}

	protected int availableHeightOnNextPage()
	{
		// For example, a body of 700 with 50 of repeat headers gives 650.
		return m_Paginator.getBodyHeight() - m_SectionRenderer.getRepeatGroupHeadersHeight();
	}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PagedLogicalRenderContext.class);
}
