/*
 * Runs one data-generation step. It resolves the data source name and the data store name through
 * context substitution and checks that the source exists in the repository. It then hands both
 * names, plus parameters derived from the data source, to GenerateDataLogic.
 */
package com.alvator.v2.jobengine.job;

import ambience.etl.chore.ChoreFileObject;
import ambience.etl.chore.ChoreRepository;
import ambience.etl.chore.GenerateDataLogic;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chore.JobContext;
import com.alvator.chore.model.DataSource;
import com.alvator.chore.model.GenerateData;
import com.alvator.chore.model.Task;

import java.util.HashMap;
import java.util.Map;

public class GenerateDataRunnable
	implements TaskRunnable
{
	public void setTask(Task task)
	{
		m_GenerateData = (GenerateData) task;
	}

	public Task getTask()
	{
		return m_GenerateData;
	}

	public void run(JobContext jc)
		throws TaskException
	{
		jc.debug(TYPE, "begin");

		DataSource ds = m_GenerateData.getDataSource();
		String dsname = jc.substitute(ds.getName());
		ChoreFileObject xml = ChoreRepository.getFileJ(dsname);
		// A missing source is non-recoverable, so no retry is attempted. A failure inside
		// generation becomes a RecoverableException, which a surrounding job may retry.
		if (xml == null) {
			String emsg = "DataSource not available: "+dsname;
			jc.error(TYPE, emsg);
			throw new NonRecoverableException(emsg);
		}
		String dstname = jc.substitute(m_GenerateData.getDataStore());
		// Parameters are copied into a fresh map, so the generation call gets its own map.
		Map params = new HashMap();
		params.putAll(RunJob.getParamsJ(jc, ds));
		try {
			GenerateDataLogic.runJ(dsname, dstname, params);
		} catch (Exception ex) {
			String emsg = "Exception generating data: "+ex;
			jc.error(TYPE, emsg);
			m_Log.error(emsg, ex);
			throw new RecoverableException(ex);
		}
		
		jc.debug(TYPE, "end");
	}

	public static final String TYPE = "GenerateData";
	private GenerateData m_GenerateData;
	private static final ElxLoggerJ m_Log = ElxLoggerJ
			.getLogger(GenerateDataRunnable.class);
}
