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

	public static void exception(Throwable ex)
	{
		m_Log.error(String.valueOf(ex), ex);
	}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger("Scheduler.Job");
}
