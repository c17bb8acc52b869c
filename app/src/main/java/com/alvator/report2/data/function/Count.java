/*
 * Counts one column through the holder's DataTable over all groups, over the current group, or as
 * a running count up to the current record.
 */
package com.alvator.report2.data.function;

import com.alvator.data2.GroupNode;

public class Count extends Function {
    public Count(IDataHolder holder, int fieldIndex) {
		super(holder, fieldIndex);
    }
    
	@Override
	public Object getValueOverAll() {
		return m_DataTable.count(m_DataTable.getGroups(), m_FieldIndex);
	}
	
	@Override
	public Object getValueOverGroup() {
		return m_DataTable.count(getGroup(), m_FieldIndex);
	}
	
	@Override
    public Object getRunningValueOverAll() {
		return m_DataTable.count(new GroupNode(0, getIndex()), m_FieldIndex);
	}
	
	@Override
    public Object getRunningValueOverGroup() {
		// Starts at the current group's start, so the count restarts with each group.
		return m_DataTable.count(new GroupNode(getGroup().getStart(), getIndex()), m_FieldIndex);
    }
}
