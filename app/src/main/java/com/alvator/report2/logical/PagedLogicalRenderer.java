/*
 * Renders raw reports to logical ones like its parent, but always through a PagedSectionRenderer.
 */
package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.raw.model.Section;

/**
  PagedLogicalRenderer.java: logical renderer that uses paged section
  renderers.
  <p>
  */
public class PagedLogicalRenderer extends LogicalRenderer
{
	public PagedLogicalRenderer()
	{
		// m_Log is static, so this also swaps the logger used by every LogicalRenderer.
		m_Log = ElxLoggerJ.getLogger(PagedLogicalRenderer.class);
	}

	@Override
	public StreamedSectionRenderer getSectionRenderer(Section section)
	{
		return new PagedSectionRenderer(m_LogicalReport);
	}
}
