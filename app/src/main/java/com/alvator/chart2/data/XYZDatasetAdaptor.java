/*
 * Turns a data table into a JFreeChart XYZ dataset for a 3D category chart, wrapped in a
 * DatasetHolder together with the chart title, legend and schema. Both getXYZData overloads
 * resolve the X and Y keys to a column index or a compiled script, and the Z value to a Value
 * holding a column, a script and an aggregate function. They then hand the table to addSeries. The
 * group-on overload first groups the table on a field and adds one series per group. addSeries
 * evaluates each record, drops rows whose X or Y key is null, and converts the rest to doubles.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.chart2.model.ICategory3dBaseType;
import com.alvator.chart2.model.ICategory3dGroupOnValueType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.data2.RecordScope;
import com.alvator.data2.function.First;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.IFunctionFactory;
import com.alvator.data2.function.RangedFunction;
import com.alvator.data2.grouping.GroupDataSource2;
import com.alvator.data2.grouping.GroupDefinition;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.raw.model.ControlSource;

import java.util.Arrays;
import java.util.List;

import org.jfree.data.xy.DefaultXYZDataset;

public class XYZDatasetAdaptor
{
    public static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(XYZDatasetAdaptor.class);

    /**
     * Builds a holder with exactly one series, named after the Z source's display name, from every
     * record in the table.
     */
    public static DatasetHolder getXYZData(DataTable in, ICategory3dBaseType visual)
    {
        DataTable table = in;
        DatasetHolder datasetHolder = new DatasetHolder();


        DefaultXYZDataset ds = new DefaultXYZDataset();

        datasetHolder.setDataset(ds);

        JavaScriptEngine jsEngine = JavaScriptEngine.getInstance();
        DataSchema schema = table.getSchema();

        ControlSource xSource = visual.getXSource();
        ControlSource ySource = visual.getYSource();
        ControlSource zSource = visual.getZSource();

        // An index of -1 with a null script means the key has no source. If the source type is
        // neither "Field" nor "Script", every key stays null and addSeries skips every row.
        int yIdx = -1;
        CompiledScript yKeyScript = null;
        int xIdx = -1;
        CompiledScript xKeyScript = null;
        if ("Field".equals(ySource.getType())) {
            yIdx = schema.getColumnIndex(ySource.getField());
        }
        else if ("Script".equals(ySource.getType())) {
            String script = ySource.getText();
            // A leading "=" marks an expression and is dropped before compiling, so "=a+b"
            // compiles as "a+b".
            if (script.startsWith("="))
                script = script.substring(1);
            yKeyScript = jsEngine.compile("ykey script", script);
        }

        if ("Field".equals(xSource.getType())) {
            xIdx = schema.getColumnIndex(xSource.getField());
        }
        else if ("Script".equals(xSource.getType())) {
            String script = xSource.getText();
            if (script.startsWith("="))
                script = script.substring(1);
            xKeyScript = jsEngine.compile("xkey script", script);
        }

        // Value starts with no column, no script and a First function. Only the branch matching
        // the Z source type changes it.
        Value value = new Value();
        // prepare value
        value.displayName = zSource.getDisplayNameValue();
        // A plain field reads the column directly and keeps the default First function.
        if ("Field".equals(zSource.getType()))
            value.valueIdx = schema.getColumnIndex(zSource.getField());
        else if ("Operation".equals(zSource.getType()) && schema.getColumnIndex(zSource.getField()) >= 0) {
            // This branch is taken only when the operation's field exists in the schema. Otherwise
            // no branch runs, and each row later updates its function with null.
            IFunctionFactory factory = Elixir.get(IFunctionFactory.class);
            value.valueIdx = schema.getColumnIndex(zSource.getField());
            value.valueFn = factory.getFunction(schema.getColumnType(value.valueIdx), zSource.getOperation());
            // A ranged function receives the table's groups and the value column here, before
            // addSeries calls update on any clone of it.
            if (value.valueFn instanceof RangedFunction)
                table.setRange((RangedFunction)value.valueFn, table.getGroups(), value.valueIdx);
        } else if ("Script".equals(zSource.getType())) {
            IFunctionFactory factory = Elixir.get(IFunctionFactory.class);
            String script = zSource.getText();
            if (script.startsWith("="))
                script = script.substring(1);

            value.valueScript = jsEngine.compile("value script", script);
            // A script value gets a function built for the script data type, since the script
            // result has no schema column type.
            value.valueFn = factory.getFunction(ControlSourceProcessor.SCRIPT_DATA_TYPE, zSource.getOperation());
        }

        addSeries(value.displayName, datasetHolder, table, ds, xIdx, xKeyScript, yIdx, yKeyScript, value);

        // Title and legend are built against the whole input table, not a single series.
        datasetHolder.setTitle(DataUtil.buildChartText(jsEngine, table, visual.getTitle()));
        datasetHolder.setLegend(DataUtil.buildChartText(jsEngine, table, visual.getLegend()));

        datasetHolder.setSchema(table.getSchema());
        // Set to -1, so the holder records no key column.
        datasetHolder.setKeyIndex(-1);
        return datasetHolder;
    }

    /**
     * Same setup as the single-series overload. When a group-on field is set, each group of the
     * grouped table becomes its own series. If building or reading the groups throws anything, the
     * error is logged and null is returned instead of a holder.
     */
    public static DatasetHolder getXYZData(DataTable in, ICategory3dGroupOnValueType visual)
    {
        DataTable table = in;
        DatasetHolder datasetHolder = new DatasetHolder();


        DefaultXYZDataset ds = new DefaultXYZDataset();

        datasetHolder.setDataset(ds);

        JavaScriptEngine jsEngine = JavaScriptEngine.getInstance();
        DataSchema schema = table.getSchema();

        ControlSource groupOnSeries = visual.getGroupOnSource();
        ControlSource xSource = visual.getXSource();
        ControlSource ySource = visual.getYSource();
        ControlSource zSource = visual.getZSource();

        int yIdx = -1;
        CompiledScript yKeyScript = null;
        int xIdx = -1;
        CompiledScript xKeyScript = null;
        if ("Field".equals(ySource.getType())) {
            yIdx = schema.getColumnIndex(ySource.getField());
        }
        else if ("Script".equals(ySource.getType())) {
            String script = ySource.getText();
            if (script.startsWith("="))
                script = script.substring(1);
            yKeyScript = jsEngine.compile("ykey script", script);
        }

        if ("Field".equals(xSource.getType())) {
            xIdx = schema.getColumnIndex(xSource.getField());
        }
        else if ("Script".equals(xSource.getType())) {
            String script = xSource.getText();
            if (script.startsWith("="))
                script = script.substring(1);
            xKeyScript = jsEngine.compile("xkey script", script);
        }

        Value value = new Value();
        // prepare value
        value.displayName = zSource.getDisplayNameValue();
        if ("Field".equals(zSource.getType()))
            value.valueIdx = schema.getColumnIndex(zSource.getField());
        else if ("Operation".equals(zSource.getType()) && schema.getColumnIndex(zSource.getField()) >= 0) {
            IFunctionFactory factory = Elixir.get(IFunctionFactory.class);
            value.valueIdx = schema.getColumnIndex(zSource.getField());
            value.valueFn = factory.getFunction(schema.getColumnType(value.valueIdx), zSource.getOperation());
            if (value.valueFn instanceof RangedFunction)
                table.setRange((RangedFunction)value.valueFn, table.getGroups(), value.valueIdx);
        } else if ("Script".equals(zSource.getType())) {
            IFunctionFactory factory = Elixir.get(IFunctionFactory.class);
            String script = zSource.getText();
            if (script.startsWith("="))
                script = script.substring(1);

            value.valueScript = jsEngine.compile("value script", script);
            value.valueFn = factory.getFunction(ControlSourceProcessor.SCRIPT_DATA_TYPE, zSource.getOperation());
        }

        // A missing group source or an empty field name falls through to the single-series path.
        String groupField = groupOnSeries != null ? groupOnSeries.getField() : null;
        if (groupOnSeries != null && !StringUtil.isEmpty(groupField)) {
            // Grouping runs through a separate data source, so the input table is not reordered.
            // Row ranges and the group column index come from the built table.
            GroupDataSource2 ge  = new GroupDataSource2("Group", table);
            ge.group(new GroupDefinition(groupField));
            DataTable sortedTable;
            try {
                sortedTable = DataTable.build(ge);
                List childs = sortedTable.getGroups().getChildList();
                int columnIndex = sortedTable.getColumnIndex(groupField);
                if (childs != null) {
                    m_Log.debug("Group on " + groupField + ", group :" + childs.size());
                    for (Object obj : childs) {
                        GroupNode node = (GroupNode)obj;
                        int start = node.getStart();
                        int stop = node.getStop();
                        // start and stop are both inclusive, so start 3 and stop 7 give a
                        // sub-table of 7 - 3 + 1 = 5 rows taken from the input table.
                        DataTable subTable = table.subTable(start, stop - start + 1);
                        // The series name is the group column's value in the first row of the
                        // sub-table, converted with toString.
                        String seriesName = subTable.getRecord(0).getData(columnIndex).toString();
                        addSeries(seriesName, datasetHolder, subTable, ds, xIdx, xKeyScript, yIdx, yKeyScript, value);
                    }
                }
                else {
                    // With no child list, the whole table forms one series, named from its first
                    // record.
                    String seriesName = table.getRecord(0).getData(columnIndex).toString();
                    addSeries(seriesName, datasetHolder, table, ds, xIdx, xKeyScript, yIdx, yKeyScript, value);
                }
            } catch(Throwable e) {
                m_Log.error("Grouping on " + groupField + " failed: " + e);
                return null;
            }
        }
        else {
            // Without grouping, the result matches the base overload: one series named after the Z
            // display name.
            addSeries(value.displayName, datasetHolder, table, ds, xIdx, xKeyScript, yIdx, yKeyScript, value);
        }

        datasetHolder.setTitle(DataUtil.buildChartText(jsEngine, table, visual.getTitle()));
        datasetHolder.setLegend(DataUtil.buildChartText(jsEngine, table, visual.getLegend()));

        datasetHolder.setSchema(table.getSchema());
        datasetHolder.setKeyIndex(-1);
        return datasetHolder;
    }

    /**
     * Describes how the Z value of each row is produced. A valueIdx of 0 or more wins over
     * valueScript; with neither set, the value is null. valueFn is a template that addSeries
     * clones for each kept row.
     */
    private static class Value
    {
        public int valueIdx = -1;
        public String displayName;
        public Function valueFn = new First();
        public CompiledScript valueScript;
    }

    /**
     * Evaluates each record's X key, Y key and Z value, then adds one series of the rows that have
     * both keys. Each kept row gets its own clone of value.valueFn, updated once with that row's
     * value, so its Z is the function's result over that single value. The series is added only if
     * at least one row converts to numbers.
     */
    public static void addSeries(String seriesName, DatasetHolder datasetHolder, DataTable table, DefaultXYZDataset ds, int xIdx, CompiledScript xKeyScript, int yIdx, CompiledScript yKeyScript, Value value)
    {
        DataRecord[] records = table.getRecords();
        // Scripts evaluate against this scope. It is bound to the ChartData, whose record index is
        // moved before each row is evaluated.
        ChartData cd = new ChartData(table);
        // prepare scope
        RecordScope scope = DataUtil.createRecordScope(cd);

        // Shared by the X, Y and value scripts, so at most one script error is logged per series.
        // A failing key script leaves its key null, and that row is skipped.
        boolean msgWarned = false;

        int numRecords = records.length;
        // Parallel arrays indexed by record. A null aggregator marks a row skipped because one of
        // its keys was null.
        Function[] valueAggregators = new Function[numRecords];
        Object[] yKeys = new Object[numRecords];
        Object[] xKeys = new Object[numRecords];
        Object[] values = new Object[numRecords];

        for (int index = 0; index < numRecords; index ++) {
            // The record index and the scope data must both be set before any script runs, so that
            // scripts see the current row.
            cd.setRecordIndex(index);
            Object[] data = records[index].getData();
            scope.setData(data);

            Object xKey = null;
            Object yKey = null;
            if (yIdx >= 0)
                yKey = data[yIdx];
            else if (yKeyScript != null) {
                // execute the script to get the key
                try { yKey = yKeyScript.eval(scope); }
                catch(ScriptException e) {
                    if (!msgWarned) {
                        m_JSLog.warn("Script error: " + e);
                        msgWarned = true;
                    }
                }
            }
            if (xIdx >= 0)
                xKey = data[xIdx];
            else if (xKeyScript != null) {
                // execute the script to get the key
                try { xKey = xKeyScript.eval(scope); }
                catch(ScriptException e) {
                    if (!msgWarned) {
                        m_JSLog.warn("Script error: " + e);
                        msgWarned = true;
                    }
                }
            }
            yKeys[index] = yKey;
            xKeys[index] = xKey;

            if (yKey == null || xKey == null)
                continue;

            // A fresh clone per row keeps one row's update from touching the template or any other
            // row.
            Function valueFn = valueAggregators[index];
            if (valueFn == null) {
                valueFn = (Function)value.valueFn.clone();
                valueAggregators[index] = valueFn;
            }
            if (value.valueIdx >= 0)
                values[index] = data[value.valueIdx];
            else if (value.valueScript != null) {
                try { values[index] = value.valueScript.eval(scope); }
                catch(ScriptException e) {
                    if (!msgWarned) {
                        m_JSLog.warn("Script error: " + e);
                        msgWarned = true;
                    }
                }
            }
            // update runs even when the value is null, for example after a failed value script.
            valueFn.update(values[index]);

        }

        // Sized for every record. count tracks how many slots hold a fully converted row.
        double[] x = new double[numRecords];
        double[] y = new double[numRecords];
        double[] z = new double[numRecords];

        int count = 0;
        try {
            for (int index = 0; index < numRecords; index++) {
                // A skipped row has a null aggregator and is left out of the series.
                if (valueAggregators[index] == null)
                    continue;
                // count grows only after y, x and z all convert. A failure partway through a row
                // leaves partial slots past count, and copyOf drops them.
                y[count] = getData(yKeys[index]);
                x[count] = getData(xKeys[index]);
                z[count] = getData(valueAggregators[index].getResult());
                count++;
            }
        } catch(Exception e) {
            // Any non-numeric key or value ends the loop early; the series keeps the rows
            // converted before it.
            m_Log.error("Invalid data extracted for series " + seriesName + " at point " + count + ", verify with the source: " + e.getMessage());
        }
        // DefaultXYZDataset takes the data as {x, y, z}. For example, 10 records with 3 skipped
        // and 7 converted give arrays of length 7.
        if (count > 0)
            ds.addSeries(seriesName, new double[][]{Arrays.copyOf(x, count), Arrays.copyOf(y, count), Arrays.copyOf(z, count)});
    }

    /**
     * Any value that is not a Number is reported as "Not a number value", including null, whose
     * doubleValue call fails inside the try.
     */
    private static double getData(Object obj) throws Exception
    {
        try {
            Number number = (Number)obj;
            return number.doubleValue();
        } catch(Exception e) {
            throw new Exception("Not a number value");
        }
    }

    /**
     * Script errors from addSeries are logged to the logger named "JavaScript".
     */
    protected static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
