/*
 * Listener that gathers the distinct values of one column across a data pass; startData empties
 * the set, so after a pass it holds only that pass's values, and the group and end callbacks do
 * nothing.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;

import java.util.HashSet;
import java.util.Set;

public class SetExtractor implements DataListener {
	private Set<Object> m_Set;
	private int m_ColIdx;
	
	public SetExtractor(int columnIndex) {
		this(columnIndex, new HashSet<Object>());
	}

	public SetExtractor(int columnIndex, Set<Object> set) {
		assert columnIndex>=0;
		m_ColIdx = columnIndex; 
		m_Set = set;
	}

	public Set<Object> getSet() {
		return m_Set;
	}
	
	@Override
	public void startData(IDataSource src) {
		m_Set.clear();
	}

	@Override
	public void startGroup(DataGroup group) {
	}

	@Override
	public boolean processRecord(DataRecord record) {
		// Duplicates collapse in the set; with the default HashSet, nulls are kept as one entry.
		m_Set.add(record.getData(m_ColIdx));
		return true;
	}

	@Override
	public void endGroup(DataGroup group) {
	}

	@Override
	public void endData(IDataSource src) {
	}

}
