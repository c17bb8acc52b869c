/*
 * Sends a mail task: each address field, the subject, the body text and each attachment name are
 * substituted in the job context, then handed to the platform's mail sender.
 */
package com.alvator.v2.jobengine.job;

import ambience.etl.chore.SendMailLogic;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chore.JobContext;
import com.alvator.chore.model.Attachment;
import com.alvator.chore.model.SendMail;
import com.alvator.chore.model.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the task's mail, its fields and attachment names substituted in the context, by the
 * platform's mail sender.
 */
public class SendMailRunnable
	implements TaskRunnable
{
	public void setTask(Task task)
	{
		// Only SendMail tasks fit here; any other Task type fails this cast.
		m_SendMail = (SendMail) task;
	}

	public Task getTask()
	{
		return m_SendMail;
	}

	public void run(JobContext jc)
		throws TaskException
	{
		jc.debug(TYPE, "begin");

		String to = jc.substitute(m_SendMail.getTo());
		String subject = jc.substitute(m_SendMail.getSubject());
		// Attachment names keep the task's order; a task with no attachments passes an empty list.
		List<String> attachments = new ArrayList<String>();
		for (Attachment attachment : m_SendMail.getAttachmentList())
			attachments.add(jc.substitute(attachment.getName()));
		try {
			SendMailLogic.runJ(jc.substitute(m_SendMail.getFrom()), to, jc.substitute(m_SendMail.getCc()),
				jc.substitute(m_SendMail.getBcc()), subject, jc.substitute(m_SendMail.getText()), attachments);
			jc.info(TYPE, "Sent \"" + subject + "\" to " + to);
		} catch (Exception ex) {
			String emsg = "Exception sending mail \"" + subject + "\": " + ex;
			jc.error(TYPE, emsg);
			m_Log.error(emsg, ex);
			// A send failure goes to both the job log and the class logger, then surfaces as
			// recoverable, so "end" is logged only after a successful send.
			throw new RecoverableException(ex);
		}

		jc.debug(TYPE, "end");
	}

	public static final String TYPE = "SendMail";
	private SendMail m_SendMail;
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SendMailRunnable.class);
}
