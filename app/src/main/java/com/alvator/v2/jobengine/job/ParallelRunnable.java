/*
 * Runs every child task concurrently and returns only after all have finished. A positive thread
 * count, after substitution and truncation, caps concurrency with a fixed pool; otherwise each
 * child gets its own thread. Each child runs inside a TaskRunner that captures its TaskException
 * instead of letting it die on the worker thread. Once all are done, the first captured exception
 * in child order is rethrown. All children share the caller's context.
 */
package com.alvator.v2.jobengine.job;

import com.alvator.arch.Credentials;
import com.alvator.arch.StringUtil;
import com.alvator.arch.security.Authentication;
import com.alvator.chore.JobContext;
import com.alvator.chore.model.Parallel;
import com.alvator.chore.model.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ParallelRunnable
	extends CompositeRunnable
{
	public void run(JobContext jc)
		throws TaskException
	{
		jc.debug(TYPE, "begin");

		String threadCount = ((Parallel) m_Task).getThreadCount();
		int threads = 0;
		if (StringUtil.notEmpty(threadCount)) {
			threadCount = jc.substitute(threadCount);
			// An unparseable count is ignored and leaves 0. So "abc" or "0" falls back to one
			// thread per task, while "2.5" gives a pool of 2.
			try { threads = Double.valueOf(threadCount).intValue(); }
			catch (NumberFormatException ex) { }
		}
		if (threads > 0) {
			runPool(jc, threads);
		} else {
			runAllThreads(jc);
		}
		
		jc.debug(TYPE, "end");
	}

	private void runPool(JobContext jc, int threads)
		throws TaskException
	{
		Credentials saveCreds = Authentication.credentials();
		ExecutorService executor = Executors.newFixedThreadPool(threads);
		int numTasks = m_Run.size();
		TaskRunner[] runners = new TaskRunner[numTasks];
		for (int i = 0; i < numTasks; i++) {
			TaskRunnable tr = m_Run.get(i);
			runners[i] = new TaskRunner(jc, tr, saveCreds);
			executor.execute(runners[i]);
		}
		// shutdown lets queued tasks finish but accepts no new ones; awaitTermination with
		// Long.MAX_VALUE then waits effectively without limit.
		executor.shutdown();
		try {
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		} catch (InterruptedException ex) {
			jc.warn(TYPE, "Parallel executor interrupted");
			// Restores the interrupt flag so callers can see it; the exceptions gathered so far
			// are still checked.
			Thread.currentThread().interrupt();
		}
		checkTaskExceptions(runners);
	}
	
	private void runAllThreads(JobContext jc)
		throws TaskException
	{
		Credentials saveCreds = Authentication.credentials();
		int numTasks = m_Run.size();
		Thread[] threads = new Thread[numTasks];
		TaskRunner[] runners = new TaskRunner[numTasks];
		for (int i = 0; i < numTasks; i++) {
			TaskRunnable tr = m_Run.get(i);
			runners[i] = new TaskRunner(jc, tr, saveCreds);
			threads[i] = new Thread(runners[i]);
		}
		// Every thread is started before any join, so the children actually run side by side.
		for (int i = 0; i < numTasks; i++) { threads[i].start(); }
		// Joins in child order. An interrupted join is logged with that task's type and name, and
		// the wait moves on to the next thread.
		for (int i = 0; i < numTasks; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException ex) {
				Task t = ((Parallel) m_Task).getTask(i);
				jc.warn(TYPE, "Thread interrupted: "+t.getTypeName()+":"+t.getName());
			}
		}
		checkTaskExceptions(runners);
	}

	/**
	 * Checks in child order, so if several children fail, the lowest-index exception is thrown and
	 * the others are dropped.
	 */
	private void checkTaskExceptions(TaskRunner[] runners)
		throws TaskException
	{
		for (int i = 0; i < runners.length; i++) {
			if (runners[i].getException() != null) {
				throw runners[i].getException();
			}
		}
	}
	
	/**
	 * Adapter that runs one child task with the given context on another thread. It records a
	 * TaskException in m_Exception for the parent to read after the join or pool termination;
	 * unchecked exceptions are not caught here.
	 */
	private static class TaskRunner implements Runnable
	{
		public TaskRunner(JobContext jc, TaskRunnable tr, Credentials creds)
		{
			m_Context = jc;
			m_Runnable = tr;
		}
		
		public void run()
		{
			try {
				m_Runnable.run(m_Context);
			} catch (TaskException ex) {
				m_Exception = ex;
			}
		}
		
		public TaskException getException() { return m_Exception; }
		
		private JobContext m_Context;
		private TaskRunnable m_Runnable;
		private TaskException m_Exception;
	}

	public static final String TYPE = "Parallel";
}
