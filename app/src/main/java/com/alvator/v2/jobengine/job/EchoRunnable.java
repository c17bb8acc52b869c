package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.Echo;
import com.alvator.chore.model.Task;

/**
 * Class for executing call to Echo commands.
 * 
 */

public class EchoRunnable implements TaskRunnable {

	public static final String TYPE = "Echo";

	@Override
	public void setTask(Task task) { m_Echo = (Echo) task; }

	@Override
	public Task getTask() { return m_Echo; }

	/**
	 * Log the task's text after substitution.
	 */

	@Override
	public void run(JobContext context) {
		context.debug(TYPE, "begin");
		// The text is trimmed before substitution, so surrounding spaces coming from substituted
		// values are kept.
		context.info(TYPE, context.substitute(m_Echo.getText().trim()));
		context.debug(TYPE, "end");
	}

	private Echo m_Echo;
}
