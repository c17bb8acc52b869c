/*
 * Context for streamed rendering that calls through to LogicalRenderContext only while no page
 * sequence or page is current. After that it hands back the existing one.
 */
package com.alvator.report2.logical;

import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.Result;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

public class StreamedRenderContext
	extends LogicalRenderContext
{
	public StreamedRenderContext(PageListener listener, Result result)
	{
		super(listener, result);
	}

	@Override
	public PageSequence addPageSequence(boolean end)
	{
		if (m_CurrentPageSequence == null)
		{
			return super.addPageSequence(end);
		}
		else
		{
			return m_CurrentPageSequence;
		}
	}

	@Override
	public Page addPage()
	{
		if (m_CurrentPage == null)
		{
			return super.addPage();
		}
		else
		{
			return m_CurrentPage;
		}
	}
}
