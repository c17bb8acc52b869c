package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * Reads a job-ref element into a JobRef; the name and the param children are read by IdentifierSAX.
 */
public class JobRefSAX extends IdentifierSAX
{
	public JobRefSAX()
	{
		this("job-ref");
	}
	public JobRefSAX(String tag)
	{
		m_Tag = tag;
		setJobRef(new JobRef());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setJobRef(JobRef identifier)
	{
		m_JobRef = identifier;
		setIdentifier(identifier);
	}
	public Object getObject()
	{
		return m_JobRef;
	}
	protected void doStart(String name, Attributes attributes)
	{
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(attributes);
		else
			super.doStart(name, attributes);
	}
	protected JobRef m_JobRef;
	private String m_Tag;
}
