/*
 * Computes one column's standard deviation through the holder's DataTable over the table's groups,
 * over the current group, or over a running range that ends at the current record index.
 */
package com.alvator.report2.data.function;

import com.alvator.data2.GroupNode;

public class StandardDeviation extends Function {
    public StandardDeviation(IDataHolder holder, int fieldIndex) {
		super(holder, fieldIndex);
    }

	@Override
	public Object getValueOverAll() {
		return m_DataTable.standardDeviation(m_DataTable.getGroups(), m_FieldIndex);
	}
	
	@Override
	public Object getValueOverGroup() {
		return m_DataTable.standardDeviation(getGroup(), m_FieldIndex);
	}
	
	@Override
    public Object getRunningValueOverAll() {
		// Runs from row 0 whatever the current group is.
		return m_DataTable.standardDeviation(new GroupNode(0, getIndex()), m_FieldIndex);
	}
	
	@Override
    public Object getRunningValueOverGroup() {
		return m_DataTable.standardDeviation(new GroupNode(getGroup().getStart(), getIndex()), m_FieldIndex);
    }
}
