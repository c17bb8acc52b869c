/*
 * Paints the left wall of the chart box: grid lines across the wall at each axis position, tick
 * labels along an outward-pushed front edge, and an optional rotated axis title. buildLabels turns
 * the wall's 3D vertices into screen-space Labels. render draws the grid lines and then those
 * labels, and getBoundingBox builds the same labels again to report the screen area they cover. In
 * both paths vertices 1 and 2 form the front axle and vertices 0 and 3 form the back axle.
 */
package com.alvator.limn.chart;

import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.Line3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.RenderContext;
import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeftAxisOverlay extends AbstractAxisOverlay {

    /**
     * Distance passed to Line3d.extend to push the side edges beyond the front corners, so tick
     * labels sit clear of the wall.
     */
    public static final int TICK_GAP = 10;
    /**
     * Screen pixels the title starts to the left of its projected anchor.
     */
    public static final int LABEL_GAP = 30;

    public LeftAxisOverlay(IAxisValues values) {
        m_AxisValues = values;
    }

    public void setTickUi(Color grid, Color tick, Font font) {
        m_GridColor = grid;
        m_TickLabelColor = tick;
        m_TickLabelFont = font;
    }

    /**
     * Added to the screen point of the first position's tick label only; for example, (0, -4)
     * lifts that label 4 pixels.
     */
    public void setFirstTickLabelOffset(Point offset) {
        m_FirstTickLabelOffset = offset;
    }

    public void setLabelUi(String label, Color color, Font font) {
        m_Label = label;
        m_LabelColor = color;
        m_LabelFont = font;
    }

    @Override
    public void buildLabels(RenderContext ctx, ArrayOf3dPoints pnts, List<Label> labels) {
        if (!m_AxisValues.isShowAxis()) {
            return;
        }
        List<Rectangle2D> ticks = new ArrayList<Rectangle2D>();
        Line3d axleFrontLine = new Line3d(pnts.getPoint(1), pnts.getPoint(2));
        FontRenderContext fctx = ctx.getFontRenderContext();
        if (m_AxisValues.isShowTickLabels()) {
            Line3d axleLeftLine = new Line3d(pnts.getPoint(0), pnts.getPoint(1));
            Line3d axleRightLine = new Line3d(pnts.getPoint(3), pnts.getPoint(2));
            // extend axles out slightly to give ticks more room
            Point3d extLeftPnt = axleLeftLine.extend(TICK_GAP);
            Point3d extRightPnt = axleRightLine.extend(TICK_GAP);
            // The tick line joins the two extended points, so ticks run along the front edge
            // pushed outward by TICK_GAP.
            Line3d tickLine = new Line3d(extLeftPnt, extRightPnt);
            int lc = m_AxisValues.getPositionCount();
            for (int ix = 0; ix < lc; ix++) {
                IAxisValues.Position pos = m_AxisValues.getPosition(ix);
                // Locations from 0.0 to 1.0 are scaled by 100 before being passed to position; for
                // example, 0.25 becomes 25.0.
                Point3d tickPnt = tickLine.position(pos.location * 100.0);
                ArrayOf3dPoints tickPnts = new ArrayOf3dPoints(1);
                // The anchor is moved 5 units left in x before projection, leaving a small gap
                // between the tick and its right-aligned text.
                tickPnts.setPoint(0, tickPnt.x - 5, tickPnt.y, tickPnt.z);
                ArrayOf3dPoints tickScrnPoints = ctx.project(tickPnts);
                Point tickScrnPoint = new Point((int) tickScrnPoints.x[0], (int) tickScrnPoints.y[0]);
                if (ix == 0) {
                    tickScrnPoint.x += m_FirstTickLabelOffset.x;
                    tickScrnPoint.y += m_FirstTickLabelOffset.y;
                }
                Label label = new Label(pos.label, tickScrnPoint,
                                        3, 4,
                                        m_TickLabelColor, m_TickLabelFont);
                // Each tick label's box is kept so the title can later be moved clear of all of
                // them.
                ticks.add(label.getBoundingBox(fctx));
                labels.add(label);
            }
        }
        if (Util.notEmpty(m_Label)) {
            Point3d labelPnt = axleFrontLine.position(50.0);
            if (ticks.size() > 0) {
                // move the label left until it no longer collides with the tick labels
                ArrayOf3dPoints labelPnts = new ArrayOf3dPoints(1);
                labelPnts.setPoint(0, labelPnt.x, labelPnt.y, labelPnt.z);
                ArrayOf3dPoints labelScrnPoints = ctx.project(labelPnts);
                Point labelScrnPoint = new Point((int) labelScrnPoints.x[0] - LABEL_GAP,  // LEFT and gap for ticks
                                                 (int) labelScrnPoints.y[0]);
                Label label = new Label(m_Label, labelScrnPoint,
                                        2, 6,
                                        m_LabelColor, m_LabelFont);
                Rectangle2D labelBounds = label.getBoundingBox(fctx);
                // Moves the title 5 pixels left per pass until intersects reports no collision
                // with the tick boxes; a 12-pixel overlap takes three passes.
                while (intersects(labelBounds, ticks)) {
                    label.offsetX(-5);
                    labelBounds = label.getBoundingBox(fctx);
                }
                labels.add(label);
            } else {
                // no tick labels: x is taken from the projected corner point
                Point3d otherLabelPnt = pnts.getPoint(2);
                ArrayOf3dPoints labelPnts = new ArrayOf3dPoints(2);
                labelPnts.setPoint(0, labelPnt.x, labelPnt.y, labelPnt.z);
                labelPnts.setPoint(1, otherLabelPnt.x, otherLabelPnt.y, otherLabelPnt.z);
                ArrayOf3dPoints labelScrnPoints = ctx.project(labelPnts);

                // x comes from the projected corner 2, less LABEL_GAP, and y from the projected
                // title anchor.
                Point labelScrnPoint = new Point((int) labelScrnPoints.x[1] - LABEL_GAP,
                                                 (int) labelScrnPoints.y[0]);
                labels.add(new Label(m_Label, labelScrnPoint,
                                        2, 6,
                                        m_LabelColor, m_LabelFont));
            }
        }
    }

    @Override
    public void render(Graphics2D g2d, RenderContext ctx, RenderedPolygon poly, Polygon scrnpoly) {
        ArrayOf3dPoints pnts = poly.getPolyhedron().getVertices();
        Line3d axleFrontLine = new Line3d(pnts.getPoint(1), pnts.getPoint(2));
        Line3d axleBackLine = new Line3d(pnts.getPoint(0), pnts.getPoint(3));
        ArrayOf3dPoints gridPnts = new ArrayOf3dPoints(2);
        Point3d tickStart, tickEnd;
        // Grid lines are drawn before the labels so that text is painted over them.
        g2d.setColor(m_GridColor);
        // grid lines across the wall, from the front axle to the back axle
        int lc = m_AxisValues.getPositionCount();
        for (int ix = 0; ix < lc; ix++) {
            IAxisValues.Position pos = m_AxisValues.getPosition(ix);
            double loc = pos.location * 100;
            tickStart = axleFrontLine.position(loc);
            tickEnd = axleBackLine.position(loc);
            gridPnts.setPoint(0, tickStart.x, tickStart.y, tickStart.z);
            gridPnts.setPoint(1, tickEnd.x, tickEnd.y, tickEnd.z);
            ArrayOf3dPoints scrnGridPnts = ctx.project(gridPnts);
            g2d.drawLine((int) scrnGridPnts.x[0], (int) scrnGridPnts.y[0],
                         (int) scrnGridPnts.x[1], (int) scrnGridPnts.y[1]);
        }
        // draw ticks & axes labels
        List<Label> labels = new ArrayList<Label>();
        // Labels are rebuilt from the current projection on every render.
        buildLabels(ctx, pnts, labels);
        for (Label label : labels) {
            label.draw(g2d);
        }
    }

    @Override
    public Rectangle2D getBoundingBox(RenderContext ctx, ArrayOf3dPoints pnts) {
        List<Label> labels = new ArrayList<Label>();
        buildLabels(ctx, pnts, labels);
        FontRenderContext fctx = ctx.getFontRenderContext();
        Rectangle2D unionRect = null;
        boolean first = true;
        for (Iterator<Label> lix = labels.iterator(); lix.hasNext();) {
            Label label = lix.next();
            if (first) {
                unionRect = label.getBoundingBox(fctx);
                first = false;
            } else {
                Rectangle2D nxt = label.getBoundingBox(fctx);
                // The union is written into unionRect, a fresh rectangle from the first label, so
                // no label's own box is altered.
                Rectangle2D.union(unionRect, nxt, unionRect);
            }
        }
        return unionRect;
    }

    private Color m_GridColor = Color.gray;
    private Color m_TickLabelColor = Color.black;
    private Font m_TickLabelFont = ChartWorld.DEFAULT_LABEL_FONT;
    private String m_Label;
    private Color m_LabelColor = Color.black;
    private Font m_LabelFont = ChartWorld.DEFAULT_LABEL_FONT;
    private Point m_FirstTickLabelOffset = new Point(0, 0); // applied to the first tick label only

    private IAxisValues m_AxisValues;
}
