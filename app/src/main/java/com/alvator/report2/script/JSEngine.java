/*
 * Wraps the shared JavaScriptEngine instance, passing bean declarations, compilation and
 * scope-stack calls straight through and turning script errors into a logged null result. Scopes
 * are pushed and popped on the underlying engine, and evaluation runs against whatever scope is
 * current at that moment, so callers must balance each push with a pop.
 */
package com.alvator.report2.script;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.js.CompiledScript;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;

import org.mozilla.javascript.Scriptable;

public class JSEngine
{
	private JavaScriptEngine m_JavaScriptEngine;
	private boolean m_Debug;
	
	public JSEngine() {
		m_JavaScriptEngine = JavaScriptEngine.getInstance();
	} /* constructor */

	public boolean isDebug() {
		return m_Debug;
	} /* isDebug */
	
	public JavaScriptEngine getEngine() {
		return m_JavaScriptEngine;
	} /* getEngine */
	
	public void declareBean(String name, Object bean) {
		m_JavaScriptEngine.declareBean(name, bean);
	} /* declareBean */
	
	public void declareBean(String name, Object bean, Class<?> type) {
		m_JavaScriptEngine.declareBean(name, bean, type);
	} /* declareBean */
	
	public void undeclareBean(String name) {
		m_JavaScriptEngine.undeclareBean(name);
	} /* undeclareBean */
	
	public CompiledScript compile(String tag, String text) {
		return m_JavaScriptEngine.compile(tag, text);
	} /* compile */
	
	/**
	 * A failing script and a script whose value is null both yield null here; the error shows only
	 * in the "JavaScript" log, plus a stack trace in debug mode.
	 */
	public Object evaluate(CompiledScript script) {
		try {
			return script.eval(m_JavaScriptEngine.getScope());
		}
		catch (ScriptException e) {
			m_JSLog.error("JavaScript eval: " + e);
			if (m_Debug) e.printStackTrace();
			return null;
		}
	} /* evaluate */
	
	public Object evaluate(String tag, String text) {
		try {
			return m_JavaScriptEngine.evaluate(tag, text);
		}
		catch (ScriptException e) {
			m_JSLog.error("JavaScript eval: " + e);
			if (m_Debug) e.printStackTrace();
			return null;
		}
	} /* evaluate */
	
	/**
	 * A Scriptable is pushed as it is; any other object is first converted with the engine's
	 * toScriptable.
	 */
	public void pushScope(Object obj) {
		if (obj instanceof Scriptable) 
			m_JavaScriptEngine.pushScope((Scriptable) obj);
		else m_JavaScriptEngine.pushScope(m_JavaScriptEngine.toScriptable(obj));
	} /* pushScope */
	
	public void pushScope() {
		m_JavaScriptEngine.pushScope();
	} /* pushScope */
	
	public void popScope() {
		m_JavaScriptEngine.popScope();
	} /* popScope */
	
	public Scriptable getScope() {
		return m_JavaScriptEngine.getScope();
	} /* getScope */
	
	/**
	 * Logs the current scope and then each parent in turn, so the walk ends by logging the null
	 * parent that closes the chain.
	 */
	public void dumpScope() {
		Object obj = this.getScope();
		m_Log.debug("dumpScope " + obj);
		while (obj != null) {
			obj = ((Scriptable) obj).getParentScope();
			m_Log.debug("dumpScope parent=" + obj);
		}
	} /* dumpScope */

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JSEngine.class);
	/**
	 * Kept apart from the class logger so script errors are reported under the "JavaScript" logger
	 * name.
	 */
	private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript"); 

} /* JSEngine */
