/*
 * Builds a named DataTable one record at a time: appendRecord adds an empty record for the schema
 * and makes it current, put and get act on the current record, and getTable returns every record
 * in append order. setCurrentIndex and next move the cursor over existing records.
 */
package com.alvator.data2;

import java.util.ArrayList;
import java.util.List;

public class TableBuilder
{
	public TableBuilder (String name, DataSchema schema)
	{
		m_Name = name;
		m_Schema = schema;
	}

	public int getRecordCount ()
	{
		return m_Records.size();
	}

	public void setCurrentIndex (int index)
	{
		if (index < 0 || index >= m_Records.size())
			throw new IndexOutOfBoundsException(
				"index " + index + " not in range 0-" +
					(m_Records.size()-1));

		m_CurrentIndex = index;
		// Until a record is appended or selected, the current record is null and put or get fail.
		m_Record = m_Records.get(m_CurrentIndex);
	}

	public int getCurrentIndex ()
	{
		return m_CurrentIndex;
	}

	public boolean hasNext ()
	{
		// With no records this is false, since 0 < -1 fails.
		return m_CurrentIndex < (m_Records.size() - 1);
	}

	public void next ()
	{
		if (hasNext())
		{
			m_CurrentIndex++;
			m_Record = m_Records.get(m_CurrentIndex);
		}
		else throw new IndexOutOfBoundsException("No more records available");
	}

	public void appendRecord ()
	{
		m_Record = new DataRecord(m_Schema);
		m_CurrentIndex = m_Records.size();
		m_Records.add(m_Record);
	}

	public void put (String name, Object value)
	{
		put(m_Schema.getColumnIndex(name), value);
	}

	public void put (int index, Object value)
	{
		m_Record.setData(index, value);
	}

	public Object get (String name)
	{
		return get(m_Schema.getColumnIndex(name));
	}

	public Object get (int index)
	{
		return m_Record.getData(index);
	}

	public DataTable getTable ()
	{
		// The array holds the same record objects, so later puts still change them.
		DataRecord[] data = new DataRecord[m_Records.size()];
		m_Records.toArray(data);
		return new DataTable(m_Name, m_Schema, data);
	}

	private final String m_Name;
	private final DataSchema m_Schema;
	private final List<DataRecord> m_Records = new ArrayList<DataRecord>();
	private DataRecord m_Record;
	private int m_CurrentIndex;
}
