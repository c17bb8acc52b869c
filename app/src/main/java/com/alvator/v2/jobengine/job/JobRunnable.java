/*
 * Runs a job's child tasks in order inside a NestedJobContext, treating any child whose task is an
 * OnFailure as a handler rather than a step. When a step throws, the handler runs. The whole step
 * sequence then restarts from the first step if the error was a RecoverableException and retries
 * remain; otherwise the exception propagates. The retry count comes from the handler's settings,
 * so a job without a handler never retries.
 */
package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.Job;
import com.alvator.chore.model.OnFailure;

import java.util.Iterator;

public class JobRunnable
	extends CompositeRunnable
{
	public void run(JobContext jc)
		throws TaskException
	{
		Job m_Task = (Job) this.m_Task;
		jc.info(TYPE, "Job Start");
		
		JobContext njc = new NestedJobContext(jc, m_Task);
		
		// Only the first OnFailure child is used as the handler.
		OnFailureRunnable onFailureRunnable = getOnFailureRunnable();
		int maxRetry = 0;
		if (onFailureRunnable != null) {
			maxRetry = getMaxRetry(jc, onFailureRunnable);
		}
		
		// Create an re-try counter, and set the initial value to 0.
		int retry = 0;
		boolean failed;
		do {
			try {
				Iterator it = m_Run.iterator();
				while (it.hasNext()) {
					TaskRunnable tr = (TaskRunnable) it.next();
					if (!isOnFailureTask(tr)) {
						tr.run(njc);
					}
				}
				jc.info(TYPE, "Job End Successfully");
				failed = false;
			} catch (TaskException ex) {
				jc.warn(TYPE, "Job failed with error: "+ex.getMessage());
				if (onFailureRunnable != null) {
					onFailureRunnable.run(njc);
				}
				// Example: with retry 2, a job that keeps throwing RecoverableException runs three
				// times, the handler runs after each failure, and the third exception is rethrown.
				// A NonRecoverableException is rethrown right after the first handler run.
				failed = (ex instanceof RecoverableException) &&
					(retry < maxRetry);
				if (failed) {
					jc.info(TYPE, "We will try it again.");
					// Increase the re-try counter.
					retry++;
				} else {
					throw ex;
				}
			}
		} while (failed); // re-try if there is still times to re-try.
	}
	
	/**
	 * Get how many times to retry.
	 */
	private int getMaxRetry(JobContext jc, OnFailureRunnable onFailureRunnable) {
		OnFailure task = (OnFailure) onFailureRunnable.getTask();
		
		int maxRetry = 0;
		if (task != null) {
			maxRetry = task.getRetry();
			// A negative setting is logged and treated as zero retries.
			if (maxRetry < 0) {
				jc.warn(TYPE, "Invalid job re-try counter: " + maxRetry);
				// Ignore the invalid value.
				maxRetry = 0;
			}
		}
		
		return maxRetry;
	}

	private OnFailureRunnable getOnFailureRunnable() {
		OnFailureRunnable onFailureRunnable = null;
		
		Iterator it = m_Run.iterator();
		while (it.hasNext()) {
			TaskRunnable t = (TaskRunnable) it.next();
			if (isOnFailureTask(t)) {
				onFailureRunnable = (OnFailureRunnable) t;
				break;
			}
		}

		return onFailureRunnable;
	}

	private boolean isOnFailureTask(TaskRunnable t) {
		return t.getTask() instanceof OnFailure;
	}

	public static final String TYPE = "Job";
}
