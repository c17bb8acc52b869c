/*
 * Forwards every listener event unchanged to the wrapped listener while counting processRecord
 * calls; the count resets at startData, so getCount reports the latest run.
 */
package com.alvator.ensemble.ds;

import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;

public class RecordCounter implements DataListener2 {
	private	DataListener2	 	m_DL;
	private	int				 	m_Count;

	public RecordCounter(DataListener2 p_DL) {
		m_DL = p_DL;
	}

	public DataListener2 getNextListener() {
		return m_DL;
	}

	public <T> T getAdapter(Class<T> p_Class) {
		return m_DL.getAdapter(p_Class);
	}

	public void startData(IDataSource p_DataSource) {
		m_Count = 0;
		m_DL.startData(p_DataSource);
	}

	public void startGroup(DataGroup p_Group) {
		m_DL.startGroup(p_Group);
	}

	public boolean processRecord(DataRecord p_Record) {
		// The record is counted before it is forwarded, so records the next listener rejects by
		// returning false still count.
		m_Count += 1;
		return m_DL.processRecord(p_Record);
	}

	public void endGroup(DataGroup p_Group) {
		m_DL.endGroup(p_Group);
	}

	public void endData(IDataSource p_DataSource) {
		m_DL.endData(p_DataSource);
	}

	public int getCount() {
		return m_Count;
	}

}
