/*
 * Logger exposed to scripts. Each level writes the message both to the shared "Scheduler.Job"
 * logger and to the job context under the category "Log".
 */
package com.alvator.v2.jobengine.job;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chore.JobContext;

public class ScriptLogger
{
	public ScriptLogger(JobContext jc) { m_Context = jc; }
	public void debug(String msg) {
		JOB_LOGGER.debug(msg);
		m_Context.debug(CATEGORY, msg);
	}
	public void info(String msg) {
		JOB_LOGGER.info(msg);
		m_Context.info(CATEGORY, msg);
	}
	public void warn(String msg) {
		JOB_LOGGER.warn(msg);
		m_Context.warn(CATEGORY, msg);
	}
	public void error(String msg) {
		JOB_LOGGER.error(msg);
		m_Context.error(CATEGORY, msg);
	}

	private JobContext m_Context;
	
	public static final ElxLoggerJ JOB_LOGGER =
		ElxLoggerJ.getLogger("Scheduler.Job");
	/**
	 * Also the name under which ScriptRunnable exposes this logger to scripts.
	 */
	public static final String CATEGORY = "Log";
}
