/*
 * Parses a call-job element into a CallJob. A nested job-ref element goes to a JobRefSAX delegate
 * and everything else goes to TaskSAX.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * CallJobSAX.java
 *
 */


public class CallJobSAX extends TaskSAX
{
	private String m_Tag;
	protected CallJob m_CallJob;

	public CallJobSAX()
	{
		this("call-job");
	}

	public CallJobSAX(String tag)
	{
		m_Tag = tag;
		setCallJob(new CallJob());
	}

	public String getTag()
	{
		return m_Tag;
	}

	protected void setCallJob(CallJob callJob)
	{
		m_CallJob = callJob;
		// Registering the same object with TaskSAX lets the inherited handlers fill in its Task
		// fields.
		setTask(m_CallJob);
	}

	public Object getObject()
	{
		return m_CallJob;
	}

	protected void doStart(String name, Attributes attrs)
	{
		if (!m_AttributesInitialized && name.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else if (name.equals("job-ref"))
		{
			m_Delegate = new JobRefSAX("job-ref");
		}
		else super.doStart(name,attrs);
	}

	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}

	protected void doEnd(String name)
	{
		if (name.equals("job-ref"))
		{
			// Takes the JobRef built by the delegate that the matching job-ref start tag created,
			// replacing the constructor's empty one.
			m_CallJob.setJobRef((JobRef)m_Delegate.getObject());
		}
		else super.doEnd(name);
	}

}
