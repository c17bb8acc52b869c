/*
 * Evaluates a JavaScriptDerivative's column scripts once per input record and writes the narrowed
 * results into the output row. startData must run first: it records the output schema, substitutes
 * push parameters into each script, compiles them, and binds a RecordScope over the input schema.
 * For each record, setData runs the optional pre-processor and then every column script in column
 * order, storing one result per column. getData copies those results into the output array, and
 * endData drops the compiled scripts and schema.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;
import com.alvator.data2.RecordScope;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;

class JavaScriptDerivativeContext implements DerivativeContext {

    /**
     * One ColumnContext per column, index-aligned with m_Derivative.m_Columns; the two lists are
     * walked together in startData and setData.
     */
    public JavaScriptDerivativeContext(final JavaScriptDerivative derivative) {
        m_Derivative = derivative;

        for (int i = 0, count = m_Derivative.m_Columns.size(); i < count; ++i) {
            m_ColumnContexts.add(new ColumnContext());
        }
    }

    @Override
    public void startData(final PushContext pushContext, final DataSchema input, final DataSchema output) {
        m_Schema = output;

        m_Names = new String[output.getColumnCount()];
        m_Types = new DataType[output.getColumnCount()];

        for (int i = 0; i < m_Names.length; ++i) {
            m_Names[i] = output.getColumnName(i);
            m_Types[i] = output.getColumnType(i);
        }

        JavaScriptEngine engine = JavaScriptEngine.getInstance();

        // A single scope is reused for every record; setData swaps its data array rather than
        // making a new scope.
        m_Scope = new RecordScope(input);
        m_Scope.setContext(pushContext);

        // Parameters are substituted before compiling, so a script is compiled with the values of
        // this push's context.
        if (StringUtil.notEmpty(m_Derivative.m_PreProcessing)) {
            final String substituted = pushContext.substitute(m_Derivative.m_PreProcessing);

            m_PreProcessor = engine.compile("Derivative",
                    substituted);
        }

        for (int i = 0, count = m_ColumnContexts.size(); i < count; ++i) {
            final JavaScriptDerivative.Column column = m_Derivative.m_Columns.get(i);
            final ColumnContext context = m_ColumnContexts.get(i);

            // Each column's output position is looked up by name, because the derivative's columns
            // sit after the parent's kept columns in the output schema.
            context.index = output.getColumnIndex(m_Derivative.getColumnName(i));
            context.originalScript = pushContext.substitute(column.script);
            context.compiledScript = engine.compile("Derivative",
                    context.originalScript);
        }
    }

    @Override
    public void getData(final int row, final Object[] data) {
        // Results are narrowed again, this time to the output schema's type at that position, and
        // written by index so the parent columns already in data are left alone.
        for (int i = 0, count = m_ColumnContexts.size(); i < count; ++i) {
            ColumnContext context = m_ColumnContexts.get(i);
            data[context.index] = m_Schema.narrow(m_Types[context.index], context.result);
        }
    }

    @Override
    public int getRowCount() {
        // Each input record yields exactly one output row.
        return 1;
    }

    /**
     * The pre-processor runs first so that any variables it sets in the scope are visible to every
     * column script evaluated after it.
     */
    @Override
    public void setData(final DataRecord data) {
        final Object[] array = data.getData();
        m_Scope.setData(array);

        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        engine.pushScope(m_Scope);

        try {
            if (null != m_PreProcessor) {
                try {
                    m_PreProcessor.eval(m_Scope);
                } catch (ScriptException e) {
                    m_JSLog.warn("Script post-process error executing "
                            + m_Derivative.m_PreProcessing + " : " + e);
                }
            }

            for (int i = 0, count = m_ColumnContexts.size(); i < count; ++i) {
                final JavaScriptDerivative.Column column = m_Derivative.m_Columns.get(i);
                final ColumnContext columnContext = m_ColumnContexts.get(i);

                try {
                    columnContext.result = columnContext.compiledScript.eval(m_Scope);

                    if (m_Log.isDebugEnabled()) {
                        m_Log.debug("column " + i + " \"" + columnContext.originalScript
                                + "\" returns " + columnContext.result);
                    }

                    // JavaScript undefined, such as a script whose last statement yields no value,
                    // is stored as null.
                    final Object undefined = Context.getUndefinedValue();

                    if (columnContext.result == undefined) {
                        columnContext.result = null;
                    }

                    try {
                        // If narrowing fails, the warning is logged and this column's result is
                        // set to null.
                        columnContext.result = m_Schema.narrow(column.type, columnContext.result);
                    } catch (final Exception ex) {
                        m_Log.warn("Can't parse " + columnContext.result + " as a " + column.type.getTypeName());
                        columnContext.result = null;
                    }
                } catch (ScriptException e) {
                    // A script failure is logged, and the column's value becomes null. The loop
                    // goes on to the next column, so one bad script does not stop the record.
                    m_JSLog.warn("Script error executing " + column.script + " : " + e);
                    columnContext.result = null;
                }
            }
        } finally {
            // In finally so the engine's scope stack is restored even if evaluation throws
            // something other than a ScriptException.
            engine.popScope();
        }
    }

    @Override
    public void endData() {
        // Releases per-push state. The column contexts stay, so a later startData can recompile
        // into them.
        m_Schema = null;
        m_Names = null;
        m_Types = null;

        for (ColumnContext context : m_ColumnContexts) {
            context.compiledScript = null;
        }

        m_PreProcessor = null;
    }

    private static class ColumnContext {
        @Override
        public String toString() { return originalScript + " returns " + result; }

        public String originalScript;
        public CompiledScript compiledScript;
        public Object result;
        public int index;
    }

    private final JavaScriptDerivative m_Derivative;
    private final List<ColumnContext> m_ColumnContexts = new ArrayList<ColumnContext>();
    private CompiledScript m_PreProcessor;

    private DataSchema m_Schema;
    private String[] m_Names;
    private DataType[] m_Types;

    private RecordScope m_Scope;

    final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JavaScriptDerivativeContext.class);
    final static ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
