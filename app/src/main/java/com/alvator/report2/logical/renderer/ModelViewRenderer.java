/*
 * Renders a visible ModelView by handing its model to the logical renderer that IRenderFactory
 * returns for the model's tag name. A renderer implementing IModelViewRenderer receives the whole
 * ModelView through renderViews. Any other renderer just renders the model element. A ModelView
 * without a model is logged as a warning and renders nothing.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.IRenderFactory;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.raw.model.ModelView;
import com.alvator.report2.raw.model.RawModelElement;

/**
 * Renders a ModelView element into logical elements.
 * 
 */
public class ModelViewRenderer extends BasicLogicalRenderer
{
	/**
	 * Overrides render.
	 * 
	 * @see com.alvator.report2.logical.renderer.ILogicalRenderer#render(LogicalRenderContext,
	 *      RawModelElement)
	 */
	public void render(LogicalRenderContext context, RawModelElement element)
		throws RenderException
	{
		ModelView raw = (ModelView)element;
		if (raw.isVisible())
		{
			RawModelElement model = raw.getModel();
			if (model != null)
			{
				IRenderFactory renderFactory = Elixir.get(IRenderFactory.class);
				ILogicalRenderer renderer = renderFactory.getLogicalRenderer(model
					.getTagName());

				// View-aware renderers get the ModelView wrapper rather than the bare model, so
				// they can reach both.
				if (renderer instanceof IModelViewRenderer)
					((IModelViewRenderer)renderer).renderViews(context, raw);
				else
					renderer.render(context, model);
			}
			else
				m_Log.warn("ModelView " + raw.getName() + " contains no Model");
		}
	}

	/**
	 * Overrides getLog.
	 * 
	 * @see com.alvator.report2.logical.renderer.BasicLogicalRenderer#getLog()
	 */
	@Override
	protected ElxLoggerJ getLog()
	{
		return m_Log;
	}

	/** The log. */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ModelViewRenderer.class);
}
