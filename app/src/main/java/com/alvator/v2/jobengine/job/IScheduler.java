/*
 * Contract for a scheduler: start, pause, resume and stop it, add schedules and calendars from
 * repository files, and remove them by name.
 */
package com.alvator.v2.jobengine.job;

import ambience.etl.chore.ChoreFileObject;

public interface IScheduler
{
	void start();

	void pause();

	void resume();

	void stop();

	void loadSchedule(ChoreFileObject jmfo)
		throws Exception;

	void loadCalendar(ChoreFileObject trfo)
		throws Exception;

	void removeSchedule(String jobName);

	void removeCalendar(String calendarName);
}
