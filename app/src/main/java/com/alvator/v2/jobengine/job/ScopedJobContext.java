package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;

/**
 * A context for the tasks of a loop: properties the loop sets for each pass (and variables its
 * scripts declare) stay in its own scope, in front of the enclosing context's.
 */
public class ScopedJobContext extends JobContext
{
	public ScopedJobContext(JobContext parent)
	{
		super(parent);
	}
}
