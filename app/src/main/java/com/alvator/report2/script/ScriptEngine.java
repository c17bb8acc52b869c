/*
 * Routes report script work by language name to the JSEngine, where "javascript" is the only
 * language acted on: define and undefine do nothing and evaluation returns null for any other.
 * Compiled forms of report scripts are cached on the Script objects themselves.
 */
package com.alvator.report2.script;

import com.alvator.js.CompiledScript;
import com.alvator.report2.raw.model.Script;

public class ScriptEngine
{
    public ScriptEngine(final JSEngine jsEngine) {
        m_JSEngine = jsEngine;
    } /* constructor */

    /**
     * The language argument must not be null, since equals is called on it.
     */
    public void define(final String language, final String name, final Object value) {
        if (language.equals(JAVASCRIPT)) 
            m_JSEngine.declareBean(name, value);
    } /* define */

    public void undefine(final String language, final String name) {
        if (language.equals(JAVASCRIPT)) 
            m_JSEngine.undeclareBean(name);
    } /* undefine */

    /**
     * The text is trimmed and then one prefix is stripped, the longer "=javascript:" being tested
     * first because it also starts with "="; for example "=javascript:a+1" and "=a+1" both run
     * "a+1".
     */
    public Object evaluate(final String text) {
        final String trimmed = text.trim();
        if (trimmed.startsWith(JAVASCRIPT_PREFIX))
            return evaluate(JAVASCRIPT, "evaluate", trimmed.substring(JAVASCRIPT_PREFIX.length()));
        if (trimmed.startsWith("="))
            return evaluate(JAVASCRIPT, "evaluate", trimmed.substring(1));
        return evaluate(JAVASCRIPT, "evaluate", trimmed);
    } /* evaluate */

    public Object evaluate(final Script script) {
        final String language = script.getLanguage();
        // In debug mode the text is evaluated afresh under the script's own tag name each time,
        // bypassing the compiled cache.
        if (m_JSEngine.isDebug())
            return evaluate(language, script.getTagName(), script.getText());

        if (JAVASCRIPT.equals(language)) {
            CompiledScript compiledScript = script.getCompiledScript();
            // Compiled only on first use and then stored on the Script, so later evaluations reuse
            // it.
            if (compiledScript == null) { // script has not been compiled yet
                compiledScript = m_JSEngine.compile("report script", script.getText());
                script.setCompiledScript(compiledScript);
            }
            return m_JSEngine.evaluate(compiledScript);
        }
        else return evaluate(language, "report script", script.getText());
    } /* evaluate */

    public Object evaluate(final String language, final String tagName, final String text) {
        if (JAVASCRIPT.equals(language))
            return m_JSEngine.evaluate(tagName, text);
        else return null;
    } /* evaluate */

    public void pushScope() {
        m_JSEngine.pushScope();
    } /* pushScope */

    public void popScope() {
        m_JSEngine.popScope();
    } /* popScope */

    public void pushJSScope(final Object obj) {
        m_JSEngine.pushScope(obj);
    } /* pushJSScope */

    /**
     * Same call as popScope, so pushes from pushScope and pushJSScope share one stack and must be
     * popped in reverse push order.
     */
    public void popJSScope() {
        m_JSEngine.popScope();
    } /* popJSScope */

    public void dumpScope() {
        m_JSEngine.dumpScope();
    } /* dumpScope */

    private JSEngine m_JSEngine;

    public static final String JAVASCRIPT = "javascript";
    public static final String JAVASCRIPT_PREFIX = "=javascript:";

} /* ScriptEngine */
