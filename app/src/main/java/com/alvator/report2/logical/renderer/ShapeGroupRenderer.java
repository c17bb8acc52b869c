/*
 * Renders a shape group by handing each member element to the context in iteration order; the
 * group adds no logical element of its own and does not check visibility.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.ShapeGroup;

import java.util.Iterator;

public class ShapeGroupRenderer extends BasicLogicalRenderer
	{
	@Override
	public void render(LogicalRenderContext context, RawModelElement re) 
		{
		ShapeGroup group = (ShapeGroup)re;
		for (Iterator iter = group.getRawElementIterator(); iter.hasNext();)
			{
			RawModelElement ch = (RawModelElement)iter.next();
			context.renderChild(ch);
			}
		}

	@Override
	protected ElxLoggerJ getLog() 
		{
		return m_Log;
		}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ShapeGroupRenderer.class);
	}
