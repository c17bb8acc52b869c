/*
 * Describes derived columns whose values come from JavaScript expressions, plus an optional script
 * run before them for each record. Columns are kept in the order added, which fixes their position
 * in the output schema and their evaluation order. Per-push work (compiling and evaluating) is
 * handed to the JavaScriptDerivativeContext that init creates.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class JavaScriptDerivative implements Derivative {

    @Override
    public DerivativeContext init(final PushContext context) {
        // A new context is made for each push; it sizes its per-column state from the columns
        // present now, so columns added afterwards are not evaluated in that push.
        return new JavaScriptDerivativeContext(this);
    }

    public void addColumn(final String name, final DataType type, final String expression) {
        Column column = new Column(name, type, expression);
        m_Columns.add(column);
    }

    public void setPreProcessing(final String preProcessing) {
        m_PreProcessing = preProcessing;
    }

    public String getPreProcessing() {
        return m_PreProcessing;
    }


    /**
     * Recognize parameters in the column scripts
     */
    @Override
    public void getParameters(final ArgumentMap parameters) {
        // Only the column scripts are scanned; the pre-processing script is not passed to
        // extractParameters.
        for (Iterator<Column> iter = m_Columns.iterator(); iter.hasNext();) {
            Column column = iter.next();
            parameters.extractParameters(column.script);
        }
    }

    @Override
    public int getColumnCount() {
        return m_Columns.size();
    }

    @Override
    public String getColumnName(final int i) {
        return m_Columns.get(i).name;
    }

    @Override
    public DataType getColumnType(final int i) {
        return m_Columns.get(i).type;
    }

    public Column getColumn(final int i) {
        return m_Columns.get(i);
    }

    public static class Column {
        public Column(final String name, final DataType type, final String expression) {
            this.name = name;
            this.type = type;
            this.script = expression;
        }

        public final String name;
        public final DataType type;
        public final String script;
    }

    /**
     * Package-private so the context reads it directly; null or empty means no pre-processing
     * step.
     */
    String m_PreProcessing;
    final List<Column> m_Columns = new ArrayList<Column>();
}
