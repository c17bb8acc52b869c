/*
 * Four-level logging for scripts: warn and error can also take a Throwable, and debug and info can
 * be tested before a message is built.
 */
package com.alvator.js;

/**
 * The logger scripts see as "Log".
 */
public interface ILogger {
    void debug(Object message);

    void info(Object message);

    void warn(Object message);

    void warn(Object message, Throwable throwable);

    void error(Object message);

    void error(Object message, Throwable throwable);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
