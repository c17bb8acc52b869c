/*
 * Replays a stored Glint byte stream into the current glint, clipped to the element's rectangle
 * and shifted so the stream's coordinates are relative to the element's top-left corner. The clip
 * and the origin shift are undone afterwards in reverse order, even when reading fails, because
 * the exception is only logged.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.GlintInput;
import com.alvator.glint.GlintMerger;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.IGlint;
import com.alvator.report2.logical.model.ByteArray;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;

import java.io.ByteArrayInputStream;

public class GlintRenderer extends BasicPhysicalRenderer {
    public void render(PhysicalRenderContext physicalContext,
                       LogicalElement elem) {
        Glint glintElem = (Glint) elem;
        IGlint glint = ((GlintRenderContext) physicalContext).getGlint();

        int left = glintElem.getLeft();
        int top = glintElem.getTop();

        glint.pushClip(left, top, glintElem.getWidth(), glintElem.getHeight());

        // The shift is skipped at (0,0); the same test guards the reverse shift below, so the two
        // always pair up.
        if (left != 0 || top != 0) glint.offsetOrigin(left, top);

        ByteArray content = glintElem.getByteArray();
        if (content != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(content
                        .getBytes());
                // The merger is a single field reused across calls, so its target glint is reset
                // before each read.
                m_Merger.setNext(glint);
                GlintInput.read(bais, true, m_Merger);
            } catch (Exception e) {
                m_Log.error(e.toString());
            }
        }

        if (left != 0 || top != 0) glint.offsetOrigin(-left, -top);

        glint.popClip();
    }

    private GlintMerger m_Merger = new GlintMerger();

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GlintRenderer.class);
}
