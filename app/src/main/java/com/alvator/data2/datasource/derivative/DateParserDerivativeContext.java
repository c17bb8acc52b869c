/*
 * Holds per-push state for a DateParserDerivative. startData resolves the named column in the
 * parent and output schemas, setData parses the current record's string value, and getData writes
 * the resulting Date into the output slot, one row per record.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

import java.text.SimpleDateFormat;
import java.util.Date;

class DateParserDerivativeContext implements DerivativeContext {


	public
	DateParserDerivativeContext(DateParserDerivative derivative) {
		m_Derivative = derivative;
		m_InDateFormat = new SimpleDateFormat(m_Derivative.m_ParseDateFormat);
	}



	@Override
	public void startData(PushContext pushContext, DataSchema uninput, DataSchema unoutput) {
		m_InIdx = uninput.getColumnIndex(m_Derivative.m_ColumnName);
		m_OutIdx = unoutput.getColumnIndex(m_Derivative.m_ColumnName);
	}


	@Override
	public void setData(DataRecord record) {
		try {
			// A failed parse or a non-String value is logged and leaves null for this record, so
			// the previous record's date is never reused.
			m_InDate = m_InDateFormat.parse((String) record.getData(m_InIdx));
		} catch (Exception ex) {
			m_InDate = null;
			m_Log.error("Error in parsing date from parent column.", ex);
		}
	}

	@Override
	public int getRowCount() {
		return 1;
	}


	@Override
	public void getData(int rowOffset, Object[] outData) {
		// rowOffset is ignored because getRowCount is always 1.
		outData[m_OutIdx] = m_InDate;
	}


	@Override
	public void endData() {
		// there is nothing to do.
	}


	private final DateParserDerivative m_Derivative;
	/**
	 * Each context builds its own SimpleDateFormat, which keeps parse state between calls.
	 */
	private final SimpleDateFormat m_InDateFormat;
	private Date m_InDate;
	private int m_InIdx;
	private int m_OutIdx;
	static private final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DateParserDerivativeContext.class);
}
