/*
 * Turns a data table into a WindRoseDataset. The direction and force sources are resolved once,
 * each to a column, an aggregate column or a compiled script, and are then read for every record
 * through a shared ChartData and RecordScope. Each record with a numeric direction and force
 * becomes one datum built against a single shared BeaufortScale, and all other records are
 * skipped. The holder gets title, legend and schema but no key index.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.WindRoseType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.chart2.windrose.BeaufortScale;
import com.alvator.chart2.windrose.WindRoseDataset;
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
import java.util.List;

public class WindRoseDatasetAdapter {

    public static DatasetHolder getWindData(DataTable table, WindRoseType type) {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DataRecord[] records = table.getRecords();

        Value direction = buildValue(engine, table, type.getDirectionSource());
        Value force = buildValue(engine, table, type.getForceSource());

        Object[] data;
        
        ChartData chartData = new ChartData(table);
        RecordScope scope = DataUtil.createRecordScope(chartData);

        // One scale instance is created per call and handed to every datum.
        BeaufortScale scale = new BeaufortScale();
        List list = new ArrayList();

        for (int i = 0; i < records.length; i++) {

            chartData.setRecordIndex(i);
            data = records[i].getData();
            scope.setData(data);
            Object dir = direction.getValue(scope);
            Object f = force.getValue(scope);

            // Both values must be Numbers, so a null from a failed script or an unresolved source
            // drops the record. Direction is truncated and reduced modulo 360, so 725 gives 5,
            // while force keeps its fraction as a double.
            if (dir instanceof Number && f instanceof Number) {
                int dir1 = ((Number)dir).intValue() % 360;
                double f1 = ((Number)f).doubleValue();
                list.add(new WindRoseDataset.Datum(scale, f1, dir1));
            }
        }

        DatasetHolder holder = new DatasetHolder(new WindRoseDataset(list));
        holder.setTitle(DataUtil.buildChartText(engine, table, type.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, type.getLegend()));
        
        holder.setSchema(table.getSchema());

        return holder;
    }
    
    /**
     * Field sets a column index. Operation on a known column stores the index and a Function
     * chosen by column type and operation, and a RangedFunction also gets its range set on the
     * table. Script compiles the text minus one leading '='. Other cases leave the Value yielding
     * null.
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
            // Column reads go through the scope, which must already hold the current record's
            // data.
            if (valueIdx >= 0) return scope.getData(valueIdx);
            if (valueScript != null) {
                try {
                    return valueScript.eval(scope);
                } catch (ScriptException ex) {
                    // Each Value warns once, and every failing record gets null.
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

    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
    
}
