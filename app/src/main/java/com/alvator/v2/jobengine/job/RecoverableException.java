/*
 * Task failure that JobRunnable retries while retries configured on the OnFailure handler remain.
 */
package com.alvator.v2.jobengine.job;

public class RecoverableException
	extends TaskException
{
	public RecoverableException(Exception e)
	{
		super(e);
	}

	public RecoverableException(String msg)
	{
		super(msg);
	}

	private static final long serialVersionUID = 387184539349328974L;
}
