/*
 * A checked exception for script failures that keeps its cause in its own field and returns it
 * from getCause. For an EcmaError cause, toString adds the error name, message, line, column and
 * source text after the message. Any other non-null cause is appended as its own string.
 */
package com.alvator.js;

import org.mozilla.javascript.EcmaError;

/**
 * <p>An exception to indicate errors occurring when evaluating a script.
 * </p>
 */
public class ScriptException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        this(message, null);
    }

    public ScriptException(String message, Throwable throwable) {
        // The cause is not passed to the superclass, so getCause is overridden to expose it.
        super(message);
        m_Throwable = throwable;
    }

    @Override
    public String toString() {
        StringBuffer output = new StringBuffer();
        output.append(getMessage());
        output.append('\n');

        if (m_Throwable instanceof EcmaError) {
            EcmaError error = (EcmaError) m_Throwable;
            output.append(error.getName() + " : " + error.getMessage());
            output.append("\n");
            output.append("line: " + error.lineNumber() + " col: " + error.columnNumber()
                    + " text: " + error.lineSource());
        } else if (m_Throwable != null) {
            // With a null cause the output is the message followed by a newline.
            output.append(m_Throwable);
        }
        return output.toString();
    }

    @Override
    public Throwable getCause() {
        return m_Throwable;
    }

    private Throwable m_Throwable;
}
