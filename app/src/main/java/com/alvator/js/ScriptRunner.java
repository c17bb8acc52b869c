package com.alvator.js;

import java.util.List;
import java.util.concurrent.Callable;

import org.mozilla.javascript.Scriptable;

/**
 * Evaluates a script with the engine of the thread it runs on, in the given scopes pushed on that
 * engine (first given, outermost) and popped again afterwards.
 */
public class ScriptRunner implements Callable<Object> {

    public ScriptRunner(List<Scriptable> scopes, String source, String fileName) {
        m_Scopes = scopes;
        m_Source = source;
        m_FileName = fileName;
    }

    public Object call() throws ScriptException {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        int pushed = 0;
        try {
            for (Scriptable scope : m_Scopes) {
                engine.pushScope(scope);
                pushed++;
            }
            return engine.evaluate(m_FileName, m_Source);
        } finally {
            for (; pushed > 0; pushed--) {
                engine.popScope();
            }
        }
    }

    private final List<Scriptable> m_Scopes;
    private final String m_Source;
    private final String m_FileName;
}
