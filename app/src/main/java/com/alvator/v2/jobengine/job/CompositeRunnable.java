package com.alvator.v2.jobengine.job;

import com.alvator.chore.model.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared functionality for loop and callJob tasks.
 * 
 */

public abstract class CompositeRunnable implements TaskRunnable {

	@Override
	public void setTask(Task task) {
		m_Task = task;
	}

	@Override
	public Task getTask() {
		return m_Task;
	}

	/**
	 * Add a task to execute.
	 */

	public void addRunnable(TaskRunnable runnable) {
		m_Run.add(runnable);
	}

	protected Task m_Task;
	/**
	 * The children run in the order they were added.
	 */
	protected List<TaskRunnable> m_Run = new ArrayList<TaskRunnable>();

}
