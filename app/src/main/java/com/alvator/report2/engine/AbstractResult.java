package com.alvator.report2.engine;

import com.alvator.arch.Elixir;
import com.alvator.arch.IErrorHandler;
import com.alvator.arch.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

abstract public class AbstractResult implements Result {

    /**
     * The error handler may be null; progress reporting is then skipped.
     */
    public AbstractResult() {
        m_ErrorHandler = Elixir.get(IErrorHandler.class);
    }

    /**
     * Returns the MIME type of this result
     */
    abstract public MimeType getMimeType();

    /**
     * Sets the result object
     */
    abstract public void setResult(Object result);

    /**
     * Gets the OutputStream of this result
     */
    abstract public OutputStream getOutputStream()
        throws IOException;

    /**
     * Reports progress
     */
    public void progress(int progress, String message) {
        // Only the message goes to the handler; the progress value is not used.
        if (m_ErrorHandler != null) {
            m_ErrorHandler.setProgress(message);
        }
    }

    /**
     * Notification of presence of a feature
     */
    public void setFeature(String name, String value) {
        // A null value is ignored instead of clearing the feature, so an earlier value stays.
        if (value != null) {
            m_Features.put(name, value);
        }
    }

    /**
     * Returns the value of a feature
     */
    public String getFeature(String name) {
        // Returns null for a feature never set.
        return m_Features.get(name);
    }

    protected IErrorHandler m_ErrorHandler = null;
    protected Map<String, String> m_Features = new HashMap<>();

}
