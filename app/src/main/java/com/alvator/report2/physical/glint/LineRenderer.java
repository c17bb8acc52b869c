/*
 * Draws a report line element: endpoints are scaled from the element's box, the shaft is pulled
 * back at any end with an inset arrow head, stroked with a pen built from the line's style, color
 * and width, and then arrow heads are drawn at the unshortened endpoints. render computes the
 * geometry and the stroke, drawArrows picks the direction for each end, and drawEndShape builds
 * each head around the origin, rotates it, shifts it onto the endpoint and either fills or strokes
 * it.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.Color;
import com.alvator.glint.ColorManager;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.IGlint;
import com.alvator.glint.Pen;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GLine;
import com.alvator.report2.logical.model.Line;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.ui.StandardColor;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class LineRenderer extends BasicPhysicalRenderer {

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LineRenderer.class);

	@Override
	public void render(PhysicalRenderContext context, LogicalElement element) {

		Line _Line = (Line)element;

		IGlint g = ((GlintRenderContext)context).getGlint();

		int l  = _Line.getLeft(), t = _Line.getTop();
		int w = _Line.getWidth(), h = _Line.getHeight();
		int d = _Line.getDivisor();

		// Endpoints are fractions of the box over the divisor, multiplied before dividing so
		// integer division loses little: left 100, width 400, divisor 100 and X1 25 give 100 + 25
		// * 400 / 100 = 200.
		int x1 = l + _Line.getX1() * w / d; int y1 = t + _Line.getY1() * h / d;
		int x2 = l + _Line.getX2() * w / d; int y2 = t + _Line.getY2() * h / d;

		// GLine.insetArrow gives how far each end of the shaft is pulled back for that arrow style
		// and width; zero leaves that end where it is.
		int arrow1Width = GLine.insetArrow(_Line.getArrowStyle1(), _Line.getArrowWidth1());
		int arrow2Width = GLine.insetArrow(_Line.getArrowStyle2(), _Line.getArrowWidth2());
		int _x1 = x1, _x2 = x2, _y1 = y1, _y2 = y2;

		if (arrow1Width > 0 || arrow2Width > 0) {
			// Angle a points from end 2 toward end 1, so subtracting its direction moves end 1
			// toward end 2 and adding it moves end 2 toward end 1: a line from (0,0) to (100,0)
			// with both insets 10 gives a = pi and a shaft from 10 to 90.
			double a = Math.atan2(y1 - y2, x1 - x2);
			if (arrow1Width > 0) {
				_x1 = (int)(_x1 - Math.cos(a) * arrow1Width);
				_y1 = (int)(_y1 - Math.sin(a) * arrow1Width);
			}
			if (arrow2Width > 0) {
				_x2 = (int)(_x2 + Math.cos(a) * arrow2Width);
				_y2 = (int)(_y2 + Math.sin(a) * arrow2Width);
			}
		}

		Pen pen = Pen.NONE;
		BorderStyle bs = BorderStyle.get(_Line.getLineStyle());
		String lineColor = _Line.getLineColor();
		// A missing line color falls back to black; the same color is later passed to drawArrows.
		Color lc = (lineColor != null) ?
				ColorManager.lookup(lineColor) : Color.BLACK;
		int lineWidth = _Line.getLineWidth();
		// Negative widths count as zero, which suppresses the stroke below.
		if (lineWidth < 0) lineWidth = 0;

		// The shaft is drawn only for a visible style and a positive width, but the arrow heads
		// are drawn either way.
		if (bs != BorderStyle.NONE &&  (lineWidth > 0)) {
			pen = Pen.newInstance(lc, lineWidth, glintPenId(bs.ID));
			g.drawLine(g.definePen(pen), _x1, _y1, _x2, _y2);
		}

		// Heads use the unshortened endpoints, so they sit where the shaft would otherwise have
		// ended.
		drawArrows(g, _Line, lc, x1, y1, x2, y2);
	}

	/* Maps a border style id to the corresponding glint pen style id. */
	private int glintPenId(int id) {
		// Unlisted ids, including 0, map to pen style 0; ids 1 to 3 keep their value, id 4 maps to
		// 7, and ids 9 to 11 map to 4 to 6.
		int rv = 0;
		switch (id) {
		case 1:
			rv = 1;
			break;
		case 2:
			rv = 2;
			break;
		case 3:
			rv = 3;
			break;
		case 4:
			rv = 7;
			break;
		case 9:
			rv = 4;
			break;
		case 10:
			rv = 5;
			break;
		case 11:
			rv = 6;
			break;
		default:
			rv = 0;
			break;
		}
		return rv;
	}

	private void drawArrows(IGlint g, Line line,
			Color lc, int x1, int y1, int x2, int y2) {

		String endStyle1 = line.getArrowStyle1();
		String endStyle2 = line.getArrowStyle2();

		/*  Arrow heads are drawn around the origin and
		 *  rotated to the direction of the line.
		 */
		double angle = Math.atan2(y1 - y2, x1 - x2);
		// End 1 is rotated by pi more than end 2 because its head faces the other way along the
		// line; a null or "None" style draws nothing at that end.
		if (endStyle1 != null && ! "None".equals(endStyle1)) {
			drawEndShape(g, endStyle1, 1,
					line.getArrowWidth1(), line, lc, x1, y1, angle + Math.PI);
		}
		if (endStyle2 != null && ! "None".equals(endStyle2)) {
			drawEndShape(g, endStyle2, 2,
					line.getArrowWidth2(), line, lc, x2, y2, angle);
		}
	}

	protected void drawEndShape(
			IGlint g,
			String symbol,
			int endId,
			int size,
			Line line,
			Color lc,
			int insetX, int insetY, double angle) {

		// arrow stays null for unknown symbols and for an Open-Arrow on a line of zero or negative
		// width, and then nothing is drawn.
		Shape arrow = null;
		// Filled heads use pen id 0; only Open-Arrow defines its own pen.
		IGlint.PenId penId = new IGlint.PenId(0);
		// half is computed in integer arithmetic before widening to float, so size 7 gives 3, not
		// 3.5.
		float half = size / 2;
		// Each head is built with its body along positive x; after rotation by the given angle,
		// positive x runs from the endpoint back into the line.
		if ("Symmetric-Arrow".equals(symbol)) {
			GeneralPath path = new GeneralPath();
			path.moveTo(-20, 0);
			path.lineTo(size, -half);
			path.lineTo(size, half);
			path.closePath();
			arrow = path;
		} else if ("Arrow".equals(symbol)) {
			GeneralPath path = new GeneralPath();
			path.moveTo(-20, 0);
			// This head is twice as long as Symmetric-Arrow for the same width.
			path.lineTo(size * 2, -half);
			path.lineTo(size * 2, half);
			path.closePath();
			arrow = path;
		} else if ("Diamond".equals(symbol)) {
			GeneralPath path = new GeneralPath();
			path.moveTo(-20, 0);
			path.lineTo(half, -half);
			path.lineTo(size, 0);
			path.lineTo(half, half);
			path.closePath();
			arrow = path;
		} else if ("Open-Arrow".equals(symbol)) {
			int lw = line.getLineWidth();
			if (lw > 0) {
				GeneralPath path = new GeneralPath();
				// The Open-Arrow pen takes the line's width and the arrow color for this end,
				// falling back to black when that color is not found.
				penId = g.definePen(Pen.newInstance(
						Color.newInstance(
								StandardColor.lookup(
										endId == 1 ? line.getArrowColor1() : line.getArrowColor2(),
												StandardColor.black)), lw));
				// Open-Arrow has no closePath, so it is later stroked as a polyline rather than
				// filled.
				path.moveTo(size * 2, -half);
				path.lineTo(0, 0);
				path.lineTo(size * 2, half);
				arrow = path;
			}
		} else if ("Square".equals(symbol)) {
			arrow = new Rectangle2D.Double(-20, -half, size, size);
		} else if ("Line".equals(symbol)) {
			arrow = new Rectangle2D.Double(-20, -half, size / 6, size);
		} else if ("Round".equals(symbol)) {
			GeneralPath path = new GeneralPath();
			path.moveTo(-20, 0);
			// Round traces a circle of radius half centered at (half - 20, 0), one point every 30
			// degrees, with the first point replacing the starting move.
			for (double i = 0; i < Math.PI * 2; i += Math.PI / 6) {
				float x = half + (float) (Math.sin(i) * half - 20);
				float y = (float) (Math.cos(i) * half);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			path.closePath();
			arrow = path;
		}

		/* No glyph was defined for this symbol. */
		if (arrow == null) return;

		// The rotation is applied while iterating the path, so the returned coordinates are
		// already turned to the line's direction.
		AffineTransform tr = new AffineTransform();
		tr.rotate(angle);

		float[] coords = new float[6]; boolean closed = false;
		List<Point> draw = new ArrayList<Point>();
		// Only the first coordinate pair of each segment is read, which covers the move and line
		// segments these shapes produce; each point is truncated and shifted onto the endpoint.
		for (PathIterator e = arrow.getPathIterator(tr); ! e.isDone(); e.next()) {
			if (e.currentSegment(coords) == PathIterator.SEG_CLOSE) {
				closed = true;
			} else {
				draw.add(new Point((int)coords[0] + insetX, (int)coords[1] + insetY));
			}
		}
		int[] xPoints = new int[draw.size()];
		int[] yPoints = new int[xPoints.length];
		for (int i =0; i < xPoints.length; i++) {
			Point p = draw.get(i);
			xPoints[i] = p.x; yPoints[i] = p.y;
		}
		// Closed shapes are filled as polygons in this end's arrow color, black when not found;
		// open shapes are stroked with the pen.
		if (closed) {
			g.drawPolygon(
					penId, g.defineColor(Color.newInstance(
							StandardColor.lookup(
									endId == 1 ? line.getArrowColor1() : line.getArrowColor2(),
											StandardColor.black))), xPoints, yPoints);
		} else {
			g.drawPolyline(penId, xPoints, yPoints);
		}
	}

	protected ElxLoggerJ getLog() {
		return m_Log;
	}
}
