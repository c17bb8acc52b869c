/*
 * Draws a report rectangle with optional rounded corners, fill and per-side border, then renders
 * the elements it contains, normally inside a clip region shrunk by the border and optional
 * padding. Contained elements go back through the render context between pushClip and popClip, so
 * the clip applies only to them.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.Color;
import com.alvator.glint.ColorManager;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.IGlint;
import com.alvator.glint.Pen;
import com.alvator.graphics.BorderStyle;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.physical.PhysicalRenderContext;

import java.util.Iterator;

public class RectRenderer extends BasicPhysicalRenderer {

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RectRenderer.class);

	@Override
	public void render(PhysicalRenderContext context, LogicalElement element) {

		Rectangle _Rectangle = (Rectangle)element;

		int l  = _Rectangle.getLeft(), t = _Rectangle.getTop();
		int w = _Rectangle.getWidth(), h = _Rectangle.getHeight();
		int cx = _Rectangle.getBorderRadius();

		// The corner radius is capped at half the smaller side: width 100, height 30 and radius 40
		// give 15, and the same value is used for both axes.
		int c = Math.min(w / 2, h / 2);
		if (cx > c) cx = c;
		int cy = cx;

		// A rectangle of height 4 or less that is split Below draws nothing at all, not even its
		// children.
		if (h <= 4) {
			if ("Below".equals(_Rectangle.getSplit())) return;
		}

		int bw = _Rectangle.getBorderWidth();
		if (bw < 0) bw = 0;
		// Half the border width is used only to shrink the curved clip radius.
		int hbw = bw / 2;

		GlintRenderContext grc = (GlintRenderContext)context;

		IGlint g = grc.getGlint();

		Color fc = ColorManager.lookup(_Rectangle.getBackgroundColor());

		/* Edge flags: 1 = left, 2 = top, 4 = right, 8 = bottom. */
		Pen pen = Pen.NONE; int edge = 0;
		BorderStyle bs = BorderStyle.get(_Rectangle.getBorderStyle());
		// The pen and edge flags are set only for a visible style and a positive width; otherwise
		// the pen stays NONE with no edges. The style id goes to the pen unchanged.
		if (bs != null && bs != BorderStyle.NONE && bw > 0) {
			pen = Pen.newInstance(ColorManager.lookup(_Rectangle.getBorderColor()),
					bw, bs.ID);
			if (_Rectangle.isBorderLeft())   edge |= 1;
			if (_Rectangle.isBorderTop())    edge |= 2;
			if (_Rectangle.isBorderRight())  edge |= 4;
			if (_Rectangle.isBorderBottom()) edge |= 8;
		}

		// A zero radius uses the plain cell rectangle call.
		if (cx == 0) {
			g.drawCellRect(g.definePen(pen), g.defineColor(fc),
					l, t, w, h, edge);
		} else {
			g.drawRoundCellRect(g.definePen(pen), g.defineColor(fc),
					l, t, w, h, cx, cy, edge);
		}

		/*
		 *  Push the clipping plane and render all logical elements of the rectangle.
		 */
		if (_Rectangle.isNoClip()) {

			// NoClip renders the children with no clip pushed, so they may draw outside the
			// rectangle.
			grc.render(_Rectangle.getLogicalElementIterator());

		} else {

			Iterator it = _Rectangle.getLogicalElementIterator();

			// Nothing is pushed when there are no children, which keeps pushClip and popClip
			// paired.
			if (it.hasNext()) {

				/*
				 *  Apply the border to the clip rectangle.
				 */
				int right = l + w, bottom = t + h;

				// Each bordered side moves inward by the full border width: left 10, width 100 and
				// border 2 on both sides give a clip from 12 to 108.
				if (bs != BorderStyle.NONE && bw > 0) {
					if (_Rectangle.isBorderLeft()) l += bw;
					if (_Rectangle.isBorderTop()) t += bw;
					if (_Rectangle.isBorderRight()) right -= bw;
					if (_Rectangle.isBorderBottom()) bottom -= bw;
				}

				/*
				 *  Clipping padding when selected.
				 */
				if (_Rectangle.isPaddedClip() || _Rectangle.isCurvedClip()) {
					// A curved clip applies padding too, even when padded clip is off.
					l += _Rectangle.getPaddingLeft();
					t += _Rectangle.getPaddingTop();
					right -= _Rectangle.getPaddingRight();
					bottom -= _Rectangle.getPaddingBottom();
				}
				if (cx != 0 && _Rectangle.isCurvedClip()) {
					// The clip radius shrinks by average padding and half the border: radius 20,
					// padding 4 and 4, border 6 gives 20 - 4 - 3 = 13. Both values are held at
					// zero or above.
					int cwx = cx - (_Rectangle.getPaddingLeft() + _Rectangle.getPaddingRight()) / 2 - hbw;
					if (cwx < 0) cwx = 0;
					int chy = cy - (_Rectangle.getPaddingTop() + _Rectangle.getPaddingBottom()) / 2 - hbw;
					if (chy < 0) chy = 0;
					// The edge flags from the border are passed along with the reduced radii.
					g.pushClip(l, t, right - l, bottom - t, cwx, chy, edge);
				} else {
					g.pushClip(l, t, right - l, bottom - t);
				}

				grc.render(it);

				// popClip must follow render so sibling elements are drawn under the previous
				// clip.
				g.popClip();
			}
		}
	}

	protected ElxLoggerJ getLog() {
		return m_Log;
	}
}
