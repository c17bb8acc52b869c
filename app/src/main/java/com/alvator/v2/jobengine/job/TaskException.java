/*
 * Base checked exception for task failures. The wrapping constructor copies the cause's message,
 * so getMessage shows the underlying text.
 */
package com.alvator.v2.jobengine.job;

public class TaskException
	extends Exception
{
	public TaskException(Exception e)
	{
		super(e.getMessage(), e);
	}

	public TaskException(String msg)
	{
		super(msg);
	}

	private static final long serialVersionUID = -4928369344377581453L;
}
