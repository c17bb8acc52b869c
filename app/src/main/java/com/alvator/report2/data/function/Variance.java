/*
 * Computes one column's variance through the holder's DataTable over the table's groups, over the
 * current group, or over running ranges from row 0 or from the group start up to the current
 * record.
 */
package com.alvator.report2.data.function;

import com.alvator.data2.GroupNode;

public class Variance extends Function {
    public Variance(IDataHolder holder, int fieldIndex) {
		super(holder, fieldIndex);
    }

	@Override
	public Object getValueOverAll() {
		return m_DataTable.variance(m_DataTable.getGroups(), m_FieldIndex);
	}
	
	@Override
	public Object getValueOverGroup() {
		return m_DataTable.variance(getGroup(), m_FieldIndex);
	}
	
	@Override
    public Object getRunningValueOverAll() {
		return m_DataTable.variance(new GroupNode(0, getIndex()), m_FieldIndex);
	}
	
	@Override
    public Object getRunningValueOverGroup() {
		return m_DataTable.variance(new GroupNode(getGroup().getStart(), getIndex()), m_FieldIndex);
    }
}
