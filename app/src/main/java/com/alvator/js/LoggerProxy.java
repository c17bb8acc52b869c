/*
 * Adapts an ElxLoggerJ to the ILogger interface, forwarding every call unchanged to the wrapped
 * logger. JavaScriptEngine wraps one of these, bound to the "JavaScript.Execution" logger, in a
 * privileged proxy and exposes it to scripts as Log.
 */
package com.alvator.js;

import com.alvator.arch.ElxLoggerJ;

public class LoggerProxy implements ILogger {
    public LoggerProxy(ElxLoggerJ logger) {
        m_Logger = logger;
    }
    public void debug(Object message) {
        m_Logger.debug(message);
    }
    public void error(Object message, Throwable throwable) {
        m_Logger.error(message, throwable);
    }
    public void error(Object message) {
        m_Logger.error(message);
    }
    public void info(Object message) {
        m_Logger.info(message);
    }
    public boolean isDebugEnabled() {
        return m_Logger.isDebugEnabled();
    }
    public boolean isInfoEnabled() {
        return m_Logger.isInfoEnabled();
    }
    public void warn(Object message, Throwable throwable) {
        m_Logger.warn(message, throwable);
    }
    public void warn(Object message) {
        m_Logger.warn(message);
    }
    // Fields
    private ElxLoggerJ m_Logger;
}
