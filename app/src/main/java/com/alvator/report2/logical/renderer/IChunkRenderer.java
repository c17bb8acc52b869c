/*
 * Contract for turning one raw chunk into a logical body part within a render context, possibly
 * throwing RenderException.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.raw.model.Chunk;

public interface IChunkRenderer {

  BodyPart render(LogicalRenderContext context, Chunk aChunk)
      throws RenderException;
}
