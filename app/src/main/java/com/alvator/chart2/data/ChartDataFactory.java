/*
 * Turns a chart's configuration and a data table into a DatasetHolder by handing the work to one
 * chart-specific adapter. A caller can start from a data source name, which is first built into a
 * DataTable through the DataSourceManager. It can also start from a table, in which case the
 * chart's type name and ChartType are read off the IChart. Both paths end in the prefix
 * dispatcher, and every failure along the way becomes a logged null.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.Category3dType;
import com.alvator.chart2.model.CategoryType;
import com.alvator.chart2.model.ChartType;
import com.alvator.chart2.model.GanttTaskType;
import com.alvator.chart2.model.HighLowType;
import com.alvator.chart2.model.ICategory3dBaseType;
import com.alvator.chart2.model.ICategory3dGroupOnValueType;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.MeterType;
import com.alvator.chart2.model.PieType;
import com.alvator.chart2.model.PolarType;
import com.alvator.chart2.model.Scatter3dType;
import com.alvator.chart2.model.WindRoseType;
import com.alvator.chart2.model.WindType;
import com.alvator.chart2.model.XYType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataTable;

import java.text.NumberFormat;

public class ChartDataFactory
{
    /**
     * Returns null when the named data source cannot be built; the error is logged in getTable.
     */
    public static DatasetHolder getDatasetHolder(String name, IChart chart)
    {
        DataTable table = getTable(name);

        if (table != null) {
            return getDatasetHolder(table, chart);
        }

        return null;
    }

    public static DatasetHolder getDatasetHolder(DataTable table, IChart chart)
    {
        // These checks run only when the JVM enables assertions; without them a null table or
        // chart reaches the calls below unchecked.
        assert table != null;
        assert chart != null;
        assert chart.getChartType() != null;

        // chart.getType() supplies the name string that is matched by prefix, while getChartType()
        // supplies the settings object that the dispatcher casts.
        return getDatasetHolder(table, chart.getType(), chart.getChartType());
    }

    /**
     * Chooses the adapter by name prefix, checked in order. More specific prefixes must come
     * first: "WindRose" before "Wind", and "3D-Scatter" before "3D-", or the shorter prefix would
     * capture them. The cast must match the adapter, or a ClassCastException is thrown.
     */
    public static DatasetHolder getDatasetHolder(
        DataTable table, String name, ChartType chartType
    )
    {
        // Pie is the only adapter that also receives the full name along with the table and its
        // type.
        if (name.startsWith("Pie")) {
            return PieDatasetAdapter.getPieData(table, (PieType)chartType, name);
        } else if (name.startsWith("Column")) {
            // Column, Bar, Area and Line all go to the same category adapter with a CategoryType,
            // so they share one dataset shape.
            return CategoryDatasetAdapter.getCategoryData(table, (CategoryType)chartType);
        } else if (name.startsWith("Bar")) {
            return CategoryDatasetAdapter.getCategoryData(table, (CategoryType)chartType);
        } else if (name.startsWith("Bubble")) {
            // Bubble and HeatMap both use the XYZ adaptor but are cast to different interfaces:
            // Bubble to the group-on-value type, HeatMap to the base type.
            return XYZDatasetAdaptor.getXYZData(table, (ICategory3dGroupOnValueType)chartType);
        } else if (name.startsWith("Area")) {
            return CategoryDatasetAdapter.getCategoryData(table, (CategoryType)chartType);
        } else if (name.startsWith("Line")) {
            return CategoryDatasetAdapter.getCategoryData(table, (CategoryType)chartType);
        } else if (name.startsWith("Waterfall")) {
            // Waterfall takes the same CategoryType as Column but is routed to its own adapter.
            return WaterfallDatasetAdapter.getCategoryData(table, (CategoryType)chartType);
        } else if (name.startsWith("XY")) {
            return XYDatasetAdapter.getXYData(table, (XYType)chartType);
        } else if (name.startsWith("WindRose")) {
            return WindRoseDatasetAdapter.getWindData(table, (WindRoseType)chartType);
        } else if (name.startsWith("Wind")) {
            return WindDatasetAdapter.getWindData(table, (WindType)chartType);
        } else if (name.startsWith("HeatMap")) {
            return XYZDatasetAdaptor.getXYZData(table, (ICategory3dBaseType)chartType);
        } else if (name.startsWith("Stocks")) {
            return HighLowDatasetAdapter.getHighLowData(table, (HighLowType)chartType);
        } else if (name.startsWith("Meter")) {
            return MeterDatasetAdapter.getMeterData(table, (MeterType)chartType);
        } else if (name.startsWith("Polar")) {
            // Polar reuses the XY adapter, passed as a PolarType instead of an XYType.
            return XYDatasetAdapter.getXYData(table, (PolarType)chartType);
        } else if (name.startsWith("3D-Scatter")) {
            return Scatter3dDatasetAdapter.getScatterData(table, (Scatter3dType)chartType);
        } else if (name.startsWith("3D-")) {
            // Any other name starting with "3D-", such as "3D-Column", lands here, because
            // "3D-Scatter" was already caught above.
            return Category3dDatasetAdapter.getCategoryData(table, (Category3dType)chartType);
        } else if (name.startsWith("Gantt")) {
            // Gantt shares no prefix with any earlier name, so its place in the chain does not
            // affect matching.
            return GanttTaskDatasetAdaptor.getTaskData(table, (GanttTaskType)chartType);
        }

        // An unrecognised name yields null rather than an exception, so callers must handle null.
        m_Log.error("Unable to locate chart type: " + name);

        return null;
    }

    /**
     * Any failure while looking up or building the source, including errors, is logged and turned
     * into null.
     */
    protected static DataTable getTable(String name)
    {
        DataTable table = null;
        DataSourceManager mgr;

        // Elixir.get resolves the manager on every call; this class keeps no reference to it.
        mgr = Elixir.get(DataSourceManager.class);

        try {
            // The manager is passed both as the receiver and as the first argument of
            // getDataSource, and the resulting source is then built into a table.
            table = DataTable.build(mgr.getDataSource(mgr, name));
        } catch (Throwable thr) {
            m_Log.error("getFieldData: " + thr, thr);
            table = null;
        }

        return table;
    }

    /**
     * NumberFormat.getInstance() uses the default locale as it was when this class was loaded.
     */
    public static final NumberFormat FORMAT = NumberFormat.getInstance();
    /**
     * This logger records both the unknown chart type errors and the table build failures.
     */
    public static final ElxLoggerJ m_Log =
        ElxLoggerJ.getLogger(ChartDataFactory.class);
}
