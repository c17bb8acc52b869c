/*
 * Collects the records and group boundaries that a parent data source pushes into a DataTable,
 * then hands control back to the GroupDataSource2 that created it, so that source can regroup the
 * data and push it onward. A stack of GroupNode objects tracks nesting. startData seeds a root,
 * each startGroup pushes a node under the current top whose start is the current record count, and
 * each endGroup pops that node and sets its stop. The parent must send balanced
 * startGroup/endGroup calls, because endData pops what it treats as the root.
 */
package com.alvator.data2.grouping;

import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class GroupBuilder implements DataListener2
{
	public GroupBuilder(GroupDataSource2 dataSource, PushContext context, DataListener listener)
	{
		m_DataSource = dataSource;
		m_PushContext = context;
		m_DataListener = listener;
	}

	@Override
	public <T> T getAdapter(Class<T> cls)
	{
		if (cls == IDataSource.class) {
			return cls.cast(m_DataSource);
		}
		return null;
	}

	public PushContext getPushContext()                  { return m_PushContext; }
	public DataListener getDataListener()                { return m_DataListener; }

	public DataTable getTable()                          { return m_Table; }

	@Override
	public void startData(IDataSource dataSource) {
		m_Groups.push(new GroupNode());
	}

	@Override
	public void startGroup(DataGroup group) {
		GroupNode parentNode = m_Groups.peek();
		GroupNode node = new GroupNode(parentNode, group.getName());
		node.setStart(m_Records.size());
		m_Groups.push(node);
	}

	@Override
	public boolean processRecord(DataRecord record) {
		m_Records.add(record);
		return true;
	}

	@Override
	public void endGroup(DataGroup group) {
		GroupNode node = m_Groups.pop();
		// Stop is inclusive, so a group that received no records ends with stop = start - 1.
		node.setStop(m_Records.size() - 1);
	}

	@Override
	public void endData(IDataSource dataSource)	{
		DataRecord[] records = new DataRecord[m_Records.size()];
		m_Records.toArray(records);
		m_Table = new DataTable("", dataSource.getSchema(), records);
		GroupNode node = m_Groups.pop();
		node.setStart(0);
		node.setStop(records.length - 1);
		m_Table.setGroups(node);
		// The root always spans every record; proceed then pushes the collected table to the
		// listener given to the constructor.
		m_DataSource.proceed(this);
	}

	private GroupDataSource2 m_DataSource;
	private PushContext m_PushContext;
	private DataListener m_DataListener;
	private DataTable m_Table;
	private List<DataRecord> m_Records = new ArrayList<>();
	private Stack<GroupNode> m_Groups = new Stack<>();
}
