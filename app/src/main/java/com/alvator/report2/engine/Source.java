package com.alvator.report2.engine;

import com.alvator.data2.DataSourceManager;
import com.alvator.report2.raw.model.RawReport;

/**
 * What a pipeline renders: a raw report and the data sources its elements read.
 */
public interface Source {
	RawReport getRawReport();

	DataSourceManager getDataSourceManager();
}
