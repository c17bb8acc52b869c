/*
 * Task failure that JobRunnable never retries; its OnFailure handler still runs before the
 * exception propagates.
 */
package com.alvator.v2.jobengine.job;

public class NonRecoverableException
	extends TaskException
{
	public NonRecoverableException(Exception e)
	{
		super(e);
	}

	public NonRecoverableException(String msg)
	{
		super(msg);
	}

	private static final long serialVersionUID = -5381059614550831316L;
}
