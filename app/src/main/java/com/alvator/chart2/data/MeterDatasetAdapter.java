/*
 * Produces the single value behind a meter chart. The type's control source supplies that value in
 * one of four ways: the first record's field, an aggregate operation over the table, a script run
 * with the table bound as Data, or literal text. A Number result is used as is and a String is
 * parsed with ChartDataFactory.FORMAT. Any other result leaves the dataset value null. The title
 * and legend are resolved the same way as for the other chart adapters.
 */
package com.alvator.chart2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.chart2.model.MeterType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.IFunctionFactory;
import com.alvator.data2.function.RangedFunction;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.raw.model.ControlSource;

import java.text.ParseException;

import org.jfree.data.general.DefaultValueDataset;

public class MeterDatasetAdapter {

    /**
     * The control source is not null-checked here, unlike the title and legend sources.
     */
    public static DatasetHolder getMeterData(DataTable table, MeterType type) {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DataRecord[] records = table.getRecords();
        DataSchema schema = table.getSchema();

        // Get the value source
        ControlSource source = type.getControlSource();

        // Value stays null for an unknown source type, a missing column or a Field source on an
        // empty table.
        Object value = null;
        String sourceType = source.getType();
        if ("Field".equals(sourceType)) {
            int index = schema.getColumnIndex(source.getField());
            if ((index >= 0) && (records.length > 0)) {
                value = records[0].getData(index);
            }
        } else if ("Operation".equals(sourceType)) {
            int index = schema.getColumnIndex(source.getField());
            if (index >= 0) {
                IFunctionFactory factory = Elixir.get(IFunctionFactory.class);
                Function function = factory.getFunction(schema.getColumnType(index), source.getOperation());
                // On an empty table a ranged function takes the else branch and is applied to the
                // table's groups without a range being set.
                if ((function instanceof RangedFunction) && (records.length > 0)) {
                    table.setRange((RangedFunction)function, table.getGroups(), index);
                    value = table.apply(function, new GroupNode(0, 0), index);
                } else {
                    value = table.apply(function, table.getGroups(), index);
                }
            }
        } else if ("Script".equals(sourceType)) {
            // Remove '=' prefix if it exists
            String scriptText = source.getText();
            // For example, "=Data.x" is evaluated as "Data.x".
            if (scriptText.startsWith("=")) {
                scriptText = scriptText.substring(1);
            }

            // Data is declared on the engine itself, not in a pushed scope, so it stays visible
            // after this call.
            engine.declareBean("Data", table);

            try {
                // On a ScriptException the warning is logged and not rethrown, and value stays
                // null.
                value = engine.evaluate("meter script", scriptText);
            } catch (ScriptException error) {
                m_JSLog.warn("Script exception: " + error);
            }
        } else if ("Literal".equals(sourceType)) {
            // A literal is text and is parsed below like any string result.
            value = source.getText();
        }

        DefaultValueDataset dataset = new DefaultValueDataset();
        // A null or non-numeric, non-string result, such as a Boolean, matches neither branch.
        if (value instanceof Number) {
            // A string that fails to parse is logged, leaving the dataset value
            // null.
            dataset.setValue((Number)value);
        } else if (value instanceof String) {
            try {
                // If parsing fails, the ParseException is caught and only logged, so the meter is
                // built with a null value.
                dataset.setValue(ChartDataFactory.FORMAT.parse((String)value));
            } catch (ParseException error) {
                m_JSLog.warn("Meter value parse exception: " + error);
            }
        }

        DatasetHolder holder = new DatasetHolder(dataset);
        holder.setTitle(DataUtil.buildChartText(engine, table, type.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, type.getLegend()));

        return holder;
    }

    /**
     * Shares the "JavaScript" logger name with DataUtil, so meter script and parse warnings go to
     * the same log as the title script warnings.
     */
    private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");

}
