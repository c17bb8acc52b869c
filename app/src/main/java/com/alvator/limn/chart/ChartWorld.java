/*
 * Holds the four axis value sources of a chart and, on build, creates the axes box in the chart
 * colour and attaches an overlay to each wall or base polygon whose values are present.
 * setAxesColor must be called before build, because the colour is read only when the axes are
 * first created and later calls to build do nothing. The overlay getters return null until build
 * has run, and also for any side whose values were null.
 */
package com.alvator.limn.chart;

import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;

import java.awt.Color;
import java.awt.Font;

/** ChartWorld represents the generated Limn world containing a "box" for the chart providing data axes
 *  values.
 */
public class ChartWorld extends World {

    /**
     * Used by the overlays as their default tick and title font, taken from the JFreeChart axis
     * tick label default.
     */
    public static final Font DEFAULT_LABEL_FONT = org.jfree.chart.axis.Axis.DEFAULT_TICK_LABEL_FONT;

    public ChartWorld(IAxisValues leftAxisValues, IAxisValues rightAxisValues,
                      IAxisValues bottomLeftAxisValues, IAxisValues bottomRightAxisValues) {
        m_LeftAxisValues = leftAxisValues;
        m_RightAxisValues = rightAxisValues;
        m_BottomLeftAxisValues = bottomLeftAxisValues;
        m_BottomRightAxisValues = bottomRightAxisValues;
    }

    public void setAxesColor(Color axesColor) {
        m_AxesColor = axesColor;
    }

    /**
     * Runs once only: the null check on m_Axes makes repeat calls no-ops, so colour or values
     * changed afterwards are not picked up.
     */
    public void build() {
        if (m_Axes == null) {
            m_Axes = new ChartAxes("chart", this, new ShadedColor(m_AxesColor));
            setupValues();
        }
    }

    public IAxisValues getLeftAxisValues() {
        return m_LeftAxisValues;
    }

    public IAxisValues getRightAxisValues() {
        return m_RightAxisValues;
    }

    public IAxisValues getBottomLeftAxisValues() {
        return m_BottomLeftAxisValues;
    }

    public IAxisValues getBottomRightAxisValues() {
        return m_BottomRightAxisValues;
    }

    public LeftAxisOverlay getLeftAxisOverlay() {
        return m_LeftAxisOverlay;
    }

    public RightAxisOverlay getRightAxisOverlay() {
        return m_RightAxisOverlay;
    }

    public BaseAxisOverlay getBaseAxisOverlay() {
        return m_BaseAxisOverlay;
    }

    // polygons 0, 1 and 2 of the axes polyhedron are the left wall, right wall and base
    private void setupValues() {
        RenderedPolygon poly;
        if (m_LeftAxisValues != null) {
            poly = (RenderedPolygon) m_Axes.getPolyhedron().getPolygon(0);
            m_LeftAxisOverlay = new LeftAxisOverlay(m_LeftAxisValues);
            poly.setFace(m_LeftAxisOverlay);
        }
        if (m_RightAxisValues != null) {
            poly = (RenderedPolygon) m_Axes.getPolyhedron().getPolygon(1);
            m_RightAxisOverlay = new RightAxisOverlay(m_RightAxisValues);
            poly.setFace(m_RightAxisOverlay);
        }
        // The base carries both bottom value sets in one overlay, so the overlay is made when
        // either is present and may receive null for the other.
        if (m_BottomLeftAxisValues != null || m_BottomRightAxisValues != null) {
            poly = (RenderedPolygon) m_Axes.getPolyhedron().getPolygon(2);
            m_BaseAxisOverlay = new BaseAxisOverlay(m_BottomLeftAxisValues, m_BottomRightAxisValues);
            poly.setFace(m_BaseAxisOverlay);
        }
    }

    private ChartAxes m_Axes;
    /**
     * White unless setAxesColor is called before build.
     */
    private Color m_AxesColor = new Color(0xFF, 0xFF, 0xFF);

    private IAxisValues m_LeftAxisValues;
    private IAxisValues m_RightAxisValues;
    private IAxisValues m_BottomLeftAxisValues;
    private IAxisValues m_BottomRightAxisValues;
    private LeftAxisOverlay m_LeftAxisOverlay;
    private RightAxisOverlay m_RightAxisOverlay;
    private BaseAxisOverlay m_BaseAxisOverlay;
}
