/*
 * Cache over the main report Data's table. Its record index is copied from the data once at
 * construction and then changes only through setRecordIndex, while getGroup always returns the
 * live data's current group.
 */
package com.alvator.report2.data;

import com.alvator.data2.Data;
import com.alvator.data2.GroupNode;

public class MasterDataCache extends DataCache
{
	public MasterDataCache(Data data)
	{
		super(data.getDataSourceName(), data.getDataTable());
		m_Data = data;
		m_RecordIndex = m_Data.getRecordIndex();
	}

	public void setRecordIndex(int i)
	{
		m_RecordIndex = i;
	}

	@Override
	public GroupNode getGroup()
	{
		return m_Data.getGroup();
	}

	private Data m_Data;
}
