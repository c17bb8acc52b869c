/*
 * Strokes a shape as two parallel lines instead of one. Rectangles are built exactly from nested
 * rectangles, and any other shape is widened by one BasicStroke and then outlined by a thinner
 * one.
 */
package com.alvator.glint.g2d;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;

public class DoubleStroke implements Stroke {

	public DoubleStroke(int width) {
		m_Width = width;
	}

	public Shape createStrokedShape(Shape shape) {
		// A copy of the rectangle passed in is worked on, so the caller's one stays as it was.
		if (shape instanceof Rectangle) {
			Rectangle rect = new Rectangle((Rectangle) shape);
			// With width 6, the outer rectangle grows by 3 per side, minus one grown by 1, plus
			// one shrunk by 1, minus one shrunk by 3. That leaves two bands 2 wide with a 2-wide
			// gap on the edge. With width 1 or 2, m_Width / 3 is 0 and the result is empty.
			int adj = m_Width / 2;
			rect.x -= adj;
			rect.y -= adj;
			rect.width += m_Width;
			rect.height += m_Width;
			Shape slightlyBigger = rect;
			Area area = new Area(slightlyBigger);
			adj = m_Width / 3;
			rect.x += adj;
			rect.y += adj;
			rect.width -= 2 * adj;
			rect.height -= 2 * adj;
			Shape slightlySmaller = rect;
			area.subtract(new Area(slightlySmaller));
			rect.x += adj;
			rect.y += adj;
			rect.width -= 2 * adj;
			rect.height -= 2 * adj;
			slightlySmaller = rect;
			area.add(new Area(slightlySmaller));
			rect.x += adj;
			rect.y += adj;
			rect.width -= 2 * adj;
			rect.height -= 2 * adj;
			slightlySmaller = rect;
			area.subtract(new Area(slightlySmaller));
			return area;
		}

		// For width 6 the filler is 4 wide and the edger 2, so the result is the outline of a
		// 4-wide band.
		Stroke filler = new BasicStroke(m_Width - m_Width / 3f);
		shape = filler.createStrokedShape(shape);
		Stroke edger = new BasicStroke(m_Width / 3f);
		return edger.createStrokedShape(shape);
	}

	private final int m_Width;
}
