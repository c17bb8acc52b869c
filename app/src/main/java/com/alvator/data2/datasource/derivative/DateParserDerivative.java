package com.alvator.data2.datasource.derivative;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;

/**
 * Adds a timestamp column parsed from a string column.
 */
public final
class DateParserDerivative implements Derivative {

	/**
	 * <p>Create a derivative that parses the named column's text into a date
	 * using the given date format.
	 * </p>
	 */

	public DateParserDerivative(String parsedColumnName, String parseDateFormat) {
		// The format string is used when each context is built.
		m_ColumnName = parsedColumnName;
		m_ParseDateFormat = parseDateFormat;
	}

	// the parsed date is a single column.
	public int getColumnCount() {
		return 1;
	}


	// the output column keeps the name of the parsed column.
	@Override
	public String getColumnName(int cpos) {
		// Same name as the input column, so the derived schema holds that name twice unless the
		// parent column is discarded.
		return m_ColumnName;
	}


	// the parsed item is a timestamp.
	@Override
	public DataType getColumnType(int cpos) {
		return DataType.TIMESTAMP;
	}



	@Override
	public DerivativeContext init(PushContext pushContext) {
		return new DateParserDerivativeContext(this);
	}


	@Override
	public void getParameters(ArgumentMap args) {
		// no parameters
	}


	protected final String m_ColumnName;
	protected final String m_ParseDateFormat;
}
