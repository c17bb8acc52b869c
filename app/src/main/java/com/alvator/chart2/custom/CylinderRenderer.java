/*
 * Draws each category value as a cylinder. The body rectangle and a base ellipse are joined into
 * one area and filled with a gradient across the bar. The top ellipse is filled with the plain
 * item paint. An outline, an item label and an entity for the item are then added when they are
 * enabled.
 */
package com.alvator.chart2.custom;

import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.RectangleEdge;

/**
 * A 3-D bar renderer that draws each bar as a shaded cylinder: a body with a light-to-dark
 * gradient across it, an elliptical top and a half ellipse at the base.
 */
public class CylinderRenderer extends BarRenderer3D {

    private static final long serialVersionUID = 1L;

    public CylinderRenderer() {
        super();
    }

    @Override
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
                         CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column,
                         int pass) {
        // A missing value draws nothing for that item.
        Number dataValue = dataset.getValue(row, column);
        if (dataValue == null) {
            return;
        }
        double value = dataValue.doubleValue();

        // the area the bars stand in, without the 3-D offset
        Rectangle2D adjusted = new Rectangle2D.Double(dataArea.getX(), dataArea.getY() + getYOffset(),
                dataArea.getWidth() - getXOffset(), dataArea.getHeight() - getYOffset());

        PlotOrientation orientation = plot.getOrientation();
        double barW0 = calculateBarW0(plot, orientation, adjusted, domainAxis, state, row, column);
        // A null result means the bar lies outside the visible axis range, so nothing is drawn.
        double[] barL0L1 = calculateBarL0L1(value);
        if (barL0L1 == null) {
            return;
        }
        RectangleEdge edge = plot.getRangeAxisEdge();
        double transL0 = rangeAxis.valueToJava2D(barL0L1[0], adjusted, edge);
        double transL1 = rangeAxis.valueToJava2D(barL0L1[1], adjusted, edge);
        // Taking the minimum and the absolute difference makes the body start at the smaller
        // Java2D coordinate, whether the value is negative or the axis is inverted.
        double barL0 = Math.min(transL0, transL1);
        double barLength = Math.abs(transL1 - transL0);

        Rectangle2D body;
        Ellipse2D top;
        Ellipse2D bottom;
        Paint itemPaint = getItemPaint(row, column);
        Paint paint = itemPaint;
        double w = state.getBarWidth();
        if (orientation == PlotOrientation.HORIZONTAL) {
            // The ellipses are a quarter of the bar width deep and centred on the body's ends, so
            // half of each overhangs. A 20-pixel bar gets 5-pixel ellipses. Horizontal bars have
            // their top at the right-hand end.
            double h = w / 4.0;
            body = new Rectangle2D.Double(barL0, barW0, barLength, w);
            top = new Ellipse2D.Double(barL0 + barLength - h / 2, barW0, h, w);
            bottom = new Ellipse2D.Double(barL0 - h / 2, barW0, h, w);
            if (itemPaint instanceof java.awt.Color) {
                java.awt.Color c = (java.awt.Color) itemPaint;
                // For horizontal bars the gradient runs down across the bar's width, from brighter
                // to darker. Paints that are not plain colours, such as hatched patterns, are used
                // unchanged.
                paint = new GradientPaint(0f, (float) barW0, c.brighter(), 0f, (float) (barW0 + w), c.darker());
            }
        } else {
            double h = w / 4.0;
            body = new Rectangle2D.Double(barW0, barL0, w, barLength);
            top = new Ellipse2D.Double(barW0, barL0 - h / 2, w, h);
            bottom = new Ellipse2D.Double(barW0, barL0 + barLength - h / 2, w, h);
            if (itemPaint instanceof java.awt.Color) {
                java.awt.Color c = (java.awt.Color) itemPaint;
                paint = new GradientPaint((float) barW0, 0f, c.brighter(), (float) (barW0 + w), 0f, c.darker());
            }
        }

        // The base is merged into the body as one area, so the fill and the outline show no seam
        // between them. The top is painted afterwards in the flat paint so that it covers the
        // gradient as a cap.
        Area cylinder = new Area(body);
        cylinder.add(new Area(bottom));
        g2.setPaint(paint);
        g2.fill(cylinder);
        g2.setPaint(itemPaint);
        g2.fill(top);

        Stroke stroke = getItemOutlineStroke(row, column);
        Paint outline = getItemOutlinePaint(row, column);
        // The outline is drawn only when there is a stroke and a paint and bar outlines are
        // switched on.
        if (stroke != null && outline != null && isDrawBarOutline()) {
            g2.setStroke(stroke);
            g2.setPaint(outline);
            g2.draw(cylinder);
            g2.draw(top);
        }

        if (isItemLabelVisible(row, column)) {
            // The label is placed against the body's bounds. The last argument tells the label
            // code that the value is negative.
            drawItemLabel(g2, dataset, row, column, plot, getItemLabelGenerator(row, column), body.getBounds2D(),
                          value < 0.0);
        }

        EntityCollection entities = state.getEntityCollection();
        if (entities != null) {
            // The entity gets a copy of the cylinder area, so the whole cylinder shape is
            // registered for the item.
            Shape shape = new Area(cylinder);
            addItemEntity(entities, dataset, row, column, shape);
        }
    }
}
