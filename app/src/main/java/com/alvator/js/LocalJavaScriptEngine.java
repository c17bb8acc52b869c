package com.alvator.js;

/**
 * An engine of the caller's own, not the thread's shared one: its scopes and beans are not seen
 * by other users of the thread's engine.
 */
public class LocalJavaScriptEngine extends JavaScriptEngine {
    public LocalJavaScriptEngine() {
        super();
    }
}
