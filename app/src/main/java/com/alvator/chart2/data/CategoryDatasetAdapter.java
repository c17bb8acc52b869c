/*
 * Builds a 2D category dataset. Each record is keyed by a column or a compiled script. Records
 * sharing a key feed one cloned aggregate function per value source, and each result becomes a
 * cell labelled by the key and the value source's display name. An optional group-on column
 * collapses the chart: each key's group value is recorded in the holder, and both sorting and
 * inversion are turned off. The holder also receives a reverse mapping to the records behind each
 * key or series.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.ControlSourceList;
import com.alvator.chart2.model.ICategoryType;
import com.alvator.chart2.model.IGroupSourceProvider;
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
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.raw.model.ControlSource;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CategoryDatasetAdapter
{
    public static DatasetHolder getCategoryData(DataTable table, ICategoryType type)
    {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        ElxCategoryDataset category = new ElxCategoryDataset(false);
        DatasetHolder holder = new DatasetHolder(category);
        DataRecord[] records = table.getRecords();
        DataSchema schema = table.getSchema();

        ControlSource key = type.getKeySource();
        ControlSourceList values = type.getValueSource();

        ControlSource groupon = null;

        // Only chart types that implement IGroupSourceProvider supply a group-on source.
        if (type instanceof IGroupSourceProvider) {
            groupon = ((IGroupSourceProvider)type).getGroupOnSource();
        }

        int keyIdx = -1;
        int groupIdx = -1;
        CompiledScript keyScript = null;
        Value[] vv = new Value[values.getControlSourceCount()];
        ControlSource val;
        Value v;

        if ("Field".equals(key.getType())) {
            keyIdx = schema.getColumnIndex(key.getField());
        } else if ("Script".equals(key.getType())) {
            String txt = key.getText();

            if (txt.startsWith("=")) {
                txt = txt.substring(1);
            }

            keyScript = engine.compile("key script", txt);
        }

        // If the group-on field names no column, groupIdx stays at -1 and the chart is not
        // collapsed.
        if (groupon != null) {
            groupIdx = schema.getColumnIndex(groupon.getField());
        }

        for (int i = 0; i < vv.length; ++i) {
            vv[i] = new Value();
            val = values.getControlSource(i);

            vv[i].displayName = val.getDisplayNameValue();

            if ("Field".equals(val.getType())) {
                vv[i].valueIdx = schema.getColumnIndex(val.getField());
            } else if ("Operation".equals(val.getType()) && schema.getColumnIndex(val.getField()) >= 0) {
                IFunctionFactory fnFactory = Elixir.get(IFunctionFactory.class);
                DataType dataType;

                vv[i].valueIdx = schema.getColumnIndex(val.getField());
                dataType = schema.getColumnType(vv[i].valueIdx);
                vv[i].valueFn = fnFactory.getFunction(dataType, val.getOperation());

                // Ranged functions receive the table's group tree and value column before any
                // record is fed to them.
                if (vv[i].valueFn instanceof RangedFunction) {
                    table.setRange((RangedFunction)vv[i].valueFn, table.getGroups(), vv[i].valueIdx);
                }
            } else if ("Script".equals(val.getType())) {
                IFunctionFactory fnFactory = Elixir.get(IFunctionFactory.class);
                String txt = val.getText();

                if (txt.startsWith("=")) {
                    txt = txt.substring(1);
                }

                // Script values have no column, so the function is chosen for the script data
                // type.
                vv[i].valueScript = engine.compile("value script", txt);
                vv[i].valueFn = fnFactory.getFunction(
                    ControlSourceProcessor.SCRIPT_DATA_TYPE, val.getOperation()
                );
            }
        }

        ChartData data = new ChartData(table);
        RecordScope scope = DataUtil.createRecordScope(data);
        // One flag serves every script, so only the first script error in a call is logged.
        boolean logScriptExc = false;

        Map map = new HashMap();
        // There is one slot per record, null where the key is missing. Duplicate keys are kept
        // here and filtered when the map entries are consumed.
        Object[] keys = new Object[records.length];
        boolean collapse = false;

        if (groupIdx >= 0) {
            collapse = true;
        }

        for (int i = 0; i < records.length; ++i) {
            Object dv, keyv;

            data.setRecordIndex(i);
            dv = records[i].getData();

            scope.setData((Object[])dv);

            keyv = null;

            if (keyIdx >= 0) {
                keyv = ((Object[])dv)[keyIdx];
            } else if (keyScript != null) {
                try {
                    keyv = keyScript.eval(scope);
                } catch (ScriptException exc) {
                    if (!logScriptExc) {
                        m_JSLog.warn("Script error: " + exc);
                        logScriptExc = true;
                    }
                }
            }

            if (collapse) {
                // Every record passes its key, even a null one, with that record's group value. A
                // repeated key is passed again with the later record's group value.
                holder.mapKeyToGroup(keyv, ((Object[])dv)[groupIdx]);
            }

            keys[i] = keyv;

            if (keyv == null) {
                continue;
            }

            FunctionArrayHolder fah;
            Function[] f;

            // The map is keyed by the key value itself, so keys equal by equals(), such as two
            // equal strings, share one set of functions.
            fah = (FunctionArrayHolder)map.get(keyv);

            if (fah == null) {
                f = new Function[vv.length];

                for (int j = 0; j < f.length; ++j) {
                    f[j] = (Function)vv[j].valueFn.clone();
                }

                fah = new FunctionArrayHolder(f);
                map.put(keyv, fah);
            }

            for (int j = 0; j < vv.length; ++j) {
                Object vv1 = null;

                if (vv[j].valueIdx >= 0) {
                    vv1 = ((Object[])dv)[vv[j].valueIdx];
                } else if (vv[j].valueScript != null) {
                    try {
                        vv1 = vv[j].valueScript.eval(scope);
                    } catch (ScriptException exc) {
                        if (!logScriptExc) {
                            m_JSLog.warn("Script error: " + exc);
                            logScriptExc = true;
                        }
                    }
                }

                // The record travels with the value, so the holder can later return the records
                // behind each key.
                fah.update(j, records[i], vv1);
            }
        }

        // Collapsing on a group column disables both inversion and sorting.
        boolean invert = type.isInverted() && !collapse;
        Map rev = new HashMap();
        boolean sort = !type.isRetainKeyOrder() && !collapse;

        if (sort) {
            // Nulls sort first; keys of different types, such as String and Number, are ordered by
            // type name.
            Arrays.sort(keys, new SafeComparator());
        }

        // Each key's entry is removed on its first visit, so a duplicate key is skipped like a
        // record without a key.
        for (int i = 0; i < keys.length; ++i) {
            Object kv;
            FunctionArrayHolder fah;

            kv = keys[i];
            fah = (FunctionArrayHolder)map.remove(kv);

            // records without a key have no aggregated values
            if (fah == null) {
                continue;
            }

            for (int j = 0; j < vv.length; ++j) {
                String series;
                Object result;

                series = vv[j].displayName;
                // Result j belongs to value source j, whose display name serves as the series
                // label.
                result = fah.getResult(j);

                if (kv instanceof Comparable && result instanceof Number) {
                    // Inverting swaps rows and columns; the reverse mapping is then keyed by
                    // series name and gathers the records of every key.
                    if (invert) {
                        // For example, with series "Sales", key A holding records r1 and r2 and
                        // key B holding r3, the entry for "Sales" grows from [] to [r1, r2] and
                        // then to [r1, r2, r3].
                        DataRecord[] prev = (DataRecord[])rev.getOrDefault(series, new DataRecord[0]);
                        DataRecord[] recs = fah.getRecords();
                        DataRecord[] all = Arrays.copyOf(prev, prev.length + recs.length);

                        System.arraycopy(recs, 0, all, prev.length, recs.length);
                        category.setValue((Number)result, series, (Comparable)kv);
                        rev.put(series, all);
                    } else {
                        category.setValue((Number)result, (Comparable)kv, series);
                        // Without inversion the mapping is keyed by the category key. This put
                        // repeats for each value source with the same records.
                        rev.put(kv, fah.getRecords());
                    }
                }
            }
        }

        holder.setTitle(DataUtil.buildChartText(engine, table, type.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, type.getLegend()));
        holder.setReverseMapping(rev);
        holder.setSchema(table.getSchema());
        // The key index is -1 when the key comes from a script.
        holder.setKeyIndex(keyIdx);

        return holder;
    }

    /**
     * Orders null before any value; values of one Comparable type are compared as such.
     */
    private static class SafeComparator implements Comparator<Object>
    {
        public int compare(Object v1, Object v2)
        {
            if (v1 == null) {
                return v2 == null ? 0 : -1;
            }

            if (v2 == null) {
                return 1;
            }

            // Values of different classes, or of a class that is not Comparable, are ordered by
            // class name and then by toString. For example, Integer 3 sorts before String "a"
            // because "java.lang.Integer" precedes "java.lang.String".
            if (!(v1 instanceof Comparable) || v1.getClass() != v2.getClass()) {
                int result = v1.getClass().getName().compareTo(v2.getClass().getName());
                return result != 0 ? result : v1.toString().compareTo(v2.toString());
            }

            return ((Comparable)v1).compareTo(v2);
        }
    }

    /**
     * Resolved value source: a column index (-1 if none), a compiled script, or neither, plus the
     * function template cloned per key. The template starts as First and is replaced only for
     * Operation and Script sources.
     */
    private static class Value
    {
        public int valueIdx = -1;
        public String displayName;
        public Function valueFn;
        public CompiledScript valueScript;

        public Value()
        {
            valueFn = new First();
        }
    }

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CategoryDatasetAdapter.class);
    /**
     * Logger for script evaluation warnings.
     */
    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
