package com.alvator.js;

import com.alvator.arch.TerminateException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * A script compiled once, to be run many times in given scopes.
 */
public class CompiledScript {

    public CompiledScript(Context context, Script script) {
        m_Context = context;
        m_Script = script;
    }

    /**
     * Runs the script in scope, on the engine context of this thread (the one it was compiled with
     * if the thread has none).
     *
     * @return the value of the last statement, unwrapped from any Java wrapper
     */
    public Object eval(Scriptable scope) throws ScriptException {
        Context context = Context.getCurrentContext();
        if (context == null) {
            context = m_Context;
        }
        try {
            Object result = m_Script.exec(context, scope);
            if (result instanceof Wrapper) {
                result = ((Wrapper) result).unwrap();
            }
            return result;
        } catch (JavaScriptException jsex) {
            throw new ScriptException("Evaluate error", jsex);
        } catch (WrappedException wex) {
            Throwable cex = wex.getWrappedException();
            if (cex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (cex instanceof TerminateException) {
                throw (TerminateException) cex;
            }
            throw new ScriptException("Evaluate error", cex);
        } catch (TerminateException tex) {
            throw tex;
        } catch (RuntimeException ex) {
            throw new ScriptException("Evaluate error", ex);
        }
    }

    private final Context m_Context;
    private final Script m_Script;
}
