/*
 * Sets up section rendering for streamed output with an across-then-down paginator that never
 * starts pages, so the end-of-page hook does nothing.
 */
package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.js.JavaScriptEngine;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.LogicalReport;

public class AcrossThenDownStreamedSectionRenderer extends PagedSectionRenderer
{
	public AcrossThenDownStreamedSectionRenderer(LogicalReport report) 
	{
		super(report);
	}

	protected boolean setupPaginator() 
	{
		m_Paginator = new AcrossThenDownStreamedPaginator(m_Section, false);
		JavaScriptEngine.getInstance().declareBean("Paginator", m_Paginator);
		// A body height of 200 or less is refused with a logged error. The paginator has already
		// been declared to scripts by that point.
		if (m_Paginator.getBodyHeight() <= 200)
		{
			m_Log.error("Page header and footer leave insufficient space to render report");
			return false;
		}
		else
			return true;
	}

	/**
	 * Nothing to do because there are no page breaks in streamed reports.
	 */
	public void endOfPage() throws RenderException {}
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(AcrossThenDownStreamedSectionRenderer.class);
}
