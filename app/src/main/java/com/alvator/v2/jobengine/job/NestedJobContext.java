package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.Job;

/**
 * The context the tasks of a job run in, inside the context that started the job: variables the
 * job's scripts declare stay in its own scope.
 */
public class NestedJobContext extends JobContext
{
	public NestedJobContext(JobContext parent, Job job)
	{
		super(parent);
	}
}
