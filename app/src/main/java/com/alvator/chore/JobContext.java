package com.alvator.chore;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMapJ;
import com.alvator.js.VariableScope;
import com.alvator.v2.jobengine.job.JobLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * What the tasks of a running job share: the job's properties, kept in script scopes so that
 * scripts read and set them as variables, and the job's log.
 * <p>
 * A context made from a parent adds a scope of its own in front of the parent's: properties set in
 * it hide the parent's and end with it. Messages are always logged by the outermost context.
 */
public class JobContext
{
	/**
	 * The outermost context of a job run, holding the job's parameters. Messages other than debug
	 * are also collected in the log, when one is given.
	 */
	public JobContext(Map<String, String> parameters, JobLog log)
	{
		m_Parent = null;
		m_Log = log;
		if (parameters != null) {
			for (Map.Entry<String, String> e : parameters.entrySet())
				setProperty(e.getKey(), e.getValue());
		}
	}

	protected JobContext(JobContext parent)
	{
		m_Parent = parent;
		m_Log = null;
	}

	public void debug(String type, String message) { log("DEBUG", type, message); }
	public void info(String type, String message) { log("INFO", type, message); }
	public void warn(String type, String message) { log("WARN", type, message); }
	public void error(String type, String message) { log("ERROR", type, message); }

	protected void log(String level, String type, String message)
	{
		if (m_Parent != null) {
			m_Parent.log(level, type, message);
			return;
		}
		String line = type + ": " + message;
		if ("DEBUG".equals(level)) {
			JOB_LOGGER.debug(line);
			return;
		}
		if ("INFO".equals(level))
			JOB_LOGGER.info(line);
		else if ("WARN".equals(level))
			JOB_LOGGER.warn(line);
		else
			JOB_LOGGER.error(line);
		if (m_Log != null)
			m_Log.log(level + " " + line);
	}

	/**
	 * Replaces each ${name} in the text by the property's value (see ArgumentMapJ.substitute for
	 * defaults and ${=script}). Null stays null.
	 */
	public String substitute(String text)
	{
		return ArgumentMapJ.substitute(text, new ArgumentMapJ.ICallback() {
			public String getValue(String name, String type) {
				return getProperty(name);
			}
		});
	}

	/**
	 * The value of the property in this context's scope or, if not set there, in the parent's;
	 * null when no scope holds it.
	 */
	public String getProperty(String name)
	{
		Object value = ScriptableObject.getProperty(m_Scope, name);
		if (value != Scriptable.NOT_FOUND && value != null && !(value instanceof org.mozilla.javascript.Undefined))
			return Context.toString(value);
		return (m_Parent != null) ? m_Parent.getProperty(name) : null;
	}

	/**
	 * Sets the property in this context's own scope.
	 */
	public void setProperty(String name, String value)
	{
		ScriptableObject.putProperty(m_Scope, name, value);
	}

	/**
	 * The scopes of this context, outermost first, as a script engine pushes them.
	 */
	public List<ScriptableObject> getScope()
	{
		List<ScriptableObject> scopes = (m_Parent != null) ? m_Parent.getScope() : new ArrayList<ScriptableObject>();
		scopes.add(m_Scope);
		return scopes;
	}

	/**
	 * A fixed copy of the scopes, which stays as it is while a script runs.
	 */
	public static List<ScriptableObject> asJava(List<ScriptableObject> scope)
	{
		return Collections.unmodifiableList(new ArrayList<ScriptableObject>(scope));
	}

	private final JobContext m_Parent;
	private final JobLog m_Log;
	private final ScriptableObject m_Scope = new VariableScope();

	private static final ElxLoggerJ JOB_LOGGER = ElxLoggerJ.getLogger("Scheduler.Job");
}
