package com.alvator.report2;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DSLookup;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.RawReport;

/**
 * This class lazily fetches the data source.
 */

public class ReportDSL implements DSLookup
{
	public ReportDSL(RawReport report)
	{
		m_Report = report;
	}

	/**
	 * Returns null when the report has no such data source or the lookup throws; the lookup's
	 * failure is logged.
	 */
	public IDataSource getDataSource(String name)
	{
		DataSource ds = m_Report.getDataSource(name);
		if (ds != null)
		{
			DataSourceManager manager = Elixir.get(DataSourceManager.class);
			try
			{
				return manager.getDataSource(manager, ds.getDataSourceName());
			}
			catch (Exception ex)
			{
				m_Log.warn("Can't get data source " + name + ": " + ex, ex);
				return null;
			}
		}
		return null;
	}

	private RawReport m_Report;

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ReportDSL.class);
}
