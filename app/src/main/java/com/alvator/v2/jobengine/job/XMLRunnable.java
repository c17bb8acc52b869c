package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.Task;
import com.alvator.chore.model.XML;
import com.alvator.jdom.output.XMLOutputter;

/**
 * Class for executing XML tasks.
 * 
 */

public class XMLRunnable implements TaskRunnable {

	public static final String TYPE = "XML";

	@Override
	public void setTask(Task task) { m_XML = (XML) task; }

	@Override
	public Task getTask() { return m_XML; }

	/**
	 * Log the task's document after substitution, as an echo logs its text; a task without a
	 * document logs nothing.
	 */

	@Override
	public void run(JobContext context) {
		context.debug(TYPE, "begin");
		if (m_XML.getDocument() != null)
			context.info(TYPE, context.substitute(new XMLOutputter().outputString(m_XML.getDocument())));
		context.debug(TYPE, "end");
	}

	private XML m_XML;
}
