/*
 * Builds an XY dataset from a data table by grouping records on a key and aggregating each value
 * source per key. The key and every value source are resolved once to a column index or a compiled
 * script, and each value source also carries a prototype aggregate Function. Each record's key
 * selects, in a TreeMap, a FunctionArrayHolder of per-key clones of those functions, which is
 * updated with that record's values. The keys then decide the output: a TimeSeriesCollection for
 * date-typed keys, otherwise an XYSeriesCollection. Both builders fill a reverse map from the
 * plotted key to its contributing records.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.ControlSourceList;
import com.alvator.chart2.model.ICategoryType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.RecordScope;
import com.alvator.data2.function.Collect;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.IFunctionFactory;
import com.alvator.data2.function.RangedFunction;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.raw.model.ControlSource;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jfree.data.general.Dataset;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYDatasetAdapter {

    /**
     * The key index given to the holder is -1 when the key is a script.
     */
    public static DatasetHolder getXYData(DataTable table, ICategoryType definition) {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DataRecord[] records = table.getRecords();
        DataSchema schema = table.getSchema();
        ControlSource keySupplier = definition.getKeySource();
        ControlSourceList source = definition.getValueSource();
        
        int keyIdx = -1;
        CompiledScript keyScript = null;

        // One Value, and so one output series, per value source, in source order.
        Value[] values = new Value[source.getControlSourceCount()];
        if ("Field".equals(keySupplier.getType())) {
            keyIdx = schema.getColumnIndex(keySupplier.getField());

        } else if ("Script".equals(keySupplier.getType())) {
            String text = keySupplier.getText();
            if (text.startsWith("="))
                text = text.substring(1);

            keyScript = engine.compile("key script", text);
        }

        // Assign each value expression to a corresponding Function.
        for (int i = 0; i < values.length; ++i) {
            values[i] = new Value();
            ControlSource valueSupplier = source.getControlSource(i);
            // displayName becomes the series name in both dataset builders.
            values[i].displayName = valueSupplier.getDisplayNameValue();
            if ("Field".equals(valueSupplier.getType())) {
                values[i].valueIdx = schema.getColumnIndex(valueSupplier.getField());

            } else if ("Operation".equals(valueSupplier.getType()) && schema.getColumnIndex(valueSupplier.getField()) >= 0) {
                IFunctionFactory ff = Elixir.get(IFunctionFactory.class);
                values[i].valueIdx = schema.getColumnIndex(valueSupplier.getField());
                DataType type = schema.getColumnType(values[i].valueIdx);
                values[i].valueFn = ff.getFunction(type, valueSupplier.getOperation());
                if (values[i].valueFn instanceof RangedFunction) {
                    table.setRange((RangedFunction)values[i].valueFn, table.getGroups(), values[i].valueIdx);

                }

            } else if ("Script".equals(valueSupplier.getType())) {
                String text = valueSupplier.getText();
                if (text.startsWith("="))
                    text = text.substring(1);

                values[i].valueScript = engine.compile("value script", text);
            }
        }

        Object[] data;
        Object keyObj;
        ChartData chartData = new ChartData(table);
        RecordScope scope = DataUtil.createRecordScope(chartData);
        // One flag covers key and value scripts together, so only the first script error of the
        // whole call is logged.
        boolean warned = false;

        // The TreeMap orders keys naturally, so all keys must be mutually comparable. Mixing
        // Numbers and Strings from a script would make put throw ClassCastException.
        Map map = new TreeMap();

        for (int i = 0; i < records.length; i++) {

            chartData.setRecordIndex(i);
            data = records[i].getData();
            scope.setData(data);
            keyObj = null;
            if (keyIdx >= 0) keyObj = data[keyIdx];
            else if (keyScript != null) {
                try {
                    keyObj = keyScript.eval(scope);
                } catch (ScriptException ex) {
                    if (!warned) {
                        m_JSLog.warn("Script error: " + ex);
                        warned = true;
                    }
                }
            }
            
              // If the data key is null, we can't use it.
            if (keyObj == null) continue;

            FunctionArrayHolder holder = (FunctionArrayHolder)map.get(keyObj);
            if (holder == null) {
                // The first record with a given key clones every prototype Function, so each key
                // aggregates independently. Later records with that key reuse the same holder.
                Function[] clones = new Function[values.length];
                for (int j = 0; j < values.length; j++)
                    clones[j] = (Function)values[j].valueFn.clone();
                holder = new FunctionArrayHolder(clones);
                map.put(keyObj, holder);
            }

            // Update each Function with the value of the corresponding expression.
            for (int j = 0; j < values.length; ++j) {
                // A source with neither index nor script passes null into the update.
                Object value = null;
                if (values[j].valueIdx >= 0) value = data[values[j].valueIdx];
                else if (values[j].valueScript != null) {
                    try {
                        value = values[j].valueScript.eval(scope);
                    } catch (ScriptException ex) {
                        if (!warned) {
                            m_JSLog.warn("Script error: " + ex);
                            warned = true;
                        }
                    }
                }
                // The record is passed along with the value, and holder.getRecords later supplies
                // the reverse-map entries for this key.
                holder.update(j, records[i], value);
            }

        }


        // With a Field key the column type decides. With a script key all keys must be Dates, and
        // an empty map counts as all Dates, which yields an empty TimeSeriesCollection.
        boolean dates = false;
        if (keyIdx >=0) {
            DataType type = schema.getColumnType(keyIdx);
            dates = DataType.DATE == type || DataType.TIME == type || DataType.TIMESTAMP == type;
        } else {
            dates = allDates(map.keySet());
        }

        Map reverseMap = new HashMap();
        
        Dataset dataset;
        
        if (dates) {
            dataset = processTimeSeries(values, map, reverseMap);

        } else {
            dataset = processNumberSeries(values, map, reverseMap);
            
        }

        DatasetHolder holder = new DatasetHolder(dataset);
        holder.setTitle(DataUtil.buildChartText(engine, table, definition.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, definition.getLegend()));
        holder.setReverseMapping(reverseMap);
        holder.setSchema(table.getSchema());
        holder.setKeyIndex(keyIdx);

        return holder;
    }

    /**
     * Creates one XYSeries per value source and walks the keys in TreeMap order. A Number result
     * adds one point. A List result adds one point per Number element at the same x, so key 3 with
     * [5, 7] gives (3,5) and (3,7). Keys that are neither Number nor Date add nothing.
     */
    private static Dataset processNumberSeries(Value[] values, Map map, Map reverseMap) {
        // Assemble the resulting data into a Dataset.
        XYSeriesCollection dataset = new XYSeriesCollection();
        
        XYSeries[] valueSeries = new XYSeries[values.length];

        for (int j = 0; j < valueSeries.length; j++) {
            valueSeries[j] = new XYSeries(values[j].displayName);
            dataset.addSeries(valueSeries[j]);
        }


        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object keyObj = it.next();
            Object value;
            FunctionArrayHolder holder = (FunctionArrayHolder)map.get(keyObj);
            for (int j = 0; j < values.length; ++j) {
                value = holder.getResult(j);
                // The conversion reassigns keyObj, so on later passes of j the key is already a
                // Long, and the reverse map is keyed by the millisecond value.
                if (keyObj instanceof Date) {
                    Date d = (Date)keyObj;
                    keyObj = d.getTime();
                }

                if (keyObj instanceof Number && value instanceof Number) {
                    valueSeries[j].add((Number)keyObj, (Number)value);
                    // The reverse map is keyed by the plotted x value, and a key is written once
                    // per series that plots it, each time with the same records.
                    reverseMap.put(keyObj, holder.getRecords());
                } else if (keyObj instanceof Number && value instanceof List) {
                    Number number = (Number)keyObj;
                    List list = (List)value;
                    for (Object o:list)
                        if (o instanceof Number) {
                            valueSeries[j].add(number, (Number)o);
                            reverseMap.put(number, holder.getRecords());
                        }
                }
            }
        }

        return dataset;
        
    }

    /**
     * Only Date keys are plotted, each as a FixedMillisecond period. A one-element List result is
     * unwrapped and a longer List is averaged, so [2, 4, 9] gives 5.0. An empty or non-numeric
     * List averages to null and is skipped. The reverse map is keyed by the original Date.
     */
    private static Dataset processTimeSeries(Value[] values, Map map, Map reverseMap) {

        TimeSeriesCollection dataset = new TimeSeriesCollection();
        TimeSeries[] valueSeries = new TimeSeries[values.length];
        for (int j = 0; j < valueSeries.length; j++) {
            valueSeries[j] = new TimeSeries(values[j].displayName, FixedMillisecond.class);
            dataset.addSeries(valueSeries[j]);
        }

        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object keyObj = it.next();
            Object value;
            if (keyObj instanceof Date) {
                Date date = (Date)keyObj;
                FixedMillisecond fixedMillisecond = new FixedMillisecond(date);
                FunctionArrayHolder holder = (FunctionArrayHolder)map.get(keyObj);
                for (int j = 0; j < values.length; ++j) {
                    value = holder.getResult(j);
                    if (value instanceof List) {
                        List list = (List)value;
                        if (list.size() == 1)
                            value = list.get(0);
                        else
                            value = average(list);
                    }
                    if (value instanceof Number) {
                        // Each distinct Date occurs once in the map, so each series gets at most
                        // one item per millisecond period.
                        valueSeries[j].add(fixedMillisecond, (Number)value);
                        reverseMap.put(date, holder.getRecords());
                    }
                }
            }
        }

        return dataset;
    }    
    
    /**
     * Non-Number elements are left out of both the sum and the count, so [1, "x", 3] averages to
     * 2.0. Null is returned when no element is numeric.
     */
    private static Object average(List list) {
        if (list.size() == 0) return null;

        double sum = 0.0;
        int count = 0;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof Number) {
                sum += ((Number)obj).doubleValue();
                count++;
            }
        }
        if (count == 0) return null;
        return sum / count;
    }

    /**
     * Stops at the first key that is not a Date.
     */
    private static boolean allDates(Set keys) {
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (!(obj instanceof Date)) return false;
        }
        return true;
    }

    
    /**
     * Collect is the default prototype Function, and only a resolved Operation source replaces it.
     */
    private static class Value {
        public int valueIdx = -1;
        public String displayName;
        public Function valueFn = new Collect();
        public CompiledScript valueScript;
    }

    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
