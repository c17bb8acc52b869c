/*
 * Executes an inline javascript task. It substitutes variables into the script text, pushes each
 * scope object of the context onto the shared engine, exposes a ScriptLogger, runs the script, and
 * then pops the same number of scopes. Any other language raises NonRecoverableException.
 */
package com.alvator.v2.jobengine.job;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chore.JobContext;
import com.alvator.chore.model.Script;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;

import java.util.List;

import org.mozilla.javascript.ScriptableObject;

public class ScriptRunnable
	extends CompositeRunnable
{
	public void run(JobContext jc)
		throws TaskException
	{
		jc.debug(TYPE, "Start");

		Script m_Task = (Script) this.m_Task;
		String lang = m_Task.getLanguage();
		if ("javascript".equals(lang)) {
			String src = jc.substitute(m_Task.getText());
			JavaScriptEngine engine = JavaScriptEngine.getInstance();
			List jjlist = JobContext.asJava(jc.getScope());
			for (ScriptableObject s : (List<ScriptableObject>) jjlist) {
				engine.pushScope(s);
			}
			engine.declareBean(ScriptLogger.CATEGORY, new ScriptLogger(jc));
			try {
				engine.execute(m_Task.getName(), src);
			} catch (ScriptException ex) {
				jc.error(TYPE, ex.getMessage());
				m_Log.error("Error in script: "+ex, ex);
				// Script errors are recoverable, so an enclosing job with retries left runs again.
				throw new RecoverableException(ex);
			} finally {
				for (int i = 0, n = jjlist.size(); i < n; i++) {
					engine.popScope();
				}
			}
		} else {
			String errmsg = "Unknown script language: "+lang;
			jc.warn(TYPE, errmsg);
			throw new NonRecoverableException(errmsg);
		}

		jc.debug(TYPE, "End");
	}

	private static final ElxLoggerJ m_Log =
		ElxLoggerJ.getLogger(ScriptRunnable.class);
	public static final String TYPE = "Script";
}
