/*
 * Contract for rendering one logical element within a physical render context, failing with
 * RenderException.
 */
package com.alvator.report2.physical.renderer;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;

public interface IPhysicalRenderer {

  void render(
    PhysicalRenderContext pContext, LogicalElement pLogicalElement)
  throws RenderException;
}
