/*
 * Renders a report task: the report name, target name and target MIME type are substituted in the
 * job context, the report's enabled parameters are gathered through RunJob, and the rendered
 * length is logged.
 */
package com.alvator.v2.jobengine.job;

import ambience.etl.chore.RenderReportLogic;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chore.JobContext;
import com.alvator.chore.model.RenderReport;
import com.alvator.chore.model.Report;
import com.alvator.chore.model.Target;
import com.alvator.chore.model.Task;

import java.util.Map;

/**
 * Renders a report by the program's report engine, with the report's parameters, and writes it to
 * the target.
 */
public class RenderReportRunnable
	implements TaskRunnable
{
	public void setTask(Task task)
	{
		// Only RenderReport tasks fit here; any other Task type fails this cast.
		m_RenderReport = (RenderReport) task;
	}

	public Task getTask()
	{
		return m_RenderReport;
	}

	public void run(JobContext jc)
		throws TaskException
	{
		jc.debug(TYPE, "begin");

		Report report = m_RenderReport.getReport();
		Target target = m_RenderReport.getTarget();
		String reportName = jc.substitute(report.getName());
		String targetName = jc.substitute(target.getName());
		// A parameter whose enabled flag is unset or false is left out.
		Map<String, String> params = RunJob.getParamsJ(jc, report);
		try {
			long length = RenderReportLogic.runJ(reportName, targetName, jc.substitute(target.getMimeType()), params);
			jc.info(TYPE, "Rendered " + reportName + " to " + targetName + " (" + length + " bytes)");
		} catch (Exception ex) {
			String emsg = "Exception rendering report " + reportName + ": " + ex;
			jc.error(TYPE, emsg);
			m_Log.error(emsg, ex);
			// A render failure goes to both the job log and the class logger, then surfaces as
			// recoverable.
			throw new RecoverableException(ex);
		}

		jc.debug(TYPE, "end");
	}

	public static final String TYPE = "RenderReport";
	private RenderReport m_RenderReport;
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RenderReportRunnable.class);
}
