/*
 * Converts a data table into a JFreeChart DefaultWindDataset. The key, date, direction and force
 * sources are each resolved once to a column, an aggregate column or a compiled script, and are
 * then read for every record through a shared ChartData and RecordScope. Records are grouped into
 * series by the string form of their key in a TreeMap, so series come out in ascending string
 * order. Each record becomes one item of timestamp, direction and force. The grouped lists are
 * then copied into the three-level array that DefaultWindDataset takes and wrapped in a
 * DatasetHolder.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.WindType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.RecordScope;
import com.alvator.data2.function.First;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.IFunctionFactory;
import com.alvator.data2.function.RangedFunction;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.raw.model.ControlSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.xy.DefaultWindDataset;

public class WindDatasetAdapter {

    public static DatasetHolder getWindData(DataTable table, WindType type) {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DataRecord[] records = table.getRecords();

        Value key = buildValue(engine, table, type.getKeySource());
        Value date = buildValue(engine, table, type.getDateSource());
        Value direction = buildValue(engine, table, type.getDirectionSource());
        Value force = buildValue(engine, table, type.getForceSource());

        Object[] data;
        
        // setRecordIndex and setData must both run before any getValue call, so that scripts and
        // column reads see the current record.
        ChartData chartData = new ChartData(table);
        RecordScope scope = DataUtil.createRecordScope(chartData);

        Map map = new TreeMap();

        for (int i = 0; i < records.length; i++) {

            chartData.setRecordIndex(i);
            data = records[i].getData();
            scope.setData(data);

            // String.valueOf turns a null key into the text "null", so records without a key still
            // form a series of that name instead of being skipped.
            String key1 = String.valueOf(key.getValue(scope));
            Object o = date.getValue(scope);
            Object dir = direction.getValue(scope);
            Object f = force.getValue(scope);

            // Fields left unset stay 0. A date that is neither Number nor Date gives timestamp 0,
            // and a non-numeric direction or force gives 0.
            Wind wind = new Wind();
            if (o instanceof Number) {
                Number n = (Number)o;
                // A numeric date is used as is, so it must already be in the same millisecond
                // units that Date.getTime returns.
                wind.timestamp = n.longValue();
            } else if (o instanceof Date) {
                Date d = (Date)o;
                wind.timestamp = d.getTime();
            }

            if (dir instanceof Number) {
                Number n = (Number)dir;
                // The direction is truncated to an int and then reduced modulo 360, so 370.6
                // becomes 370 and then 10. Java's remainder keeps the sign, so -90 stays -90.
                wind.direction = n.intValue() % 360;
            }

            if (f instanceof Number) {
                Number n = (Number)f;
                // Force is truncated, so 3.9 becomes 3.
                wind.force = n.intValue();
            }

            // Items are appended in record order within each series.
            List list = (List)map.get(key1);
            if (list == null) {
                list = new ArrayList();
                map.put(key1, list);
            }

            list.add(wind);
        }

        // The series names and winds[i] come from the same sorted key order, which keeps each name
        // aligned with its item array.
        String[] series = new String[map.size()];
        map.keySet().toArray(series);
        Object[][][] winds = new Object[series.length][][];
        for (int i = 0; i < series.length; i++) {
            List list = (List)map.get(series[i]);
            winds[i] = new Object[list.size()][];
            for (int j = 0; j < winds[i].length; j++) {
                Wind wind = (Wind)list.get(j);
                winds[i][j] = new Object[3];
                // Each item is {timestamp, direction, force}, with the primitives autoboxed to
                // Long and Integer.
                winds[i][j][0] = wind.timestamp;
                winds[i][j][1] = wind.direction;
                winds[i][j][2] = wind.force;
            }
        }
        
        DefaultWindDataset dataset = new DefaultWindDataset(series, winds);
       
        DatasetHolder holder = new DatasetHolder(dataset);
        holder.setTitle(DataUtil.buildChartText(engine, table, type.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, type.getLegend()));
        
        holder.setSchema(table.getSchema());
        // For a script key valueIdx is -1, and the holder receives that.
        holder.setKeyIndex(key.valueIdx);

        return holder;
    }
    
    /**
     * Field sets a column index. Operation applies only when the field is a known column: its
     * index is stored and the factory supplies a Function for the column's type and operation, and
     * a RangedFunction also has its range set on the table over the table's groups. Script
     * compiles the text after one leading '=' is removed. Any other type, or an Operation on an
     * unknown field, leaves the Value unset, so it yields null.
     */
    private static Value buildValue(JavaScriptEngine engine, DataTable table, ControlSource supplier) {
        Value value = new Value();
        DataSchema schema = table.getSchema();

        if ("Field".equals(supplier.getType())) {
            value.valueIdx = schema.getColumnIndex(supplier.getField());

        } else if ("Operation".equals(supplier.getType()) && schema.getColumnIndex(supplier.getField()) >= 0) {
            IFunctionFactory ff = Elixir.get(IFunctionFactory.class);
            value.valueIdx = schema.getColumnIndex(supplier.getField());
            DataType type = schema.getColumnType(value.valueIdx);
            value.valueFn = ff.getFunction(type, supplier.getOperation());
            if (value.valueFn instanceof RangedFunction) {
                table.setRange((RangedFunction)value.valueFn, table.getGroups(), value.valueIdx);
            }

        } else if ("Script".equals(supplier.getType())) {
            String text = supplier.getText();
            if (text.startsWith("="))
                text = text.substring(1);

            value.valueScript = engine.compile("value script", text);
        }

        return value;
    }

    private static class Value {
        public int valueIdx = -1;
        public String displayName;
        public Function valueFn = new First();;
        public CompiledScript valueScript;

        public Object getValue(RecordScope scope) {
            // Column reads go through the scope, so scope.setData must already hold the current
            // record.
            if (valueIdx >= 0) return scope.getData(valueIdx);
            if (valueScript != null) {
                try {
                    return valueScript.eval(scope);
                } catch (ScriptException ex) {
                    // Only the first script error of each Value is logged, and the failing record
                    // gets null.
                    if (!m_WarnedOfScriptError) {
                        m_JSLog.warn("Script error: " + ex);
                        m_WarnedOfScriptError = true;
                    }
                }
            }
            return null;
        }

        private boolean m_WarnedOfScriptError = false;
    }

    private static class Wind {
        public long timestamp;
        public int direction;
        public int force;
    }
    
    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");

}
