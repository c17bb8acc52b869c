package com.alvator.v2.jobengine.job;

import com.alvator.chore.JobContext;
import com.alvator.chore.model.Command;
import com.alvator.chore.model.Task;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Class for executing operating system commands.
 * 
 */

public class CommandRunnable implements TaskRunnable {

	public static final String TYPE = "Command";

	@Override
	public void setTask(Task task) { m_Command = (Command) task; }

	@Override
	public Task getTask() { return m_Command; }

	/**
	 * Run the task's text, after substitution, as a command split at white space; each line it
	 * writes (output and errors) is logged. A non-zero exit code fails the task.
	 */

	@Override
	public void run(JobContext context) throws TaskException {
		context.debug(TYPE, "begin");
		String command = context.substitute(m_Command.getText().trim());
		int exitCode;
		Process process = null;
		try {
			process = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					context.info(TYPE, line);
			}
			exitCode = process.waitFor();
		} catch (Exception e) {
			context.error(TYPE, "Can't run " + command + ": " + e);
			throw new NonRecoverableException(e);
		} finally {
			if (process != null)
				process.destroy();
		}
		if (exitCode != 0) {
			String message = command + " ended with exit code " + exitCode;
			context.error(TYPE, message);
			throw new RecoverableException(message);
		}
		context.debug(TYPE, "end");
	}

	private Command m_Command;
}
