package com.alvator.report2.engine;

import com.alvator.data2.DataSourceManager;
import com.alvator.report2.raw.model.RawReport;

/**
 * The RMLSource class represents rml sources.
 */
public class RMLSource extends ParameterizedSource {
	// Build a source of the identified type
	public RMLSource(RawReport report, DataSourceManager dataManager) {
		// The superclass takes its arguments in the opposite order to this constructor.
		super(dataManager, report);
	}
}
