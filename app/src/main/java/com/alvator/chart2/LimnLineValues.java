/*
 * Turns each row of a category dataset into one closed 3D tube for a line chart. The constructor
 * walks the rows, and buildRow maps each row's column keys and values through the world's axes
 * into scaled coordinates. buildColumnValues then has renderedValue build the polyhedron and
 * places it in the world at the row's depth, with row i drawn in the plot's cached paint i.
 */
package com.alvator.chart2;

import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.limn.Angle3d;
import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.IndexingPolygon;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Polyhedron;
import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;
import com.alvator.limn.chart.ChartWorld;
import com.alvator.limn.chart.IAxisValues;

import java.util.List;

import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.CategoryDataset;

public class LimnLineValues {

    public LimnLineValues(LimnPlotJ plot, ChartWorld world, DatasetHolder datasetHolder) {

        m_Plot = plot;
        m_World = world;
        m_DatasetHolder = datasetHolder;

        m_Dataset = (CategoryDataset)m_DatasetHolder.getDataset();

        int count = m_Dataset.getRowCount();
        // One paint per row from the plot's cache, which is keyed by length, so the z legend for
        // the same row count shows the same colours.
        m_Paints = m_Plot.getPaints(count);

        for (int i = 0; i < count; i++) {
            buildRow(i);
        }
    }

    private void buildRow(int row) {

        Comparable rk = m_Dataset.getRowKey(row);
        List ckeys = m_Dataset.getColumnKeys();

        int column = 0;

        IAxisValues xaxis = m_World.getBottomLeftAxisValues();
        IAxisValues yaxis = m_World.getLeftAxisValues();
        IAxisValues zaxis = m_World.getBottomRightAxisValues();

        // Axis locations are scaled by 200 into world units; the row key fixes the tube's depth
        // and the axis step size its thickness.
        int zposition = (int)(200 * zaxis.getLocation(rk));
        int zstepsize = (int)(200 * zaxis.getStepSize());

        String base = "v." + row + ".";
        double columnWidth = 5;
        double values[] = new double[ckeys.size()];
        double locations[] = new double[ckeys.size()];

        // A null column key leaves both location and value at 0, while a null value or an
        // UnknownKeyException leaves only the value at 0, so both arrays stay aligned with the
        // column keys.
        for (int i = 0; i < values.length; i++) {
            Comparable ck = (Comparable)ckeys.get(i);

            if (ck == null) {
                continue;
            }

            locations[i] = (int)(200 * xaxis.getLocation(ck));

            try {
                Number value = m_Dataset.getValue(rk, ck);
                if (value != null) {
                    values[i] = 200 * yaxis.getLocation(value);
                }
            }
            catch (UnknownKeyException e) {
                ;
            }
        }

        buildColumnValues(base + column, values, locations, columnWidth, zposition, zstepsize, m_Paints[row]);
    }

    /** Builds the polyhedron for a row of values and places it in the world.
     */
    public void buildColumnValues(String base, double values[], double xPositions[], double width, double zPosition,
                                double zStepSize, ShadedColor paint) {

        // Thickness is a fifth of the depth step, e.g. a step of 50 gives 10.
        Polyhedron p1 = renderedValue(values, zStepSize, width, zStepSize / 5, xPositions, paint);
        Value rv1 = new Value(m_World, new Point3d(0, 0, zPosition), new Angle3d(), p1);
        rv1.setId(base);
    }
    
    /** Inner class that is used for the rendered version of the "value" object.
     */
    private static class Value extends Object3d {
        public Value(World world, Point3d position, Angle3d orientation,
                     Polyhedron polyhedron) {
            
            super(world, position, orientation);
            setPolyhedron(polyhedron, new Point3d(1,1,1));
        }
    }

    /**
     * Each value gives a four-corner cross-section at its x position; neighbouring sections are
     * joined by four side quads, and two caps close the ends. Needs at least one value and an x
     * array at least as long as y.
     */
    public static Polyhedron renderedValue(double y[], double zStepSize, double width, double thickness, double x[], ShadedColor color) {

        int pointsPerValue = 4;
        int polygonsPerValue = 4;
        
        double pointData[] = new double[pointsPerValue * y.length];
        double widthData[] = new double[pointsPerValue * y.length];
        double thicknessData[] = new double[pointsPerValue * y.length];

        // With zStepSize 50 and thickness 10: hlt is 5, plw 25, w1 15 and w2 -15, so each section
        // spans 30 units of depth and 10 of height.
        double hlt = thickness / 2;
        double plw = zStepSize / 2;
        double w1 = plw - thickness;
        double w2 = -plw + thickness;

        for (int i = 0; i < y.length; i++) {
            int co = pointsPerValue * i;
            // Clamped at 0, so a value of 3 gives 0 to 8 rather than -2 to 8.
            double ltop = Math.max(0, y[i] - hlt);
            double htop = Math.max(0, y[i] + hlt);
            
            pointData[co] = x[i];
            pointData[co + 3] = x[i];
            pointData[co + 2] = x[i];
            pointData[co + 1] = x[i];

            // Corners go around the rectangle as (low,w1), (high,w1), (high,w2), (low,w2); the
            // facet indices below rely on this order.
            widthData[co] = ltop;
            widthData[co + 1] = htop;
            widthData[co + 2] = htop;
            widthData[co + 3] = ltop;

            thicknessData[co] = w1;
            thicknessData[co + 1] = w1;
            thicknessData[co + 2] = w2;
            thicknessData[co + 3] = w2;
        }
        
        ArrayOf3dPoints corners = new ArrayOf3dPoints(pointData, widthData, thicknessData, pointsPerValue * y.length);
        // Four quads for each gap between n sections plus two caps: 4(n-1)+2 = 4n-2 facets, only
        // the caps when n is 1.
        IndexingPolygon facets[] = new IndexingPolygon[polygonsPerValue * y.length - 2];

        for (int i = 0; i < y.length - 1; i++) {
            int co = i * pointsPerValue;

            // Quad k joins edge k of section i (corners co..co+3) to the same edge of section i+1
            // (co+4..co+7); i = 1 fills slots 4 to 7.
            facets[co + 0] = new RenderedPolygon(co + "-0", new int[] {co + 0, co + 1, co + 5, co + 4}, color);
            facets[co + 1] = new RenderedPolygon(co + "-1", new int[] {co + 1, co + 2, co + 6, co + 5}, color);
            facets[co + 2] = new RenderedPolygon(co + "-2", new int[] {co + 2, co + 3, co + 7, co + 6}, color);
            facets[co + 3] = new RenderedPolygon(co + "-3", new int[] {co + 3, co + 0, co + 4, co + 7}, color);
        }

        // Start lists the first section's corners in reverse and end lists the last section's in
        // forward cyclic order, so the caps wind opposite ways; they take the two slots after the
        // last quad.
        facets[polygonsPerValue * y.length - 4] = new RenderedPolygon("start", new int[] {0, 3, 2, 1}, color);
        facets[polygonsPerValue * y.length - 3] = new RenderedPolygon("end",
                new int[] {4 * y.length - 1, 4 * y.length - 4, 4 * y.length - 3, 4 * y.length - 2}, color);
        
        return new Polyhedron(corners, facets);
    }

    private LimnPlotJ m_Plot;
    private ChartWorld m_World;
    private DatasetHolder m_DatasetHolder;
    private CategoryDataset m_Dataset;
    private ShadedColor m_Paints[];
}
