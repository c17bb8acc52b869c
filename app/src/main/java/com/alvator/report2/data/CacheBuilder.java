/*
 * Builds an in-memory IDataCache one row at a time. addRecord starts a row backed by a fresh
 * array, setValue fills that newest row, and getCache wraps all rows in a DataTable inside a
 * DataCache. addRecord must come before the first setValue, because values are written into
 * m_Data.
 */
package com.alvator.report2.data;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;

import java.util.ArrayList;
import java.util.List;

public class CacheBuilder
{
	public CacheBuilder(String name, DataSchema schema)
	{
		m_Name = name;
		m_Schema = schema;
	}

	public void addRecord()
	{
		m_Data = new Object[m_Schema.getColumnCount()];
		m_Records.add(new DataRecord(m_Schema, m_Data));
	}

	public void setValue(String columnName, Object value)
	{
		int columnIndex = m_Schema.getColumnIndex(columnName);
		// A negative index from the schema is skipped, so an unknown column name leaves that slot
		// null.
		if (columnIndex >= 0)
		{
			setValue(columnIndex, value);
		}
	}

	public void setValue(int columnIndex, Object value)
	{
		m_Data[columnIndex] = value;
	}

	public IDataCache getCache()
	{
		DataRecord[] rows = new DataRecord[m_Records.size()];
		m_Records.toArray(rows);
		DataTable table = new DataTable(m_Name, m_Schema, rows);
		return new DataCache(m_Name, table);
	}

	private List<DataRecord> m_Records = new ArrayList<DataRecord>();

	private Object[] m_Data;
	private DataSchema m_Schema;
	private String m_Name;
}
