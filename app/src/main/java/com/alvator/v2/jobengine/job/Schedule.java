/*
 * Holds a named schedule for a job: the job name, a string parameter map that also stores creator
 * and owner under fixed keys, and an optional security Subject.
 */
package com.alvator.v2.jobengine.job;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

public class Schedule
{
	public Schedule(String name, String jobName, String creator, String owner)
	{
		m_Name = name;
		m_JobName = jobName;
		// Creator and owner live in the parameter map, so a later setParameters with those keys
		// changes what getCreator and getOwner return.
		m_Parameters.put(CREATOR, creator);
		m_Parameters.put(OWNER, owner);
	}
	
	public Schedule(String name, String jobName, Map<String, String> params)
	{
		m_Name = name;
		m_JobName = jobName;
		m_Parameters.putAll(params);
	}

	/**
	 * Merges into the existing parameters; keys absent from params are kept, not cleared.
	 */
	public void setParameters(Map<String, String> params)
	{
		m_Parameters.putAll(params);
	}

	public Map<String, String> getParameters()
	{
		// Returns the live map, so changes made by the caller alter this schedule.
		return m_Parameters;
	}

	public String getName() { return m_Name; }
	public String getJobName() { return m_JobName; }
	public String getCreator() { return m_Parameters.get(CREATOR); }
	public String getOwner() { return m_Parameters.get(OWNER); }
	public String getParameter(String name) { return m_Parameters.get(name); }

	public void setSubject(Subject subj) { m_Subject = subj; }
	public Subject getSubject() { return m_Subject; }

	private String m_Name;
	private String m_JobName;
	private Map<String, String> m_Parameters = new HashMap<String, String>();
	private static final String CREATOR = "creator";
	private static final String OWNER = "owner";
	private Subject m_Subject;
}
