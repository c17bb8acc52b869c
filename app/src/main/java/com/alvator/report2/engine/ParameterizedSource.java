package com.alvator.report2.engine;

import com.alvator.data2.DataSourceManager;
import com.alvator.report2.raw.model.RawReport;

/**
 * A source whose data sources come from a given manager (holding the report's parameter values).
 */
public class ParameterizedSource implements Source {
	public ParameterizedSource(DataSourceManager dataSourceManager, RawReport report) {
		m_DataSourceManager = dataSourceManager;
		m_RawReport = report;
	}

	public RawReport getRawReport() {
		return m_RawReport;
	}

	public DataSourceManager getDataSourceManager() {
		return m_DataSourceManager;
	}

	protected final DataSourceManager m_DataSourceManager;
	protected final RawReport m_RawReport;
}
