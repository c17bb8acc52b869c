/*
 * Forwards page listener events to an EyeRenderer that is created lazily, on the first page
 * sequence or at report end, from the stored page source. Unpaged output has each page's height
 * adjusted before rendering. At report end the finished Eye is handed to the GlintResult.
 */
package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.raw.model.RenderDetails;

public class GlintModelPageListener implements PageListener
{
	private boolean m_Initialised;
	private PageSource m_PageSource;
	private Result m_Result;
	private EyeRenderer m_Renderer;
	private boolean m_Paged;
	private boolean m_FillBackground;

	public GlintModelPageListener(Result result)
	{
		m_Result = result;
	}

	public void startReport(PageSource src) throws RenderException
	{
		m_PageSource = src;
	}

	private void init() throws RenderException
	{
		m_Initialised = true;
		RenderDetails det = m_PageSource.getRenderDetails();
		m_Paged = GlintStreamPageListener.isPaged(det);
		m_FillBackground = GlintStreamPageListener.isFillBackground(det);
		// Images are shared across the document.
		m_Renderer = new EyeRenderer(true);
		m_Renderer.startReport(m_PageSource);
	}

	public void startPageSequence(PageSequence ps) throws RenderException
	{
		if (!m_Initialised)
		{
			init();
		}
		m_Renderer.startPageSequence(ps);
	}

	public void addPage(Page page) throws RenderException
	{
		if (!m_Paged)
		{
			GlintStreamPageListener.adjustHeight(page);
		}
		int n = page.getPageSetup().getHorizontalPageCount();
		for (int i = 0; i < n; i++)
		{
			m_Renderer.renderPage(page, i, m_FillBackground);
		}
	}

	public void endPageSequence(PageSequence ps) throws RenderException
	{
	}

	public void endReport(PageSource src) throws RenderException
	{
		// Initialising here as well means a report with no page sequences still produces a closed
		// Eye.
		if (!m_Initialised)
		{
			init();
		}
		m_Renderer.endReport(src);
		// m_Result must be a ResultWrapper around a GlintResult, otherwise the cast fails.
		GlintResult res = (GlintResult)((ResultWrapper)m_Result).result;
		res.setResult(m_Renderer.getEye());
		// Afterwards the listener holds neither result nor renderer, so it cannot render another
		// report.
		m_Result = null;
		m_Renderer = null;
	}
}
