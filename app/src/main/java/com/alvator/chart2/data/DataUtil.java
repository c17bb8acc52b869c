/*
 * Turns a chart's control source into display text, and builds the script scope that chart data
 * scripts are evaluated in. buildChartText branches on the source type. Literal text is returned
 * as is, a field gives the first record's value, and an operation runs a column through a function
 * from IFunctionFactory. A script is evaluated in a temporary scope that is pushed onto the shared
 * engine and popped afterwards. createRecordScope chains a RecordScope under a scope holding the
 * chart data and cache manager, which itself sits under the engine's scope. PropertiesImpl serves
 * the current report's properties to scripts.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.data2.RecordScope;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.IFunctionFactory;
import com.alvator.data2.function.RangedFunction;
import com.alvator.js.BasicScope;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.js.IProperties;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.IControlSourceHolder;
import com.alvator.report2.raw.model.RawReport;

public class DataUtil {

    /**
     * Builds the text block for text, title or legend.
     *
     * @param engine Script engine.
     * @param table The data table.
     * @param holder The control source holder.
     * @return the text string.
     */
    public static String buildChartText(JavaScriptEngine engine, DataTable table, IControlSourceHolder holder) {
        // A missing holder or a missing source both mean there is no text, signalled by null.
        if (holder == null) {
            return null;
        }

        ControlSource source = holder.getControlSource();
        if (source == null) {
            return null;
        }
        String type = source.getType();
        if ("Literal".equals(type)) {
            return source.getText();
        } else if ("Field".equals(type)) {
            // Only record 0 is read. A missing column (index -1) or an empty table falls through
            // to the final return null.
            int index = table.getSchema().getColumnIndex(source.getField());
            if ((index >= 0) && (table.getRecordCount() > 0)) {
                // String.valueOf turns a null cell into the text "null" rather than returning
                // null.
                return String.valueOf(table.getRecord(0).getData(index));
            }
        } else if ("Operation".equals(type)) {
            DataSchema schema = table.getSchema();
            int index = schema.getColumnIndex(source.getField());
            if (index >= 0) {
                IFunctionFactory factory = Elixir.get(IFunctionFactory.class);
                // The function is chosen by the column's type together with the operation name
                // from the source.
                Function function = factory.getFunction(schema.getColumnType(index), source.getOperation());
                // A ranged function needs its range computed over the table's groups before it is
                // applied. It is then applied to a GroupNode built with (0, 0) rather than to the
                // table's groups. An empty table skips this and takes the plain branch.
                if ((function instanceof RangedFunction) && (table.getRecordCount() > 0)) {
                    table.setRange((RangedFunction)function, table.getGroups(), index);
                    return String.valueOf(table.apply(function, new GroupNode(0, 0), index));
                } else {
                    return String.valueOf(table.apply(function, table.getGroups(), index));
                }
            } else {
                return null;
            }
        } else if ("Script".equals(type) &&
                (table.getRecordCount() > 0)) {
            // Stays null if evaluation throws, so a failing script yields no text. Tables with no
            // records skip this branch and return null.
            String result = null;
            PropertiesImpl properties = new PropertiesImpl();
            BasicScope scope = new BasicScope();
            // values are wrapped against the scope's top level, so the parent comes first
            scope.setParentScope(engine.getScope());
            // Scripts see the table as Data, and the same PropertiesImpl object under both
            // Properties and Parameters.
            scope.put("Data", table);
            scope.put("Properties", properties);
            scope.put("Parameters", properties);
            // The push happens before the try and the pop sits in finally, so a script error never
            // leaves this scope on the shared engine.
            engine.pushScope(scope);
            try {
                String text = source.getText();

                // Substitute properties into script
                text = ArgumentMap.substitute(text, properties);

                // Remove '=' prefix if it exists
                if (text.startsWith("=")) {
                    text = text.substring(1);
                }

                Object object = engine.evaluate("title", text);

                // A script that evaluates to null produces the text "null".
                result = String.valueOf(object);
            } catch (ScriptException error) {
                m_JSLog.warn("Title script exception: " + error);
            } finally {
                engine.popScope();
            }
            return result;
        }

        return null;
    }

    /**
     * Builds the chain RecordScope → basic scope → engine scope. The cache manager is null when
     * none is registered in the RenderContainer. Callers must call setData on the returned scope,
     * and setRecordIndex on the ChartData, for each record before evaluating scripts, as
     * PieDatasetAdapter does.
     */
    public static RecordScope createRecordScope(ChartData data) {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DataSchema schema = data.getDataTable().getSchema();
        IDataCacheManager cacheManager = RenderContainer.getOrNull(IDataCacheManager.class);

        BasicScope basicScope = new BasicScope();
        // values are wrapped against the scope's top level, so the parent comes first
        basicScope.setParentScope(engine.getScope());
        basicScope.put("Data", data);
        basicScope.put("DataCacheManager", cacheManager, IDataCacheManager.class);
        RecordScope scope = new RecordScope(schema);
        scope.setParentScope(basicScope);

        return scope;
    }

    /**
     * Every getter resolves through get. get looks up the RawReport registered in RenderContainer
     * at call time and returns null when there is none. Because the class also implements
     * ArgumentMap.ICallback, one instance drives both property substitution and script access.
     */
    private static class PropertiesImpl implements IProperties, ArgumentMap.ICallback {

        @Override
        public String get(String name) {
            RawReport report = RenderContainer.getOrNull(RawReport.class);
            return (report != null) ? report.getProperty(name) : null;
        }

        @Override
        public String getValue(String name, String defaultValue) {
            return get(name);
        }

        @Override
        @Deprecated
        public String getProperty(String name) {
            return get(name);
        }

        @Deprecated
        public void setProperty(String name, String value) {
            // No implementation
            m_Log.error("PropertiesImpl.setProperty not implemented");
        }

    }

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataUtil.class);
    /**
     * Script failures log to the shared "JavaScript" logger instead of the class logger above.
     */
    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");

}
