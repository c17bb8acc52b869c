/*
 * Abstract base for the Glint renderers below; each subclass casts the logical element and the
 * physical context to its own concrete types inside render.
 */
package com.alvator.report2.physical.glint;

import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;

public abstract class BasicPhysicalRenderer implements IPhysicalRenderer {
    public abstract void render(PhysicalRenderContext physicalContext, LogicalElement elem);
}
