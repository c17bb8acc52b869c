/*
 * Repeats all child tasks, in order, a configured number of times, passing them the caller's
 * context.
 */
package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.Loop;

import java.util.Iterator;

public class LoopRunnable
	extends CompositeRunnable
{
	public void run(JobContext jc)
		throws TaskException
	{
		jc.debug(TYPE, "begin");

		Loop m_Task = (Loop) this.m_Task;
		String rptCnt = m_Task.getRepeatCount();
		// The count is substituted, parsed as a double and truncated, so "3.9" gives 3 iterations.
		// Zero or negative runs nothing, and a missing or unparseable count throws
		// NonRecoverableException.
		rptCnt = jc.substitute(rptCnt);
		int repeatCount = 0;
		if (rptCnt != null) {
			try {
				Double c = Double.valueOf(rptCnt);
				repeatCount = c.intValue();
			} catch (NumberFormatException ex) {
				String errmsg = "Can't parse repeat count \""+rptCnt+"\"";
				jc.error(TYPE, errmsg);
				throw new NonRecoverableException(errmsg);
			}
		} else {
			String errmsg = "Repeat count is not configured.";
			jc.error(TYPE, errmsg);
			throw new NonRecoverableException(errmsg);
		}
		
		// An exception from any child ends the remaining iterations.
		for (int i = 0; i < repeatCount; i++) {
			jc.info(TYPE, "Iteration " + (i + 1));
			Iterator it = m_Run.iterator();
			while (it.hasNext()) {
				TaskRunnable tr = (TaskRunnable) it.next();
				tr.run(jc);
			}
		}
		
		jc.debug(TYPE, "end");
	}

	public static final String TYPE = "Loop";
}
