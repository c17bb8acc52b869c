/*
 * Runs a failed job's cleanup tasks in order. An exception from one task is logged as a warning
 * and swallowed, so cleanup never replaces the original failure, but the cleanup tasks after it
 * are skipped.
 */
package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;

import java.util.Iterator;

public class OnFailureRunnable
	extends CompositeRunnable
{
	public void run(JobContext jc)
	{
		jc.info(TYPE, "Job cleanup start");
		try {
		Iterator it = m_Run.iterator();
		while (it.hasNext()) {
			TaskRunnable tr = (TaskRunnable) it.next();
			tr.run(jc);
		}
		} catch (Exception ex) {
			jc.warn(TYPE, "Job cleanup failed. "+ex.getMessage());
		}
		jc.info(TYPE, "Job cleanup end");
	}

	public static final String TYPE = "OnFailure";
}
