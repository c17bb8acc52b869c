package com.alvator.v2.jobengine.job;

import ambience.etl.chore.ChoreFileObject;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.CompositeTask;
import com.alvator.chore.model.Identifier;
import com.alvator.chore.model.Job;
import com.alvator.chore.model.Parameter;
import com.alvator.chore.model.Task;
import com.alvator.chore.sax.JobLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Starts a job: reads the job file, builds a runnable for each enabled task (the class named
 * after the task's type name plus "Runnable" in this package) and runs the job with the given
 * parameters as its properties.
 */
public class RunJob
{
	/**
	 * Runs the job file and returns its log.
	 */
	public static JobLog apply(ChoreFileObject file, Map<String, String> parameters)
		throws TaskException
	{
		Job job;
		try {
			job = JobLoader.readJob(file);
		} catch (IOException ex) {
			throw new NonRecoverableException("Can't read job " + file.getPathString() + ": " + ex.getMessage());
		}
		TaskRunnable runnable = build(job);
		JobLog log = new JobLog();
		runnable.run(new JobContext(parameters, log));
		return log;
	}

	/**
	 * The runnable of the task, with the runnables of its enabled tasks added when it holds any.
	 */
	public static TaskRunnable build(Task task)
		throws TaskException
	{
		String className = RunJob.class.getPackage().getName() + "." + task.getTypeName() + "Runnable";
		TaskRunnable runnable;
		try {
			runnable = (TaskRunnable) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new NonRecoverableException("Unsupported task type: " + task.getTypeName());
		}
		runnable.setTask(task);
		if ((task instanceof CompositeTask) && (runnable instanceof CompositeRunnable)) {
			Iterator<Task> it = ((CompositeTask) task).getTaskIterator();
			while (it.hasNext()) {
				Task child = it.next();
				if (!Boolean.FALSE.equals(child.isEnabled()))
					((CompositeRunnable) runnable).addRunnable(build(child));
			}
		}
		return runnable;
	}

	/**
	 * The enabled parameters of a data source or report, their values substituted in the context.
	 */
	public static Map<String, String> getParamsJ(JobContext jc, Identifier id)
	{
		Map<String, String> params = new HashMap<String, String>();
		Iterator<Parameter> it = id.getParameterIterator();
		while (it.hasNext()) {
			Parameter parameter = it.next();
			if (Boolean.TRUE.equals(parameter.isEnabled()))
				params.put(parameter.getKey(), jc.substitute(parameter.getValue()));
		}
		return params;
	}
}
