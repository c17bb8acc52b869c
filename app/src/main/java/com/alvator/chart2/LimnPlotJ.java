/*
 * Draws 3D category and scatter charts inside JFreeChart by building a limn scene. draw calls
 * createWorld, which reads the dataset into y, x and z axes, decides whether x and z get numeric
 * or string axes and styles the axis overlays; createValues then adds the solids through the
 * builder for the chart type, and a camera is pulled back until the scene fits the data area. The
 * paint cache from getPaints is shared by the value builders and the legend methods, so a row or
 * series keeps one colour in both. getZLegendItems formats by the z flag left by the latest
 * createWorld.
 */
package com.alvator.chart2;

import com.alvator.chart2.data.ScatterDataset;
import com.alvator.chart2.data.XYZ;
import com.alvator.chart2.model.Axis;
import com.alvator.chart2.model.Category3dType;
import com.alvator.chart2.model.Category3dUi;
import com.alvator.chart2.model.Chart;
import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.Format;
import com.alvator.chart2.model.Label;
import com.alvator.chart2.model.Scatter3dType;
import com.alvator.chart2.model.Tick;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.chart2.renderer.Formatter;
import com.alvator.limn.Angle3d;
import com.alvator.limn.Camera;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Primitives;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.chart.BaseAxisOverlay;
import com.alvator.limn.chart.ChartWorld;
import com.alvator.limn.chart.IAxisValues;
import com.alvator.limn.chart.LeftAxisOverlay;
import com.alvator.limn.chart.NumberAxisValues;
import com.alvator.limn.chart.RightAxisOverlay;
import com.alvator.limn.chart.StringAxisValues;
import com.alvator.ui.StandardColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;

public class LimnPlotJ extends Plot {

    /**
     * Used as the camera orientation in draw; its y component also decides in createWorld which
     * y-axis copy is hidden.
     */
    public static final Angle3d DEFAULT_CAMERA_ANGLE = new Angle3d(Math.PI / 9, Math.PI / 6, 0);

    /**
     * Constructs a LimnPlot for a given Chart and DatasetHolder.
     */
    public LimnPlotJ(Chart chart, DatasetHolder datasetHolder) {
        
        m_Chart = chart;
        m_DatasetHolder = datasetHolder;

        ChartType chartType = m_Chart.getChartType();
        // Scatter charts take their UI from Scatter3dType; any other chart type is cast to
        // Category3dType, so a type that is neither throws ClassCastException here.
        if (chartType instanceof Scatter3dType) {
            m_UI = ((Scatter3dType)chartType).getCategory3dUi();
        }
        else {
            m_UI = ((Category3dType)chartType).getCategory3dUi();
        }

        // LimnDrawingSupplier cycles through the six default colours, so getPaints sees colour 0
        // again after colour 5.
        setDrawingSupplier(new LimnDrawingSupplier(DEFAULT_PAINT_COLORS));
    }

    /**
     * Sets the camera angle. A copy of the given angle is stored.
     *
     * @param angle  The angle
     */
    public void setCameraAngle(Angle3d angle) {
        // Storing a clone keeps later changes to the caller's object out of the plot.
        m_CameraAngle = angle.makeClone();
    }

    /**
     * Returns a copy of the value set by the last call to setCameraAngle(Angle3d),
     * or of DEFAULT_CAMERA_ANGLE if setCameraAngle() has not been called.
     */
    public Angle3d getCameraAngle() {
        return m_CameraAngle.makeClone();
    }

    public void draw(Graphics2D g2, Rectangle2D dataArea, Point2D anchor, PlotState state, PlotRenderingInfo info) {
        // build the world...
        ChartWorld world = createWorld();

        // build the data sets...
        createValues(world);

        // The camera starts 100 units out along z and backs off 20 units per step, first until the
        // projected bounding box is no wider than the area, then until it is no taller; zoom only
        // grows between the two passes.
        int zoom = 100;

        double dataAreaWidth = dataArea.getWidth();
        double dataAreaHeight = dataArea.getHeight();

        // move the camera back until the world fits the available area...
        Point3d position = new Point3d(0, 0, zoom);
        Camera camera = new Camera(world, Math.PI/3, position, m_CameraAngle);
        camera.setScreenSize((int)dataAreaWidth, (int)dataAreaHeight);
        camera.updateMatrix();
        Rectangle2D bb = camera.getBoundingBox();
        while (bb.getWidth() > dataAreaWidth) {
            zoom += 20;
            position.z = zoom;
            camera.setOrientation(position, m_CameraAngle);
            camera.updateMatrix();
            bb = camera.getBoundingBox();
        }
        while (bb.getHeight() > dataAreaHeight) {
            zoom += 20;
            position.z = zoom;
            camera.setOrientation(position, m_CameraAngle);
            camera.updateMatrix();
            bb = camera.getBoundingBox();
        }

        // compute centering offset...
        double dimCenterX = (dataAreaWidth - bb.getWidth()) / 2.0;
        // The translation puts the box's top-left corner at the area origin plus half the leftover
        // space: for an area at x 10 that is 600 wide and a box from x -250 that is 500 wide,
        // dimCenterX is 50 and g2 shifts by 10 + 250 + 50 = 310.
        double dimCenterY = (dataAreaHeight - bb.getHeight()) / 2.0;

        // center result...
        g2.translate(dataArea.getX() - bb.getX() + dimCenterX, dataArea.getY() - bb.getY() + dimCenterY);
        camera.paint(g2);
    }

    /**
     * Returns the rendered colors with transaparency.
     *
     * @param count  the count of colors desired
     *
     * @return the paints
     */
    public ShadedColor[] getPaints(int count) {

        // The cache is keyed only by length: the same count returns the same array, while any
        // other count builds a new one from the supplier, whose index keeps running, so with the
        // default supplier getPaints(3) followed by getPaints(4) yields default colours 3, 4, 5
        // and 0.
        if (m_Paints != null && m_Paints.length == count) {
            return m_Paints;
        }

        m_Paints = new ShadedColor[count];
        for (int i = 0; i < count; i++) {
            Paint paint = getDrawingSupplier().getNextPaint();
            if (paint instanceof Color) {
                Color rgb = (Color)paint;
                // Every Color gets alpha 0x80 (128) whatever alpha the supplier gave; paints that
                // are not Colors become opaque white.
                m_Paints[i] = new ShadedColor(new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), 0x80));
            }
            else {
                m_Paints[i] = new ShadedColor(Color.white);
            }
        }

        return m_Paints;
    }

    /** Returns the first tick label offset on the y data axis.
     */
    public Point getFirstYTickLabelOffset() {
        return new Point(m_FirstYTickLabelOffset.x, m_FirstYTickLabelOffset.y);
    }

    /** Sets the first tick label offset on the y data axis.
     */
    public void setFirstYTickLabelOffset(int x, int y) {
        m_FirstYTickLabelOffset = new Point(x, y);
    }

    public LegendItemCollection getLegendItems() {
        // Exact type names pick the surface and scatter legends; every other type, 3D-Column,
        // 3D-Area and 3D-Line included, gets one item per dataset row.
        if ("3D-Surface".equals(m_Chart.getType())) {
            return getYLegendItems();
        }
        else if ("3D-Scatter".equals(m_Chart.getType())) {
            return getScatterLegendItems();
        }

        return getZLegendItems();
    }

    public LegendItemCollection getScatterLegendItems() {

        LegendItemCollection result  = new LegendItemCollection();
        ScatterDataset dataset = (ScatterDataset)m_DatasetHolder.getDataset();

        int count = dataset.getKeyCount();
        BasicStroke strokeBasic = new BasicStroke(1);

        ShadedColor paints[] = getPaints(count);
        
        // Series are listed last first, and transparency is dropped so the swatch is opaque while
        // keeping paints[i]'s RGB.
        for (int i = count - 1; i >= 0; i--) {
            String label = String.valueOf(dataset.getKey(i).key());
            Color color = paints[i].getColor();
            if (color.getAlpha() != 255) {
                color = new Color(color.getRed(), color.getGreen(), color.getBlue());
            }

            LegendItem item = new LegendItem(label, null, null, null, AbstractRenderer.DEFAULT_SHAPE, color, strokeBasic, Color.black);
            result.add(item);
        }


        return result;
    }

    public LegendItemCollection getYLegendItems() {

        // Y values are gathered in the same column-major order and passed with the same arguments
        // as in createWorld, so the bands follow the positions of the drawn y axis.
        CategoryDataset dataset = (CategoryDataset)m_DatasetHolder.getDataset();

        //create arrays of columnKeys and rowKeys to avoid counting twice...
        int columnCount = dataset.getColumnCount();
        int rowCount = dataset.getRowCount();

        Comparable columnKeys[] = new Comparable[columnCount];
        Comparable rowKeys[] = new Comparable[rowCount];
        Object yValues[] = new Object[columnCount * rowCount];
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            columnKeys[columnIndex] = dataset.getColumnKey(columnIndex);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                rowKeys[rowIndex] = dataset.getRowKey(rowIndex);
                yValues[(columnIndex * rowCount) + rowIndex] = dataset.getValue(rowIndex, columnIndex);
            }
        }

        NumberAxisValues yAxisValues = buildNumberAxisValues(yValues, m_UI.getYAxis(), true, true, isPadY());
        // One paint is requested per axis position although only count - 1 bands use them, so the
        // cached array takes the position count's length.
        int count = yAxisValues.getPositionCount();

        LegendItemCollection result  = new LegendItemCollection();
        BasicStroke strokeBasic = new BasicStroke(1);

        ShadedColor paints[] = getPaints(count);
        
        List legendItems = new ArrayList();
        // Each legend item labels the range between two neighbouring axis positions. The last
        // position starts no item, so five positions give four bands.
        for (int i = 0; i < count - 1; i++) {
            String label = yAxisValues.getPosition(i).label + "-" + yAxisValues.getPosition(i + 1).label;
            Color color = paints[i].getColor();
            if (color.getAlpha() != 255) {
                color = new Color(color.getRed(), color.getGreen(), color.getBlue());
            }

            LegendItem item = new LegendItem(label, null, null, null, AbstractRenderer.DEFAULT_SHAPE, color, strokeBasic, Color.black);
            legendItems.add(item);
        }

        String anchor = m_Chart.getChartType().getLegend().getAnchor();
        // Any anchor other than East or West keeps the axis order.
        if (anchor.equals("East") || anchor.equals("West")) {
            // reverse the list so that larger items are first...
            Collections.reverse(legendItems);
        }
        for (Iterator it = legendItems.iterator(); it.hasNext(); ) {
            result.add((LegendItem)it.next());
        }

        return result;
    }

    public LegendItemCollection getZLegendItems() {

        LegendItemCollection result  = new LegendItemCollection();

        // get the tick format to apply to the z axis labels...
        NumberFormat yNumberFormat = null;
        Tick xTick = m_UI.getZAxis().getTick();
        // The flag comes from the latest createWorld; before any draw it is still true, so the z
        // tick format is applied.
        if (m_ZIsNumeric) {
            Format format = (Format)xTick.getFormat();
            yNumberFormat = Formatter.buildNumberFormatter(format, getLocale(format));
        }

        CategoryDataset dataset = (CategoryDataset)m_DatasetHolder.getDataset();

        int count = dataset.getRowCount();
        BasicStroke strokeBasic = new BasicStroke(1);

        ShadedColor paints[] = getPaints(count);
        
        // Row i keeps paints[i], the colour the value builders give that row, while items run from
        // the last row to the first.
        for (int i = count - 1; i >= 0; i--) {
            Comparable rowKey = dataset.getRowKey(i);
            String label;
            if (yNumberFormat != null) {
                label = yNumberFormat.format(rowKey);
            }
            else {
                label = String.valueOf(rowKey);
            }
            Color color = paints[i].getColor();
            if (color.getAlpha() != 255) {
                color = new Color(color.getRed(), color.getGreen(), color.getBlue());
            }

            LegendItem item = new LegendItem(label, null, null, null, AbstractRenderer.DEFAULT_SHAPE, color, strokeBasic, Color.black);
            result.add(item);
        }

        return result;
    }

    private ChartWorld createWorld() {

        Object yValues[] = new Object[0];
        Comparable xValues[] = new Comparable[0];
        Comparable zValues[] = new Comparable[0];

        Dataset dataset = m_DatasetHolder.getDataset();
        if (dataset instanceof CategoryDataset) {
            CategoryDataset catductDataset = (CategoryDataset)dataset;
            // extract the values from the dataset...
            // in the case of category datasets, all columns and rows are used...
            int columnCount = catductDataset.getColumnCount();
            int rowCount = catductDataset.getRowCount();
            m_XIsNumeric = true;
            m_ZIsNumeric = true;
            xValues = new Comparable[columnCount];
            zValues = new Comparable[rowCount];
            // Y values are stored column-major: with 3 rows, column 2 row 1 lands at 2 * 3 + 1 =
            // 7; getYLegendItems builds the same layout.
            yValues = new Object[columnCount * rowCount];
            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                xValues[columnIndex] = catductDataset.getColumnKey(columnIndex);
                // An axis is numeric only if every key is a Number, so one string key switches the
                // whole axis to string positions; zValues is refilled in each column pass with the
                // same row keys.
                if (m_XIsNumeric && !(xValues[columnIndex] instanceof Number)) {
                    m_XIsNumeric = false;
                }
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    zValues[rowIndex] = catductDataset.getRowKey(rowIndex);
                    if (m_ZIsNumeric && !(zValues[rowIndex] instanceof Number)) {
                        m_ZIsNumeric = false;
                    }
                    yValues[(columnIndex * rowCount) + rowIndex] = catductDataset.getValue(rowIndex, columnIndex);
                }
            }
        }
        else if (dataset instanceof ScatterDataset) {
            // this is ScatterDataset...
            ScatterDataset xyzDataset = (ScatterDataset)dataset;
            // Scatter data always gets numeric x and z axes; for any other dataset type the arrays
            // stay empty and both flags keep their values from the previous call.
            m_XIsNumeric = true;
            m_ZIsNumeric = true;
            xValues = xyzDataset.getXValues();
            zValues = xyzDataset.getZValues();
            yValues = xyzDataset.getYValues();
        }

        // build the axes...
        NumberAxisValues yAxisValues = buildNumberAxisValues(yValues, m_UI.getYAxis(), true, true, isPadY());
        // Both y copies go into the world but one is hidden: a positive camera y angle hides
        // y1AxisValues, zero or negative hides yAxisValues.
        NumberAxisValues y1AxisValues = yAxisValues.makeClone();
        if (m_CameraAngle.y > 0) {
            y1AxisValues.setShowAxis(false);
        }
        else {
            yAxisValues.setShowAxis(false);
        }

        IAxisValues xAxisValues;
        IAxisValues zAxisValues;

        if (m_XIsNumeric) {
            xAxisValues = buildNumberAxisValues(xValues, m_UI.getXAxis(), false, true, isPadX());
        }
        else {
            xAxisValues = buildStringAxisValues(xValues, m_UI.getXAxis(), true);
        }

        if (m_ZIsNumeric) {
            zAxisValues = buildNumberAxisValues(zValues, m_UI.getZAxis(), false, true, isPadZ());
        }
        else {
            zAxisValues = buildStringAxisValues(zValues, m_UI.getZAxis(), true);
        }

        // build the world...
        ChartWorld world = new ChartWorld(yAxisValues, y1AxisValues, xAxisValues, zAxisValues);
        Paint bgPaint = getBackgroundPaint();
        if (bgPaint instanceof Color) {
            world.setAxesColor((Color)bgPaint);
        }
        world.build();

        // set up the tick ui...
        Color tickBackground = Color.GRAY;

        // Left and right overlays both take the y axis fonts and label; the base overlay's left
        // side takes the x axis and its right side the z axis, matching the bottom-left and
        // bottom-right axis values the value builders read.
        com.alvator.chart2.model.Font uiFont = m_UI.getYAxis().getTick().getFont();
        Label uiLabel = m_UI.getYAxis().getLabel();
        com.alvator.chart2.model.Font uiLabelFont = uiLabel.getFont();
        LeftAxisOverlay left = world.getLeftAxisOverlay();
        left.setTickUi(tickBackground, StandardColor.lookup(uiFont.getFontColor()), uiFont.getAWTFont());
        left.setLabelUi(uiLabel.getText(), StandardColor.lookup(uiLabelFont.getFontColor()), uiLabelFont.getAWTFont());
        // The offset, (-3, -3) unless set, is applied to the left overlay only when x keys are
        // numeric.
        if (m_XIsNumeric) {
            left.setFirstTickLabelOffset(m_FirstYTickLabelOffset);
        }

        RightAxisOverlay right = world.getRightAxisOverlay();
        right.setTickUi(tickBackground, StandardColor.lookup(uiFont.getFontColor()), uiFont.getAWTFont());
        right.setLabelUi(uiLabel.getText(), StandardColor.lookup(uiLabelFont.getFontColor()), uiLabelFont.getAWTFont());

        com.alvator.chart2.model.Font uiXFont = m_UI.getXAxis().getTick().getFont();
        Label uiXLabel = m_UI.getXAxis().getLabel();
        com.alvator.chart2.model.Font uiXLabelFont = uiXLabel.getFont();
        com.alvator.chart2.model.Font uiZFont = m_UI.getZAxis().getTick().getFont();
        Label uiZLabel = m_UI.getZAxis().getLabel();
        com.alvator.chart2.model.Font uiZLabelFont = uiZLabel.getFont();
        BaseAxisOverlay base = world.getBaseAxisOverlay();
        base.setLeftTickUi(tickBackground, StandardColor.lookup(uiXFont.getFontColor()), uiXFont.getAWTFont());
        base.setLeftLabelUi(uiXLabel.getText(), StandardColor.lookup(uiXLabelFont.getFontColor()), uiXLabelFont.getAWTFont());
        base.setRightTickUi(tickBackground, StandardColor.lookup(uiZFont.getFontColor()), uiZFont.getAWTFont());
        base.setRightLabelUi(uiZLabel.getText(), StandardColor.lookup(uiZLabelFont.getFontColor()), uiZLabelFont.getAWTFont());

        return world;
    }


    private NumberAxisValues buildNumberAxisValues(Object[] values, Axis axisXYZ, boolean positionTickMarks, boolean scaling, boolean pad) {

        // Tick marks show only when the axis UI asks for them and scaling is on; every caller here
        // passes true for scaling.
        boolean tickMarkVisible = (axisXYZ.getTick().isTickMarkVisible() && scaling);
        NumberAxisValues axisValues = new NumberAxisValues(values, positionTickMarks, tickMarkVisible);

        // The number format's locale falls back through getLocale, so the formatter always gets a
        // non-null locale.
        Format numberFormat = (Format)axisXYZ.getTick().getFormat();
        axisValues.setFormat(Formatter.buildNumberFormatter(numberFormat, getLocale(numberFormat)));

        if (pad) {
            // leave 8% on both sides.
            axisValues.setPaddingPercent(8);
        }
        return axisValues;
    }

    private StringAxisValues buildStringAxisValues(Object[] values, Axis axisXYZ, boolean scaling) {

        boolean tickMarkVisible = (axisXYZ.getTick().isTickMarkVisible() && scaling);

        return new StringAxisValues(values, false, tickMarkVisible);
    }

    /**
     * Padding depends on exact type names: x only for 3D-Column, y only for 3D-Line, z for every
     * type.
     */
    private boolean isPadX() {
        if ("3D-Column".equals(m_Chart.getType())) {
            return true;
        }

        return false;
    }

    private boolean isPadY() {
        if ("3D-Line".equals(m_Chart.getType())) {
            return true;
        }

        return false;
    }

    private boolean isPadZ() {
        return true;
    }

    /**
     * Builds the solids for the chart type into the world; the axes must be built first.
     */
    private void createValues(ChartWorld world) {
        // Types match by prefix here, unlike the exact names in getLegendItems. Each builder does
        // all its work in its constructor, passing the world to each solid it creates, and the
        // instance is not kept; a type with none of these prefixes adds nothing.
        String type = m_Chart.getType();
        if (type.startsWith("3D-Column")) {
            new LimnColumnValues(this, world, m_DatasetHolder);
        }
        else if (type.startsWith("3D-Area")) {
            new LimnAreaValues(this, world, m_DatasetHolder);
        }
        else if (type.startsWith("3D-Line")) {
            new LimnLineValues(this, world, m_DatasetHolder);
        }
        else if (type.startsWith("3D-Surface")) {
            new LimnSurfaceValues(this, world, m_DatasetHolder);
        }
        else if (type.startsWith("3D-Scatter")) {
            createScatterValues(world);
        }
    }

    /**
     * One small cube per point, in the colour of its series.
     */
    private void createScatterValues(ChartWorld world) {
        ScatterDataset dataset = (ScatterDataset)m_DatasetHolder.getDataset();
        IAxisValues x = world.getBottomLeftAxisValues();
        IAxisValues y = world.getLeftAxisValues();
        IAxisValues z = world.getBottomRightAxisValues();
        // One paint per series from the shared cache, so getScatterLegendItems shows the same
        // colours for the same key count.
        int count = dataset.getKeyCount();
        ShadedColor paints[] = getPaints(count);
        for (int i = 0; i < count; i++) {
            int no = 0;
            for (scala.collection.Iterator<XYZ> it = dataset.getKey(i).items().iterator(); it.hasNext(); ) {
                XYZ item = it.next();
                // Each coordinate is the axis location scaled by 200, as in LimnLineValues, so
                // scatter points share the axes' world units.
                Point3d position = new Point3d(200.0 * x.getLocation(item.x()), 200.0 * y.getLocation(item.y()),
                                               200.0 * z.getLocation(item.z()));
                Object3d point = new Object3d(world, position, new Angle3d());
                point.setPolyhedron(Primitives.cube(paints[i]), new Point3d(8, 8, 8));
                // Ids count within each series, so the third point of series 1 is v.1.2.
                point.setId("v." + i + "." + no++);
            }
        }
    }

    /**
     * Tries the format's own locale, then the chart's, then the JVM default, so the result is
     * never null.
     */
    private Locale getLocale(Format format) {
        Locale locale = null;
        if (format != null) {
            locale = format.getLocale();
        }
        if (locale == null) {
            locale = m_Chart.getLocale();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }

        return locale;
    }

    /**
     * Returns a short string describing the plot type.
     *
     * @return A short string describing the plot type.
     */
    public String getPlotType() {
        return "LimnPlot";
    }

    private Chart m_Chart;

    private DatasetHolder m_DatasetHolder;
    private Category3dUi m_UI;
    /**
     * Filled and reused by getPaints; replaced whenever a different count is requested.
     */
    private ShadedColor m_Paints[];

    /**
     * Set by createWorld; m_ZIsNumeric is also read by getZLegendItems.
     */
    private boolean m_XIsNumeric = true;
    private boolean m_ZIsNumeric = true;

    private Point m_FirstYTickLabelOffset = new Point(-3, -3);

    /**
     * Starts as the shared static default; setCameraAngle replaces it with a clone, and
     * createWorld reads its y component directly.
     */
    private Angle3d m_CameraAngle = DEFAULT_CAMERA_ANGLE;

    /**
     * Default colors. These colors can be changed by the users by
     * setDrawingSupplier.
     */
    private static Color[] DEFAULT_PAINT_COLORS = new Color[] {
            new Color(150, 150, 220, 128),
            new Color(150, 220, 150, 128),
            new Color(220, 150, 150, 128),
            new Color(150, 220, 220, 128),
            new Color(220, 220, 150, 128),
            new Color(220, 150, 220, 128)
            };
}
