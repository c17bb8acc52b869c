/*
 * Holds per-push state for a CrossJoinDerivative. startData loads the secondary source into a
 * DataTable and maps each kept column to its secondary and output index, and getData copies one
 * table row through those maps. getRowCount returns the table size, so each parent record yields
 * one row per secondary row. setData ignores the parent record, and endData drops the table.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.PushContext;

class CrossJoinDerivativeContext implements DerivativeContext {

/**
	<p>
	The parameter for this constructor is a reference to the
	CrossJoinDerivative that created this context.
	</p>
*/
	public
	CrossJoinDerivativeContext(CrossJoinDerivative derivative) {
		m_Derivative = derivative;
	}


/*=== DerivativeContext interface - see DerivativeContext for
comments
*/
	public
	void startData(PushContext pctx, DataSchema input, DataSchema output) {

		m_Table = DataTable.build(pctx, m_Derivative.m_SecondarySource);
		DataSchema sschema = m_Derivative.m_SecondarySchema;
		int poff = m_Derivative.m_Prefix.length();

		m_SecondaryOffsets = new int[m_Derivative.getColumnCount()];
		m_OutOffsets = new int[m_Derivative.getColumnCount()];

		for (int idx = 0; idx < m_OutOffsets.length; idx++) {
			String colName = m_Derivative.getColumnName(idx);
			// The prefix is stripped by length: with prefix "stats." (6 chars), "stats.total"
			// becomes "total", which is looked up in the unfiltered secondary schema.
			String togo = colName.substring(poff);
			m_SecondaryOffsets[idx] = sschema.getColumnIndex(togo);
			m_OutOffsets[idx] = output.getColumnIndex(colName);
		}
	}

	public
	void setData(DataRecord record) {
	}

	public
	int getRowCount() {
		return m_Table.getRecordCount();
	}

	public
	void getData(int rowOffset, Object[] outData) {

		Object[] secondaryData = m_Table.getRecord(rowOffset).getData();

		for (int idx = 0; idx < m_OutOffsets.length; idx++) {
			outData[m_OutOffsets[idx]] = secondaryData[m_SecondaryOffsets[idx]];
		}
	}

	public
	void endData() {
		m_Table = null;
	}



	private final CrossJoinDerivative m_Derivative;
	protected DataTable m_Table;
	protected int[] m_OutOffsets;
	protected int[] m_SecondaryOffsets;
}
