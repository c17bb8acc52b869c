package com.alvator.js;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * A scope of named values for scripts, filled from Java. Values other than strings, numbers,
 * booleans and script objects are wrapped as Java objects for scripts when a script context is
 * active on the thread and the scope already lies under a top-level scope.
 */
@SuppressWarnings("serial")
public class BasicScope extends ScriptableObject {

    public BasicScope() {
    }

    public BasicScope(Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String getClassName() {
        return "BasicScope";
    }

    public void put(String name, Object value) {
        // wrapping needs the top-level scope (its class cache): a scope not yet placed under one
        // keeps the Java object, which scripts wrap when they use it
        if (value != null && Context.getCurrentContext() != null && getParentScope() != null) {
            value = Context.javaToJS(value, this);
        }
        put(name, this, value);
    }

    /**
     * As put(name, value), but a value whose type is marked WrapWithDoPrivileged is handed over
     * through a PrivilegedJavaProxy of that type.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void put(String name, Object value, Class<?> type) {
        if (value != null && PrivilegedJavaProxy.shouldWrapWithDoPrivileged(type)) {
            value = PrivilegedJavaProxy.getProxy((Class) type, value);
        }
        put(name, value);
    }
}
