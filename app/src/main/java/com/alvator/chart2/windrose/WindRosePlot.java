/*
 * A polar plot for a wind rose that pairs a WindRoseDataset with a WindRoseItemRenderer created in
 * its constructor. It keeps the dataset for its own drawing and shifts the radial axis outward
 * from the centre. It prints a CALM label and the share of calm records in the middle, and builds
 * one legend entry per Beaufort bucket up to the dataset's highest.
 */
package com.alvator.chart2.windrose;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.text.TextUtilities;

public class WindRosePlot extends PolarPlot {

	/**
	 * Creates a new wind rose plot with the given dataset and axis.
	 *
	 * @param dataset  the dataset.
	 * @param axis  the radial axis.
	 */
	public WindRosePlot(WindRoseDataset dataset, WindRoseAxis axis) {
		super(dataset, axis, new WindRoseItemRenderer());
		m_Dataset = dataset;
	}

	// Think of it as a donut
	@Override
	protected AxisState drawAxis(Graphics2D g2, Rectangle2D reserved, Rectangle2D plot) {
		double cx = plot.getMinX();
		double x = plot.getMaxX();
		double cy = plot.getMinY();
		double y = plot.getMaxY();

		// Moves the left edge a quarter of the width to the right, so an area from x 0 to 400
		// becomes 100 to 400 and the axis starts clear of the central label; top and bottom stay.
		cx = cx + (x-cx) * MIN_RADIUS;
		Rectangle2D p = new Rectangle2D.Double(cx, cy, x-cx, y-cy);
		return super.drawAxis(g2,  reserved, p);
	}

	@Override
	protected void drawCornerTextItems(Graphics2D g2, Rectangle2D dataArea) {
		super.drawCornerTextItems(g2, dataArea);

		double cx = dataArea.getCenterX();
		double cy = dataArea.getCenterY();

		// Draw a CALM percent bubble in the center
		g2.setColor(Color.black);
		g2.setFont(m_CenterLabelFont);
		FontMetrics fm = g2.getFontMetrics();

		String label = "CALM";
		Rectangle2D text = TextUtilities.getTextBounds(label, g2, fm);
		// Both lines are centred horizontally on the data area, and the second is drawn one text
		// height below the first.
		g2.drawString(label, (int)(cx - (text.getWidth()/2)), (int)(cy - (fm.getAscent()/2)));
		// slide a bit down
		cy += text.getHeight();

		// Divides by the total including calm records, so 5 calm of 40 gives 0.125, printed as
		// 12.5% with the one-digit limit; an empty dataset makes the ratio NaN.
		double calmRatio = ((double)m_Dataset.getCalmCount() / m_Dataset.getTotalCount());
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(1);
		label = percentFormat.format(calmRatio);
		text = TextUtilities.getTextBounds(label, g2, fm);
		g2.drawString(label, (int)(cx - (text.getWidth()/2)), (int)(cy - (fm.getAscent()/2)));
	}

	public LegendItemCollection getLegendItems() {
		LegendItemCollection lic = new LegendItemCollection();

		int maxBucket = m_Dataset.getMaxBucket();
		Rectangle2D.Double square = new Rectangle2D.Double(-4, -4, 8, 8);
		// Bucket 0 gets an entry too, so a highest bucket of 3 yields four entries; colours come
		// from the renderer so they match the filled wedges.
		for (int bucket = 0; bucket <= maxBucket; bucket++) {
			String label = getLegendLabel(bucket);
			LegendItem item = new LegendItem(
					label, null, null, null, square,
					WindRoseItemRenderer.getColor(bucket),
					WindRoseItemRenderer.SOLID, Color.blue);
			lic.add(item);
		}

		return lic;
	}

	public void setCenterLabelFont(Font f) {
		m_CenterLabelFont = f;
	}
	/**
	 * Returns the font used for both centre labels.
	 */
	public Font setCenterLabelFont() {
		return m_CenterLabelFont;
	}

	public void setLegendLabels(String[] rhs) {
		m_LegendLabels = rhs;
	}

	public String[] getLegendLabels() {
		return m_LegendLabels;
	}

	public String getLegendLabel(int index) {
		// Falls back to the bucket number as text, so a null array, or bucket 12 with only 10
		// labels, prints the digits.
		if (m_LegendLabels == null || index >= m_LegendLabels.length) {
			return "" + index;
		}

		return m_LegendLabels[index];
	}

	/** How much room should we sacrifice in the center for the CALM label */
	public static final double MIN_RADIUS = 0.25;

	/**
	 * One label per bucket 0 to 12, matching the thirteen counters the renderer keeps per
	 * direction.
	 */
	private static final String[] DEFAULT_LEGEND_LABELS = {
		"0-0.2",
		"0.3-1.5",
		"1.6-3.3",
		"3.4-5.4",
		"5.5-7.9",
		"8.0-10.7",
		"10.8-13.8",
		"13.9-17.1",
		"17.2-20.7",
		"20.8-24.4",
		"24.5-28.4",
		"28.5-32.6",
		"32.7-40.8"
	};

	private Font m_CenterLabelFont = new Font("SansSerif", Font.PLAIN, 12);
	private String[] m_LegendLabels = DEFAULT_LEGEND_LABELS;

	// The data itself is fixed by construction
	private WindRoseDataset m_Dataset;
}
