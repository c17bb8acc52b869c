package com.alvator.arch.job;

import com.alvator.arch.ElxLoggerJ;

/**
 * The log of the job being run: each message goes under the job logger with the name of the part
 * of the job (the source) that wrote it.
 */
public class JobLogging
{
	/**
	 * Thrown where a job has been cancelled, to stop the work in hand.
	 */
	public static class JobCancelledException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public JobCancelledException()
		{
			super("Job cancelled");
		}

		public JobCancelledException(String message)
		{
			super(message);
		}
	}

	public static void info(String source, String message)
	{
		m_Log.info(source + ": " + message);
	}

	public static void warn(String source, String message)
	{
		m_Log.warn(source + ": " + message);
	}

	public static void error(String source, String message)
	{
		m_Log.error(source + ": " + message);
	}

	public static void error(String source, String message, Throwable ex)
	{
		m_Log.error(source + ": " + message, ex);
	}

	public static void logInfo(String source, String message)
	{
		info(source, message);
	}

	public static void logError(String source, String message, Throwable ex)
	{
		error(source, message, ex);
	}

	/**
	 * Records an entry (page count, MIME type, ...) of the job run on this thread.
	 */
	public static void add(JobEntry entry)
	{
		m_Entries.get().add(entry);
		m_Log.info(String.valueOf(entry));
	}

	/**
	 * The entries recorded on this thread since the last clearEntries.
	 */
	public static java.util.List<JobEntry> entries()
	{
		return new java.util.ArrayList<JobEntry>(m_Entries.get());
	}

	public static void clearEntries()
	{
		m_Entries.get().clear();
	}

	private static final ThreadLocal<java.util.List<JobEntry>> m_Entries =
		ThreadLocal.withInitial(java.util.ArrayList::new);

	public static void exception(Throwable ex)
	{
		m_Log.error(String.valueOf(ex), ex);
	}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger("Scheduler.Job");
}
