/*
 * Implements Rhino's ErrorReporter: warning() formats its arguments through describe() and writes
 * them to the shared "JavaScript" logger, while error() throws the same kind of EvaluatorException
 * that runtimeError() returns.
 */
package com.alvator.js;

import com.alvator.arch.ElxLoggerJ;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Script compile and run problems: warnings are logged, errors become EvaluatorExceptions.
 */
public class ErrorHandler implements ErrorReporter {

    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        m_Log.warn(describe(message, sourceName, line, lineSource, lineOffset));
    }

    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // Throws instead of returning, so the error propagates out of the Rhino call that reported
        // it.
        throw runtimeError(message, sourceName, line, lineSource, lineOffset);
    }

    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource,
            int lineOffset) {
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
    }

    /**
     * Example: "x.js", 3, "missing ;", "var a" gives "x.js:3: missing ; (var a)"; with a null
     * source name the line number is left out too.
     */
    private static String describe(String message, String sourceName, int line, String lineSource, int lineOffset) {
        StringBuilder sb = new StringBuilder();
        if (sourceName != null) {
            sb.append(sourceName).append(':').append(line).append(": ");
        }
        sb.append(message);
        if (lineSource != null) {
            sb.append(" (").append(lineSource).append(')');
        }
        return sb.toString();
    }

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger("JavaScript");
}
