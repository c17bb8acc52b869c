/*
 * Runs another repository job as a task. The job reference name is substituted against the context
 * and the file is looked up. Enabled parameters are then collected with substituted values, and
 * RunJob.apply is called with them. A missing file is logged as an error and raised as
 * NonRecoverableException.
 */
package com.alvator.v2.jobengine.job;

import ambience.etl.chore.ChoreFileObject;
import ambience.etl.chore.ChoreRepository;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.CallJob;
import com.alvator.chore.model.JobRef;
import com.alvator.chore.model.Parameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runnable for job references.
 * 
 */

public class CallJobRunnable extends CompositeRunnable {

	public static final String TYPE = "CallJob";

	@Override
	public void run(JobContext context) throws TaskException {
		JobRef jobRef = ((CallJob) m_Task).getJobRef();
		String name = context.substitute(jobRef.getName());
		ChoreFileObject file = ChoreRepository.getFileJ(name);
		if (file != null) {
			// HashMap keys are unique, so when two enabled parameters share a key, the later one
			// wins.
			Map<String, String> parameters = new HashMap<String, String>();
			Iterator<Parameter> parameterIterator = jobRef.getParameterIterator();
			while (parameterIterator.hasNext()) {
				Parameter parameter = parameterIterator.next();
				// Parameters whose enabled flag is null or false are left out.
				if (Boolean.TRUE.equals(parameter.isEnabled())) {
					parameters.put(
							parameter.getKey(),
							context.substitute(parameter.getValue())
					);
				}
			}
			context.debug(TYPE, "Start " + name);
			RunJob.apply(file, parameters);
			context.debug(TYPE, "End " + name);
		} else {
			String message = "Can't find job " + name;
			context.error(TYPE, message);
			throw new NonRecoverableException(message);
		}
	}

}
