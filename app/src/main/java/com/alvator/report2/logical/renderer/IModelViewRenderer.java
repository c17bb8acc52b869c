/*
 * Contract for rendering a raw model view's views into a render context, with failures raised as
 * RenderException.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.raw.model.ModelView;

public interface IModelViewRenderer {

  void renderViews(LogicalRenderContext aContext, ModelView aModelView)
    throws RenderException;
}
