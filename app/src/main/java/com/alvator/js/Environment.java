package com.alvator.js;

import org.mozilla.javascript.ScriptableObject;

/**
 * Rhino's shell Environment under the engine's name: built on a scope it shows the Java system
 * properties as a script object ("environment"); built blank it is a plain scope for variables.
 */
@SuppressWarnings("serial")
public class Environment extends org.mozilla.javascript.tools.shell.Environment {

    public static void defineClass(ScriptableObject scope) {
        try {
            ScriptableObject.defineClass(scope, Environment.class);
        } catch (Exception e) {
            throw new Error(e.getMessage(), e);
        }
    }

    public Environment() {
        super();
    }

    public Environment(ScriptableObject scope) {
        super(scope);
    }
}
