/*
 * Accepts records by running a JavaScript expression against each one. setSchema substitutes
 * parameters into the script, compiles it once and builds a RecordScope over the schema. accept
 * then loads the record's data into that scope and evaluates the compiled script.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;
import com.alvator.data2.RecordScope;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;

import org.mozilla.javascript.Scriptable;

public class JavaScriptFilter
    implements Filter
{
    
    public JavaScriptFilter(String script) {
        assert script != null;

        m_Script = script;
    }
    
    /**
     * Takes effect only at the next setSchema, which chooses the parent scope; without a base
     * scope, the engine's own scope is used.
     */
    public void setBaseScope(Scriptable baseScope) {
        m_BaseScope = baseScope;
    }

    @Override
    public String getName() {
        // The filter is not bound to a single column, so its name is empty.
        return "";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getValue() {
        return m_Script;
    }

    @Override
    public void buildParameters(final ArgumentMap parameters) {
        parameters.extractParameters(m_Script);
    }

    @Override
    public void setSchema(PushContext context, DataSchema schema) {
        m_SubstitutedScript = context.substitute(m_Script);
        
        JavaScriptEngine jse = JavaScriptEngine.getInstance();
        m_CompiledScript = jse.compile("Filter", m_SubstitutedScript);
        m_Scope = new RecordScope(schema);
        m_Scope.setContext(context);
        if (m_BaseScope != null) {
            m_Scope.setParentScope(m_BaseScope);
        } else {
            m_Scope.setParentScope(jse.getScope());
        }
    }

    @Override
    public boolean accept(DataRecord record) {
        // The same scope is reused and overwritten for each record, so accept depends on setSchema
        // having run first.
        m_Scope.setData(record.getData());
        try {
            Object result = m_CompiledScript.eval(m_Scope);
            // Only a result equal to Boolean.TRUE accepts the record. Any other value, such as the
            // number 1 or a non-empty string, rejects it.
            return Boolean.TRUE.equals(result);
        } catch (ScriptException ex) {
            /**
             * On a script error the record is accepted.
             */
            m_JSLog.error(
                "Script error: " + m_SubstitutedScript, ex);
        }
        return true;
    }

    public static final String TYPE = "JavaScript";

    private static final ElxLoggerJ m_Log =
        ElxLoggerJ.getLogger(JavaScriptFilter.class);
    private static final ElxLoggerJ m_JSLog =
        ElxLoggerJ.getLogger("JavaScript");
    
    protected final String m_Script;
    protected String m_SubstitutedScript;
    protected CompiledScript m_CompiledScript;
    protected RecordScope m_Scope;
    protected Scriptable m_BaseScope;
}
