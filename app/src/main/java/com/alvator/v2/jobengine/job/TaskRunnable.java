/*
 * Contract every job step follows: it holds its model task, runs against a job context, and
 * reports failure by TaskException.
 */
package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.Task;

public interface TaskRunnable
{
	void setTask(Task t);
	Task getTask();
	void run(JobContext jc)
		throws TaskException;
}
