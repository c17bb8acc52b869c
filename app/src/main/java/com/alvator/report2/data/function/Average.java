/*
 * Averages one column of the holder's DataTable over four row ranges: all groups of the table, the
 * holder's current group, from row 0 to the current record, and from the current group's start to
 * the current record.
 */
package com.alvator.report2.data.function;

import com.alvator.data2.GroupNode;

public class Average extends Function {
    public Average(IDataHolder holder, int fieldIndex) {
		super(holder, fieldIndex);
    }

	@Override
	public Object getValueOverAll() {
		return m_DataTable.average(m_DataTable.getGroups(), m_FieldIndex);
	}
	
	@Override
	public Object getValueOverGroup() {
		return m_DataTable.average(getGroup(), m_FieldIndex);
	}
	
	@Override
    public Object getRunningValueOverAll() {
		return m_DataTable.average(new GroupNode(0, getIndex()), m_FieldIndex);
	}
	
	@Override
    public Object getRunningValueOverGroup() {
		return m_DataTable.average(new GroupNode(getGroup().getStart(), getIndex()), m_FieldIndex);
    }
}
