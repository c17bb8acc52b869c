/*
 * Accumulates messages in memory, one per line using the platform line separator, and returns them
 * as a single string.
 */
package com.alvator.v2.jobengine.job;

public class JobLog
{
	public void log(String msg)
	{
		m_Log.append(msg);
		m_Log.append(NL);
	}

	public String getLog()
	{
		return m_Log.toString();
	}

	private StringBuffer m_Log = new StringBuffer();
	private static final String NL = System.getProperty("line.separator");
}
