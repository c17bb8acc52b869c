/*
 * Converts a data table into a pie dataset. Each record gets a key from a field or a compiled
 * script, and its value is fed into a per-key copy of one aggregate function, which defaults to
 * First. Keys keep first-seen order unless the pie type asks for sorting. Only entries with a
 * Comparable key and a Number result reach the JFreeChart dataset, together with a reverse map
 * from each key to its contributing records. Chart types other than the three pie kinds are handed
 * to CategoryDatasetAdapter.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.PieType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.RecordScope;
import com.alvator.data2.function.First;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.IFunctionFactory;
import com.alvator.data2.function.RangedFunction;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.raw.model.ControlSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.general.DefaultPieDataset;

public class PieDatasetAdapter {

    public static DatasetHolder getPieData(DataTable table, PieType type, String chartType) {
        // Only "Pie", "Pie-Ring" and "Pie-3D" build a pie dataset; any other value, including
        // null, builds category data.
        if ("Pie".equals(chartType) || "Pie-Ring".equals(chartType) || "Pie-3D".equals(chartType)) {
            return getPieData(table, type);
        } else {
            return CategoryDatasetAdapter.getCategoryData(table, type);
        }
    }

    private static DatasetHolder getPieData(DataTable table, PieType type) {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DataRecord[] records = table.getRecords();
        DataSchema schema = table.getSchema();

        // Get the key and value sources
        ControlSource keySource = type.getKeySource();
        // Only the first value source is used.
        ControlSource controlSource = type.getValueSource().getControlSource(0);

        // Get key and value indices
        int keyIndex = -1;
        // -1 means no column. The loop checks indices before scripts.
        int valueIndex = -1;
        CompiledScript keyScript = null;
        // The function serves as a prototype that is cloned for each key. First stays in place for
        // Field values and for an Operation whose column is missing.
        Function function = new First(); // Default operation is first
        CompiledScript valueScript = null;

        if ("Field".equals(keySource.getType())) {
            keyIndex = schema.getColumnIndex(keySource.getField());
        } else if ("Script".equals(keySource.getType())) {
            // Remove '=' prefix if it exists
            String scriptText = keySource.getText();
            // With the '=' prefix stripped, "=a+b" and "a+b" compile to the same script.
            if (scriptText.startsWith("=")) {
                scriptText = scriptText.substring(1);
            }

            // Compile the script
            keyScript = engine.compile("key script", scriptText);
        }

        if ("Field".equals(controlSource.getType())) {
            valueIndex = schema.getColumnIndex(controlSource.getField());
        } else if ("Operation".equals(controlSource.getType())) {
            IFunctionFactory factory = Elixir.get(IFunctionFactory.class);
            valueIndex = schema.getColumnIndex(controlSource.getField());
            // If the field is missing, valueIndex stays -1 and the default operation is kept.
            if (valueIndex >= 0) {
                function = factory.getFunction(schema.getColumnType(valueIndex), controlSource.getOperation());
                if (function instanceof RangedFunction) {
                    // The range is set once on the prototype, before any per-key clones are made.
                    table.setRange((RangedFunction) function, table.getGroups(), valueIndex);
                }
            }
        } else if ("Script".equals(controlSource.getType())) {
            IFunctionFactory factory = Elixir.get(IFunctionFactory.class);

            // Remove '=' prefix if it exists
            String scriptText = controlSource.getText();
            if (scriptText.startsWith("=")) {
                scriptText = scriptText.substring(1);
            }

            // Compile the script
            valueScript = engine.compile("value script", scriptText);

            // A script value has no column type, so the function is picked by SCRIPT_DATA_TYPE
            // together with the operation name.
            function = factory.getFunction(ControlSourceProcessor.SCRIPT_DATA_TYPE, controlSource.getOperation());
        }

        List<Object> keyList = new ArrayList<>();
        Map<Object, FunctionHolder> functionMap = new HashMap<>();
        // One flag covers both key and value scripts. Only the first script error of the whole run
        // is logged; later failures silently leave the key or value null.
        boolean scriptErrorReported = false;

        // Create the scope
        ChartData chartData = new ChartData(table);
        RecordScope scope = DataUtil.createRecordScope(chartData);

        // Process the data
        for (int i = 0; i < records.length; ++i) {
            // Both the ChartData index and the scope's data must point at record i before any
            // script is evaluated.
            chartData.setRecordIndex(i);
            Object[] data = records[i].getData();
            scope.setData(data);

            Object key = null;
            if (keyIndex >= 0) {
                key = data[keyIndex];
            } else if (keyScript != null) {
                try {
                    key = keyScript.eval(scope);
                } catch (ScriptException error) {
                    if (!scriptErrorReported) {
                        m_JSLog.warn("Script error: " + error);
                        scriptErrorReported = true;
                    }
                }
            }

            // Records without a key are dropped entirely: a null cell, a failed script, or a key
            // source that is neither Field nor Script. In that last case every key is null and the
            // dataset ends up empty.
            if (key != null) {
                // We have a key so we can create undefined entries.
                Object value = null;
                // With no value source, or after a failed script, null is still passed to the
                // function and the record is still kept.
                if (valueIndex >= 0) {
                    value = data[valueIndex];
                } else if (valueScript != null) {
                    try {
                        value = valueScript.eval(scope);
                    } catch (ScriptException error) {
                        if (!scriptErrorReported) {
                            m_JSLog.warn("Script error: " + error);
                            scriptErrorReported = true;
                        }
                    }
                }

                // Keys match by equals. For example, keys "A", "B", "A" give two holders, keyList
                // [A, B], and A's function is updated twice.
                FunctionHolder functionHolder = functionMap.get(key);
                if (functionHolder == null) {
                    // Cloning gives each key an independent accumulator; sharing the prototype
                    // would merge every key's values.
                    functionHolder = new FunctionHolder((Function)function.clone());
                    functionMap.put(key, functionHolder);
                    keyList.add(key);
                }
                functionHolder.update(records[i], value);
            }
        }

        // Sort the key list if not retaining order
        if (!type.isRetainKeyOrder()) {
            // Keys of different types, such as String and Number, are ordered by type name.
            Collections.sort(keyList, new SafeComparator());
        }

        // Create the dataset
        Map<Object, DataRecord[]> reverseMapping = new HashMap<Object, DataRecord[]>();
        DefaultPieDataset dataset = new DefaultPieDataset();

       // Entries are added in keyList order, so the sort above (or first-seen order) sets the
       // slice order.
       for (int i = 0 ; i < keyList.size(); ++i) {
            Object key = keyList.get(i);
            FunctionHolder functionHolder = functionMap.get(key);
            Object value = functionHolder.getResult();

            // A First over a text column returns a String, so that key is skipped and gets no
            // reverse mapping either.
            if ((key instanceof Comparable) && (value instanceof Number)) {
                // Valid map entry
                dataset.setValue((Comparable)key, (Number)value);
                reverseMapping.put(key, functionHolder.getRecords());
            }
       }

        DatasetHolder holder = new DatasetHolder(dataset);
        // Title and legend are computed over the whole table; a missing holder or source leaves
        // them null.
        holder.setTitle(DataUtil.buildChartText(engine, table, type.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, type.getLegend()));

        holder.setReverseMapping(reverseMapping);
        holder.setSchema(table.getSchema());
        // keyIndex is -1 when the key came from a script.
        holder.setKeyIndex(keyIndex);

        return holder;
    }

    /**
     * Inner class to handle comparisons of mixed object types.
     */
    private static class SafeComparator implements Comparator<Object> {

        /**
         * Objects of the same Comparable class use their natural order. Anything else compares by
         * class name, then by toString. For example, Integer 5 against "5" compares
         * "java.lang.Integer" with "java.lang.String", so the number sorts first.
         */
        @Override
        public int compare(Object object1, Object object2) {
            if (object1 == null) {
                return -1;
            } else if (object2 == null) {
                return 1;
            } else if (!(object1 instanceof Comparable) || object1.getClass() != object2.getClass()) {
                int result = object1.getClass().getName().compareTo(object2.getClass().getName());
                return result != 0 ? result : object1.toString().compareTo(object2.toString());
            } else {
                Comparable<Object> comparable = (Comparable<Object>)object1;
                return comparable.compareTo(object2);
            }
        }

    }

    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");

}
