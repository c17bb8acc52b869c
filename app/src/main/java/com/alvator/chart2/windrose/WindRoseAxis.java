/*
 * A radial number axis for the wind rose. Its tick labels are formatted as percentages and it
 * starts at 0 to 100%, until the renderer narrows the range. It always reports itself visible.
 */
package com.alvator.chart2.windrose;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

public class WindRoseAxis extends NumberAxis {

	public WindRoseAxis() {
		super();
		setNumberFormatOverride(NumberFormat.getPercentInstance());
		setRange(new Range(0.0d, 1.0d));
	}

	protected void drawAxisLine(Graphics2D g2, double cursor, Rectangle2D dataArea,
			RectangleEdge edge) {
		// The line always runs horizontally across the full data-area width at the cursor's y,
		// whatever edge is passed.
		Line2D.Double line = new Line2D.Double(dataArea.getX(), cursor, dataArea
				.getMaxX(), cursor);
		g2.setPaint(getAxisLinePaint());
		g2.setStroke(getAxisLineStroke());
		g2.draw(line);
	}

	/**
	 * @return true if the axis is displayed on the plot; otherwise false
	 */
	@Override
	public boolean isVisible() {
		return true;
	}

}
