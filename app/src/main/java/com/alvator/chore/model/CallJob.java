/*
 * Holds a task that points to another job through one JobRef, and adds that reference to the
 * shared Task handling for loading, disposal and copying.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * CallJob.java
 *
 */


public class CallJob extends Task implements IBean
{
	public static boolean isHidden(String attrName)
	{
		return false;
	}

	protected JobRef m_JobRef;

	public CallJob()
	{
		// A new CallJob starts with an empty JobRef, so getJobRef is non-null until setJobRef or
		// dispose changes it.
		m_JobRef = new JobRef();
	}

	public String getTagName()
	{
		return "call-job";
	}

	public void loaded() 
	{
		super.loaded();
		if (m_JobRef != null)
			m_JobRef.loaded();
		
	}

	public void dispose() 
	{
		if (m_JobRef != null)
		{
			if (m_JobRef != null)
				m_JobRef.dispose();
			m_JobRef = null;
		}
	}

	public void copyAttrs(Element root)
	{
		super.copyAttrs(root);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (CallJob)super.shallowCopy();
	}

	public String getTypeName()
	{
		return "CallJob";
	}

	public JobRef getJobRef()
	{
		return m_JobRef;
	}

	public void setJobRef(JobRef jobRef)
	{
		m_JobRef = jobRef;
	}

	public CallJob deepCopy()
	{
		CallJob o = new CallJob();
		copyInto(o);
		return o;
	}

	protected void copyInto(CallJob o)
	{
		super.copyInto(o);
		// When the source has no JobRef, the copy keeps the empty one its constructor made, so the
		// copy's reference is still non-null.
		if (m_JobRef != null)
			o.m_JobRef = m_JobRef.deepCopy();
	}

}
