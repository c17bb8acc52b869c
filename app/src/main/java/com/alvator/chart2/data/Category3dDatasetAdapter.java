/*
 * Builds a 3D category dataset from table records. Each record is grouped on a pair of keys, a z
 * key and an x key, each read from a column or computed by a compiled script. One value source is
 * aggregated per key pair. Sources are resolved once before the record loop, and the value's
 * function template is cloned for each new pair. After the loop every z key is crossed with every
 * x key, and each pair whose function yields a Number becomes a cell of the dataset the returned
 * holder wraps.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.Category3dType;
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

import java.util.HashMap;
import java.util.Map;

public class Category3dDatasetAdapter
{
    public static DatasetHolder getCategoryData(DataTable table, Category3dType type)
    {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DataRecord[] records = table.getRecords();
        DataSchema schema = table.getSchema();
        Value v;

        ControlSource zkey = type.getZSource();
        ControlSource xkey = type.getXSource();
        ControlSource val = type.getYSource();

        int zidx = -1;
        CompiledScript zscript = null;
        int xidx = -1;
        CompiledScript xscript = null;

        v = new Value();

        // If a Field source names no column, zidx stays at -1 and no script is compiled; the same
        // happens for any other source type. The z key is then null for every record, so every
        // record is skipped.
        if ("Field".equals(zkey.getType())) {
            zidx = schema.getColumnIndex(zkey.getField());
        } else if ("Script".equals(zkey.getType())) {
            String txt = zkey.getText();

            // A leading "=" marks an expression, and only the text after it is compiled, so "=a+b"
            // compiles as "a+b".
            if (txt.startsWith("=")) {
                txt = txt.substring(1);
            }

            zscript = engine.compile("zkey script", txt);
        }

        if ("Field".equals(xkey.getType())) {
            xidx = schema.getColumnIndex(xkey.getField());
        } else if ("Script".equals(xkey.getType())) {
            String txt = xkey.getText();

            if (txt.startsWith("=")) {
                txt = txt.substring(1);
            }

            xscript = engine.compile("xkey script", txt);
        }

        v.displayName = val.getDisplayNameValue();

        if ("Field".equals(val.getType())) {
            v.valueIdx = schema.getColumnIndex(val.getField());
        } else if ("Operation".equals(val.getType()) && schema.getColumnIndex(val.getField()) >= 0) {
            IFunctionFactory fnFactory;

            fnFactory = Elixir.get(IFunctionFactory.class);
            v.valueIdx = schema.getColumnIndex(val.getField());
            v.valueFn = fnFactory.getFunction(
                schema.getColumnType(v.valueIdx), val.getOperation()
            );

            // Ranged functions are handed the table's group tree and the value column before any
            // record is fed to them.
            if (v.valueFn instanceof RangedFunction) {
                table.setRange((RangedFunction)v.valueFn, table.getGroups(), v.valueIdx);
            }
        } else if ("Script".equals(val.getType())) {
            IFunctionFactory fnFactory;
            String txt;

            fnFactory = Elixir.get(IFunctionFactory.class);

            txt = val.getText();

            if (txt.startsWith("=")) {
                txt = txt.substring(1);
            }

            v.valueScript = engine.compile("value script", txt);
            // Script values have no column type, so the function is chosen for the script data
            // type instead.
            v.valueFn = fnFactory.getFunction(
                ControlSourceProcessor.SCRIPT_DATA_TYPE, val.getOperation()
            );
        }

        ChartData data = new ChartData(table);
        RecordScope scope = DataUtil.createRecordScope(data);
        // One flag serves all three scripts, so only the first script error of a call is logged;
        // later ones are dropped, even when they come from another script.
        boolean logScriptExc = false;

        Map map = new HashMap();
        boolean scategory = !type.isRetainXOrder();
        boolean sseries = !type.isRetainZOrder();
        Object[] items, series;
        items = series = null;

        IKeyArray catKeys, serKeys;

        if (scategory) {
            catKeys = new SortedKeyArray();
        } else {
            catKeys = new KeyArray();
        }

        if (sseries) {
            serKeys = new SortedKeyArray();
        } else {
            serKeys = new KeyArray();
        }

        for (int i = 0; i < records.length; ++i) {
            Object dv, zkeyv, xkeyv;

            // The index is moved before any script runs, so evaluation through the scope sees this
            // record.
            data.setRecordIndex(i);
            dv = records[i].getData();

            scope.setData((Object[])dv);

            Pair p;
            Function f;

            zkeyv = xkeyv = null;

            if (zidx >= 0) {
                zkeyv = ((Object[])dv)[zidx];
            } else if (zscript != null) {
                try {
                    zkeyv = zscript.eval(scope);
                } catch (ScriptException exc) {
                    if (!logScriptExc) {
                        m_JSLog.warn("Script error: " + exc);
                        logScriptExc = true;
                    }
                }
            }

            if (xidx >= 0) {
                xkeyv = ((Object[])dv)[xidx];
            } else if (xscript != null) {
                try {
                    xkeyv = xscript.eval(scope);
                } catch (ScriptException exc) {
                    if (!logScriptExc) {
                        m_JSLog.warn("Script error: " + exc);
                        logScriptExc = true;
                    }
                }
            }

            // Keys are added to the axes before the null check, so a key from a skipped record can
            // still appear on an axis with no values behind it.
            serKeys.add(zkeyv);
            catKeys.add(xkeyv);

            if (zkeyv == null || xkeyv == null) {
                continue;
            }

            // Records sharing both keys reach the same function. For example, records (A, x1, 2),
            // (A, x1, 3) and (B, x1, 4) create two functions: one updated with 2 and 3, the other
            // with 4.
            p = new Pair(zkeyv, xkeyv);

            f = (Function)map.get(p);

            if (f == null) {
                // Each new pair clones the template, so pairs keep separate aggregation state.
                f = (Function)v.valueFn.clone();

                map.put(p, f);
            }

            Object vv = null;

            if (v.valueIdx >= 0) {
                vv = ((Object[])dv)[v.valueIdx];
            } else if (v.valueScript != null) {
                try {
                    vv = v.valueScript.eval(scope);
                } catch (ScriptException exc) {
                    if (!logScriptExc) {
                        m_JSLog.warn("Script error: " + exc);
                        logScriptExc = true;
                    }
                }
            }

            f.update(vv);
        }

        ElxCategoryDataset category = new ElxCategoryDataset(false);
        DatasetHolder holder;

        series = serKeys.getKeys();
        items = catKeys.getKeys();

        // Combinations of a z key and an x key never seen together have no function and are left
        // out.
        for (int i = 0; i < series.length; ++i) {
            Object zkeyv;

            zkeyv = series[i];

            for (int j = 0; j < items.length; ++j) {
                Object xkeyv;
                Function f;

                xkeyv = items[j];

                f = (Function)map.get(new Pair(zkeyv, xkeyv));

                if (f == null) {
                    continue;
                }

                Object v1Result;

                v1Result = f.getResult();

                // Non-Number results and non-Comparable keys are dropped; the z key is passed
                // before the x key.
                if (zkeyv instanceof Comparable && xkeyv instanceof Comparable &&
                    v1Result instanceof Number) {
                    category.setValue(
                        (Number)v1Result, (Comparable)zkeyv, (Comparable)xkeyv
                    );
                }
            }
        }

        holder = new DatasetHolder(category);
        holder.setTitle(DataUtil.buildChartText(engine, table, type.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, type.getLegend()));
        holder.setSchema(table.getSchema());
        // The keys may come from scripts, so no single key column is reported, and no reverse
        // mapping is set.
        holder.setKeyIndex(-1);

        return holder;
    }

    /**
     * Map key for a (z, x) pair. Equality is null-safe per component. The hash XORs the component
     * hashes, with null counting as 0, so Pair(a, b) and Pair(b, a) share a hash but stay unequal
     * when a and b differ.
     */
    private static class Pair
    {
        public Object z, x;

        public Pair(Object z, Object x)
        {
            this.z = z;
            this.x = x;
        }

        public boolean equals(Object obj)
        {
            if (obj instanceof Pair) {
                return equals(z, ((Pair)obj).z) && equals(x, ((Pair)obj).x);
            }

            return false;
        }

        public int hashCode()
        {
            int hash = 0;

            if (z != null) {
                hash = z.hashCode();
            }

            if (x != null) {
                hash ^= x.hashCode();
            }

            return hash;
        }

        private boolean equals(Object v1, Object v2)
        {
            if (v1 == null) {
                return v2 == null;
            }

            return v1.equals(v2);
        }
    }

    /**
     * Resolved value source: a column index (-1 if none), a compiled script, or neither, plus the
     * function template cloned per pair. The template starts as First and is replaced only for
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

    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
