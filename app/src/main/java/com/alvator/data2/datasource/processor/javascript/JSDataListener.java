/*
 * Runs user-written JavaScript at each stage of a push-style data stream, sitting between an
 * upstream pusher and a downstream DataListener. The constructor compiles up to five stage scripts
 * from the processor's node, and a stage whose script is empty gets null. startData builds a
 * two-level scope, a JSScope holding next, src, schema and the record columns, placed under a
 * scriptable view of the processor. Every later callback evaluates its script against that scope,
 * so startData must run first. Scripts forward data through next, a NextWrapper that unwraps
 * script values and calls the downstream listener inside AccessController.doPrivileged.
 */
package com.alvator.data2.datasource.processor.javascript;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

public class JSDataListener implements DataListener
{
    public JSDataListener(JavaScriptProcessor processor, PushContext context, DataListener target)
    {
        m_Processor = processor;
        m_Engine = JavaScriptEngine.getInstance();
        m_Node = (JavaScriptNode) m_Processor.getProcessorNode();
        m_Context = context;
        m_Next = target;

        // Each stage has its own compiled script, and a null script means the matching callback
        // below either falls back to default forwarding or does nothing.
        m_StartData = compileScript("startData", m_Node.getStartData());
        m_StartGroup = compileScript("startGroup", m_Node.getStartGroup());
        m_ProcessRecord = compileScript("processRecord", m_Node.getProcessRecord());
        m_EndGroup = compileScript("endGroup", m_Node.getEndGroup());
        m_EndData = compileScript("endData", m_Node.getEndData());
    }

    public void startData(IDataSource source)
    {
        // A new JSScope is built on each startData, and its parent is the engine's shared scope,
        // so names found neither here nor in the processor view resolve to engine-wide globals.
        m_JSScope = new JSScope(m_Processor);
        m_JSScope.setParentScope(m_Engine.getScope());
        m_JSScope.put("next", new NextWrapper(m_Next));
        m_JSScope.put("src", source);
        m_JSScope.put("schema", m_Node.getSchema());

        // Name lookup walks the parent chain: the processor view first, then the JSScope (columns,
        // next, src, schema), then the engine scope.
        m_Scope = m_Engine.toScriptable(m_Processor);
        m_Scope.setParentScope(m_JSScope);

        // When a startData script exists it replaces the default forwarding, so the script must
        // call next.startData itself or downstream never sees the start.
        if (m_StartData != null) {
            try {
                m_StartData.eval(m_Scope);
            }
            catch (ScriptException e) {
                throw new RuntimeException("startData error: " + e, e);
            }
        }
        else {
            // Without a script, downstream is handed the processor itself as the source, not the
            // upstream source passed in.
            m_Next.startData(m_Processor);
        }
    }

    public void startGroup(DataGroup group)
    {
        // There is no default forwarding here: with no startGroup script the group goes no further
        // downstream.
        if (m_StartGroup != null) {
            try {
                m_JSScope.put("group", group);
                try {
                    m_StartGroup.eval(m_Scope);
                }
                finally {
                    // The finally removes group even when the script throws, so later scripts
                    // never see a stale group.
                    m_JSScope.delete("group");
                }
            }
            catch (ScriptException e) {
                throw new RuntimeException("startGroup error: " + e, e);
            }
        }
    }

    public boolean processRecord(DataRecord record)
    {
        // The result defaults to true and only a Boolean return value changes it, so a script
        // returning undefined or a number leaves it true; with no script, the record is not passed
        // downstream at all.
        boolean result = true;
        if (m_ProcessRecord != null) {
            try {
                m_JSScope.put("record", record);
                // Pointing the JSScope at this record's data array lets a script read or assign a
                // column by its bare name and work directly on that array.
                m_JSScope.setData(record.getData());
                try {
                    Object value = m_ProcessRecord.eval(m_Scope);
                    if (value instanceof Boolean) {
                        result = (Boolean) value;
                    }
                }
                finally {
                    // Clearing both in finally makes column names fall back to ordinary scope
                    // lookup between records, even after a script error.
                    m_JSScope.delete("record");
                    m_JSScope.setData(null);
                }
            }
            catch (ScriptException e) {
                throw new RuntimeException("processRecord error: " + e, e);
            }
        }
        return result;
    }

    public void endGroup(DataGroup group)
    {
        // As with startGroup, a missing endGroup script means the group end is not forwarded.
        if (m_EndGroup != null) {
            try {
                m_JSScope.put("group", group);
                try {
                    m_EndGroup.eval(m_Scope);
                }
                finally {
                    m_JSScope.delete("group");
                }
            }
            catch (ScriptException e) {
                throw new RuntimeException("endGroup error: " + e, e);
            }
        }
    }

    public void endData(IDataSource source)
    {
        if (m_EndData != null) {
            try {
                m_EndData.eval(m_Scope);
            }
            catch (ScriptException e) {
                throw new RuntimeException("endData error: " + e, e);
            }
        }
        else {
            // Mirrors startData: without a script, downstream gets the processor as the source.
            m_Next.endData(m_Processor);
        }

        // Dropping the scope ends the pass, and only startData rebuilds it.
        m_Scope = null;
    }

    /**
     * Returns null for an empty script; otherwise context substitution is applied to the source
     * text before compiling.
     */
    private CompiledScript compileScript(String name, String script)
    {
        if (StringUtil.isEmpty(script)) {
            return null;
        }
        return m_Engine.compile(name, m_Context.substitute(script));
    }

    private final JavaScriptProcessor m_Processor;
    private final JavaScriptEngine m_Engine;
    private final JavaScriptNode m_Node;
    private final PushContext m_Context;
    private final DataListener m_Next;

    private final CompiledScript m_StartData;
    private final CompiledScript m_StartGroup;
    private final CompiledScript m_ProcessRecord;
    private final CompiledScript m_EndGroup;
    private final CompiledScript m_EndData;

    /**
     * Both are set in startData and shared by all the other callbacks of the same pass.
     */
    private JSScope m_JSScope;
    private Scriptable m_Scope;

    private static final ElxLoggerJ m_Log =
            ElxLoggerJ.getLogger(JSDataListener.class);

    /**
     * The object scripts see as next: each method takes an untyped script value, unwraps it,
     * checks its Java type and passes it to the wrapped listener, and a value of the wrong type
     * only logs a warning.
     */
    public static class NextWrapper
    {
        public NextWrapper(DataListener dataListener) {
            m_DataListener = dataListener;
        }

        public void startData(Object value)
        {
            Object source = unwrap(value);
            if (source instanceof IDataSource) {
                try {
                    // Inside doPrivileged, permission checks made by the downstream listener stop
                    // at this frame and do not include the script frames that called it.
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() {
                            m_DataListener.startData((IDataSource)source);
                            return null;
                        }
                    });
                }
                catch (PrivilegedActionException e) {
                    // run declares no checked exceptions, so a RuntimeException cause is rethrown
                    // unwrapped to the calling script and anything else is only logged.
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException)cause;
                    }
                    m_Log.error("Error in startData: " + e);
                }
            }
            else {
                m_Log.warn("startData called with a " + source);
            }
        }

        public void startGroup(Object value)
        {
            Object group = unwrap(value);
            if (group instanceof DataGroup) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() {
                            m_DataListener.startGroup((DataGroup)group);
                            return null;
                        }
                    });
                }
                catch (PrivilegedActionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException)cause;
                    }
                    m_Log.error("Error in startGroup: " + e);
                }
            }
            else {
                m_Log.warn("startGroup called with a " + group);
            }
        }

        public void processRecord(Object value)
        {
            Object record = unwrap(value);
            if (record instanceof DataRecord) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() {
                            // The listener's boolean result is discarded, so a script cannot see
                            // whether downstream accepted the record.
                            m_DataListener.processRecord((DataRecord)record);
                            return null;
                        }
                    });
                }
                catch (PrivilegedActionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException)cause;
                    }
                    m_Log.error("Error in processRecord: " + e);
                }
            }
            else {
                m_Log.warn("processRecord called with a " + record);
            }
        }

        public void endGroup(Object value)
        {
            Object group = unwrap(value);
            if (group instanceof DataGroup) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() {
                            m_DataListener.endGroup((DataGroup)group);
                            return null;
                        }
                    });
                }
                catch (PrivilegedActionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException)cause;
                    }
                    m_Log.error("Error in endGroup: " + e);
                }
            }
            else {
                m_Log.warn("endGroup called with a " + group);
            }
        }

        public void endData(Object value)
        {
            Object source = unwrap(value);
            if (source instanceof IDataSource) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() {
                            m_DataListener.endData((IDataSource) source);
                            return null;
                        }
                    });
                }
                catch (PrivilegedActionException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException)cause;
                    }
                    m_Log.error("Error in endData: " + e);
                }
            }
            else {
                m_Log.warn("endData called with a " + source);
            }
        }

        /**
         * A plain script object is replaced by its prototype first, and then any Rhino Wrapper is
         * unwrapped. For example, a wrapped DataRecord yields the DataRecord itself, while other
         * values pass through unchanged.
         */
        private Object unwrap(final Object value)
        {
            Object result = value;
            if (result instanceof NativeObject) {
                result = ((NativeObject) result).getPrototype();
            }
            if (result instanceof Wrapper) {
                result = ((Wrapper)result).unwrap();
            }
            return result;
        }

        private DataListener m_DataListener;
    }
}
