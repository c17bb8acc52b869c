package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * Reads a job element, the root of a job file, into a Job; its tasks are read by
 * CompositeTaskSAX.
 */
public class JobSAX extends CompositeTaskSAX
{
	public JobSAX()
	{
		this("job");
	}
	public JobSAX(String tag)
	{
		m_Tag = tag;
		setJob(new Job());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setJob(Job job)
	{
		m_Job = job;
		setCompositeTask(job);
	}
	public Object getObject()
	{
		return m_Job;
	}
	protected void doStart(String tag, Attributes attrs)
	{
		if ((!m_AttributesInitialized) && (tag.equals(m_Tag)))
			initAttributes(attrs);
		else
			super.doStart(tag, attrs);
	}
	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag)
	{
		super.doEnd(tag);
	}
	private String m_Tag;
	protected Job m_Job;
}
