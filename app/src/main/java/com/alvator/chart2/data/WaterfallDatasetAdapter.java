/*
 * Builds a category dataset for a waterfall chart from a data table. One key source and exactly
 * two value sources are each resolved to a column index or to a compiled script, and then
 * evaluated against every record. Each record yields a key, a second key and a value. Records
 * whose keys are Comparable and whose value is a Number go into an ElxCategoryDataset, and all
 * other records are dropped. The result is wrapped in a DatasetHolder with title, legend, schema
 * and key column index.
 */
package com.alvator.chart2.data;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.ControlSourceList;
import com.alvator.chart2.model.ICategoryType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.RecordScope;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.raw.model.ControlSource;

public class WaterfallDatasetAdapter {

    /**
     * Value sources are resolved only after the count check, so a definition that falls back
     * compiles nothing here. A source whose type is neither Field nor Script leaves its Value with
     * index -1 and no script, so it yields null for every record.
     */
    public static DatasetHolder getCategoryData(DataTable table, ICategoryType definition) {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DataRecord[] records = table.getRecords();
        DataSchema schema = table.getSchema();
        ControlSource keySupplier = definition.getKeySource();
        ControlSourceList source = definition.getValueSource();
        
        Value key = new Value();
        Value[] values = new Value[source.getControlSourceCount()];
        
        if (2 != values.length) // Anything other than exactly two value sources falls back to a plain category chart.
            return CategoryDatasetAdapter.getCategoryData(table, definition);
        
        // Resolve the key source
        if ("Field".equals(keySupplier.getType())) {
            // If the returned index is negative, Value.getValue finds no script either and the key
            // comes out null for every record.
            key.valueIdx = schema.getColumnIndex(keySupplier.getField());

        } else if ("Script".equals(keySupplier.getType())) {
            String text = keySupplier.getText();
            // Only one leading '=' is stripped before compiling, so '=a+b' compiles as 'a+b'.
            if (text.startsWith("="))
                text = text.substring(1);

            key.valueScript = engine.compile("key script", text);
        }

        // Resolve each value source to a field index or a compiled script.
        for (int i = 0; i < values.length; ++i) {
            values[i] = new Value();
            ControlSource valueSupplier = source.getControlSource(i);
            if ("Field".equals(valueSupplier.getType())) {
                values[i].valueIdx = schema.getColumnIndex(valueSupplier.getField());

            } else if ("Script".equals(valueSupplier.getType())) {
                String text = valueSupplier.getText();
                if (text.startsWith("="))
                    text = text.substring(1);

                values[i].valueScript = engine.compile("value script", text);
            }
        }

        // Evaluate the key and both values for every record
        DataItem[] items = new DataItem[records.length];
        // Scripts are evaluated against this one shared scope, so both the record index and the
        // scope data are moved to the current record before any source is read.
        ChartData chartData = new ChartData(table);
        RecordScope scope = DataUtil.createRecordScope(chartData);
 
        for (int i = 0; i < records.length; i++) {
        	items[i] = new DataItem();
            chartData.setRecordIndex(i);
            Object data[] = records[i].getData();
            scope.setData(data);
            items[i].key = key.getValue(scope, data);
            // The first value source supplies the second category key and the second supplies the
            // plotted number.
            items[i].vkey = values[0].getValue(scope, data);
            items[i].value = values[1].getValue(scope, data);
        }

        ElxCategoryDataset overallDataset = new ElxCategoryDataset(false);

        for (int i = 0; i < items.length; i++) {
        	// A null from a failed script or an unset source fails these checks and drops the
        	// record. For example, key 'Q1', second key 'Start' and value 100 give setValue(100,
        	// 'Q1', 'Start').
        	if (items[i].key instanceof Comparable && items[i].vkey instanceof Comparable
        			&& items[i].value instanceof Number) {
                System.out.println("setValue("+items[i].value+","+items[i].key+","+items[i].vkey+")");
        		overallDataset.setValue((Number)items[i].value, (Comparable)items[i].key, (Comparable)items[i].vkey);
        	}
        }


    	
        DatasetHolder holder = new DatasetHolder(overallDataset);
        holder.setTitle(DataUtil.buildChartText(engine, table, definition.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, definition.getLegend()));

        holder.setSchema(table.getSchema());
        // When the key comes from a script, valueIdx stays -1, and the holder receives that.
        holder.setKeyIndex(key.valueIdx);

        return holder;
        
    }

    /**
     * Per-record results of the key and both value sources, kept until all records are evaluated.
     */
    private static class DataItem {
    	public Object value;
    	public Object key;
    	public Object vkey;
    }
        
    /**
     * A resolved source: a column when valueIdx is non-negative, otherwise a compiled script,
     * otherwise nothing.
     */
    private static class Value {
        public int valueIdx = -1;
        public CompiledScript valueScript;

        public Object getValue(RecordScope scope, Object[] data) {
            // A column index takes precedence over a script and is read straight from the record
            // array rather than through the scope.
            if (valueIdx >= 0) return data[valueIdx];
            if (valueScript != null) {
                try {
                    return valueScript.eval(scope);
                } catch (ScriptException ex) {
                    // Each Value logs only its first script error, so a script that fails on every
                    // record gives one warning per source, and each failing record gets null.
                    if (!m_WarnedOfException) {
                        m_JSLog.warn("Script error: " + ex);
                        m_WarnedOfException = true;
                    }
                }
            }
            return null;
        }

        private boolean m_WarnedOfException;
    }

    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");

}
