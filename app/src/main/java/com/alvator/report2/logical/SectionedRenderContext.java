/*
 * Passes the page listener and result to LogicalRenderContext and adds no behaviour of its own.
 */
package com.alvator.report2.logical;

import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.Result;

public class SectionedRenderContext
	extends LogicalRenderContext
{
	public SectionedRenderContext(PageListener listener, Result result)
	{
		super(listener, result);
	}
}
