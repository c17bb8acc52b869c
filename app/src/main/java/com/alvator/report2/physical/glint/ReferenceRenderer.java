/*
 * Draws a reference title as a blue link and then moves the drawing origin down by 240, so what is
 * drawn next starts below it. When the title is empty nothing is drawn and the origin stays where
 * it was.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.IGlint;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Reference;
import com.alvator.report2.physical.PhysicalRenderContext;

public class ReferenceRenderer extends BasicPhysicalRenderer {

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ReferenceRenderer.class);

	@Override
	public void render(PhysicalRenderContext context, LogicalElement element) {

		Reference _Reference = (Reference)element;

		String title = _Reference.getTitle();

		if (StringUtil.notEmpty(title)) {

			IGlint g = ((GlintRenderContext)context).getGlint();

			IGlint.FontId fontId = g.defineFont(
					Font.newInstance(
							"Serif", 4, 200));
			IGlint.ColorId colorId = g.defineColor(Color.BLUE);

			// setURL and resetURL bracket drawText so only the title carries the link to the
			// reference id.
			g.setURL(_Reference.getRefId(), title);

			g.drawText(fontId, colorId, 0, 240, 1, title);

			g.resetURL();

			g.offsetOrigin(0, 240);
		}
	}

	protected ElxLoggerJ getLog() {
		return m_Log;
	}

}
