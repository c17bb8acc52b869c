package com.alvator.chore.sax;

import ambience.etl.chore.ChoreFileObject;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chore.model.Holder;
import com.alvator.chore.model.HolderSAX;
import com.alvator.chore.model.Job;
import com.alvator.chore.model.JobSAX;
import com.alvator.chore.model.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that knows how to load different types of job files.
 * 
 */

public class JobLoader {

	/**
	 * Register a new JobBuilder.
	 */

	public static void registerJobBuilder(String extension, IJobBuilder builder) {
		// A later registration for the same extension replaces the earlier builder. Keys are
		// matched case-sensitively.
		m_JobBuilders.put(extension, builder);
	}

	/**
	 * Get the list of supported job extensions.
	 */

	public static String[] getSupportedExtensions() {
		// The order of the returned extensions follows HashMap iteration and is not stable.
		return m_JobBuilders.keySet().toArray(new String[0]);
	}
	
	/**
	 * Read a job from given source. Dispatches to the IJobBuilder.build call of
	 * the builder associated with the source extension.
	 * 
	 * @throws IOException
	 *             if no builder is associated with the extension.
	 */

	public static Job readJob(ChoreFileObject fileObject) throws IOException {
		String extension = fileObject.getExtension();
		// An extension with no registered builder, including a null extension, ends in the
		// IOException below.
		IJobBuilder builder = m_JobBuilders.get(extension);
		if (builder == null)
			throw new IOException("Unknown job extension: " + extension);
		return builder.build(fileObject);
	}

	/**
	 * Close job source. 
	 */

	public static void close(ChoreFileObject fileObject) {
	}

	/**
	 * Create a deep copy of given job.
	 */

	public static Job deepCopy(Job job) {
		// The copy is made by streaming the job as SAX events straight into a fresh parser
		// handler, so no XML text is produced and every value registered with ChoreSAXOut is
		// carried over.
		JobSAX saxHandler = new JobSAX();
		ChoreSAXOut.process(saxHandler, job, false);
		Job jobCopy = (Job) saxHandler.getObject();
		jobCopy.loaded();
		return jobCopy;
	}

	/**
	 * Create a deep copy of given task.
	 */

	public static Task deepCopy(Task task) {
		// A task is wrapped in a Holder because the handler builds a Holder, and the copy is read
		// back as its first content item.
		HolderSAX saxHandler = new HolderSAX();
		Holder holder = new Holder();
		holder.addContent(task);
		ChoreSAXOut.process(saxHandler, holder, false);
		Holder holderCopy = (Holder) saxHandler.getObject();
		holderCopy.loaded();
		// This assumes the copied holder's first item is the task added above.
		return (Task) holderCopy.getContent(0);
	}

	/**
	 * Types of jobs.
	 */

	public static final String JOB = "Job";

	/**
	 * File format version.
	 */

	public static final int VERSION = 1;

	/**
	 * Logger.
	 */

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JobLoader.class);
	
	/**
	 * Current job loaders.
	 */
	
	private static final Map<String, IJobBuilder> m_JobBuilders = new HashMap<String, IJobBuilder>();
	
	/**
	 * Register the default job builder.
	 */
	
	static {
		// Runs during class initialisation, so "job" files are always supported before any caller
		// can register more.
		registerJobBuilder("job", new JobBuilder());
	}
	
}
