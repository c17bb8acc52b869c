/*
 * Runs one target of an Ant build file taken from the chore repository, as a job task. run()
 * creates a fresh Ant Project on each call and parses the build file through a temporary copy. It
 * then picks the task's target or the project's default, sets the task's enabled parameters as
 * properties, and executes the target with a listener that forwards Ant events to the JobContext
 * log. Any exception caught inside run() is logged and rethrown as NonRecoverableException.
 */
package com.alvator.v2.jobengine.job;

import ambience.etl.chore.ChoreFileObject;
import ambience.etl.chore.ChoreRepository;

import com.alvator.arch.StringUtil;
import com.alvator.chore.JobContext;
import com.alvator.chore.model.Ant;
import com.alvator.chore.model.AntFile;
import com.alvator.chore.model.Parameter;
import com.alvator.chore.model.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;

/**
 * Class for executing Ant tasks.
 * 
 */

public class AntRunnable implements TaskRunnable {

	public static final String TYPE = "Ant";
	
	@Override
	public void setTask(Task task) { m_Ant = (Ant) task; }

	@Override
	public Task getTask() { return m_Ant; }

	/**
	 * Parse the task's buildfile and run its target.
	 */

	@Override
	public void run(JobContext context) throws TaskException {
		try {
			context.debug(TYPE, "begin");
			Project project = new Project();
			project.init();
			// init() loads Ant's built-in task and type definitions, which the build file relies
			// on when it is parsed.
			project.setUserProperty("ant.version", Main.getAntVersion());

			// find buildfile and parse it

			AntFile antFile = m_Ant.getAntFile();
			parseFile(project, context.substitute(antFile.getName()));

			// get corresponding target

			Hashtable<String, Target> targets = project.getTargets();
			String targetName = m_Ant.getTarget();
			// An empty target name falls back to the project's default target. If the build file
			// declares none, the null name makes Hashtable.get throw, and the outer catch reports
			// that exception.
			if (StringUtil.isEmpty(targetName)) {
				targetName = project.getDefaultTarget();
			}
			Target target = targets.get(targetName);
			if (target == null) {
				String message = "Build target \"" + targetName + "\" not found";
				context.error(TYPE, message);
				throw new NonRecoverableException(message);
			}

			// set parameters

			Iterator<Parameter> parameterIterator = antFile.getParameterIterator();
			while (parameterIterator.hasNext()) {
				Parameter parameter = parameterIterator.next();
				// Only parameters whose enabled flag is exactly Boolean.TRUE are applied, and null
				// counts as disabled. Properties are set after parsing and before the target
				// executes.
				if (Boolean.TRUE.equals(parameter.isEnabled())) {
					project.setProperty(
							parameter.getKey(),
							context.substitute(parameter.getValue())
					);
				}
			}

			// run target

			project.addBuildListener(new BL(context));
			project.fireBuildStarted();
			Throwable buildError = null;
			try {
				project.executeTarget(targetName);
			} catch (RuntimeException e) {
				buildError = e;
				throw e;
			} finally {
				// fireBuildFinished runs on both success and failure. buildError is filled only
				// for RuntimeException, which covers Ant's BuildException; for other throwables,
				// listeners see a finish with no error.
				project.fireBuildFinished(buildError);
			}
			context.debug(TYPE, "end");
			
		} catch (Exception e) {
			context.error(TYPE, "Error processing Ant file: " + e.toString());
			throw new NonRecoverableException(e);
		}
	}

	/**
	 * Parse the given buildfile.
	 */

	private void parseFile(Project project, String buildFile)
			throws IOException {
		String name = buildFile;
		if (name.startsWith("repository:"))
			name = name.substring(11);
		ChoreFileObject antFile = ChoreRepository.getFileJ(name);
		if (antFile == null)
			throw new IOException("File Not Found: " + name);
		// The repository stream is copied to a real file because the Ant parse call used here
		// takes a File.
		File tempFile = File.createTempFile("ant-", ".xml");
		try {
			InputStream inputStream = antFile.getInputStream();
			try {
				// REPLACE_EXISTING is required because createTempFile has already created the
				// empty file, which Files.copy would otherwise refuse to overwrite.
				Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				inputStream.close();
			}
			ProjectHelper.getProjectHelper().parse(project, tempFile);
		} finally {
			// The temporary file is removed once parsing ends, before any target runs.
			tempFile.delete();
		}
	}

	private Ant m_Ant;

	private static class BL implements BuildListener {

		public BL(JobContext context) {
			m_Context = context;
		}

		@Override
		public void buildStarted(BuildEvent event) {
			m_Context.debug(TYPE, "Build Started");
		}

		@Override
		public void buildFinished(BuildEvent event) {
			m_Context.debug(TYPE, "Build Finished");
		}

		@Override
		public void targetStarted(BuildEvent event) {
			m_Context.debug(TYPE, "Target " + event.getTarget().getName() + " started");
		}

		@Override
		public void targetFinished(BuildEvent event) {
			m_Context.debug(TYPE, "Target " + event.getTarget().getName() + " finished");
		}

		@Override
		public void taskStarted(BuildEvent event) {
			m_Context.debug(TYPE, "Task " + event.getTask().getTaskName() + " started");
		}

		@Override
		public void taskFinished(BuildEvent event) {
			m_Context.debug(TYPE, "Task " + event.getTask().getTaskName() + " finished");
		}

		@Override
		public void messageLogged(BuildEvent event) {
			// Messages are forwarded at info level whatever their Ant priority, since the event's
			// priority is never checked.
			String msg = event.getMessage();
			if (msg != null)
				m_Context.info(TYPE, msg);
		}

		private JobContext m_Context;
	}

}
