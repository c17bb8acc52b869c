/*
 * Fixed view of a DataTable whose record index starts at 0 and is never changed by this class;
 * reset, next, moveToRow and seekTo all throw UnsupportedOperationException. Column names resolve
 * through the schema captured at construction. Value getters catch any Throwable, log it and
 * return null. The cache declares no parameters.
 */
package com.alvator.report2.data;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.data2.DataException;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.GroupNode;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReadOnlyDataCache implements IDataSource, IDataCache
{
	public ReadOnlyDataCache(String name, DataTable dt)
	{
		m_Name = name;
		m_Table = dt;
		// The schema is captured once; getSchema still asks the table each time.
		m_Schema = m_Table.getSchema();
	}

	@Override
	public <T> T getAdapter(Class<T> clazz)
	{
		// Only a request for IAdaptable returns this object; any other class, IDataCache included,
		// gives null.
		if (clazz == IAdaptable.class)
		{
			return clazz.cast(this);
		}
		return null;
	}

	@Override
	public String getName()
	{
		return m_Name;
	}

	@Override
	public String getDescription()
	{
		return m_Table.getDescription();
	}

	public List<Parameter> getParameters()
	{
		return Collections.emptyList();
	}

	@Override
	public boolean hasParameters()
	{
		return false;
	}

	public DataSchema getSchema()
	{
		return m_Table.getSchema();
	}

	public String getType()
	{
		return m_Table.getType();
	}

	public void pushTo(PushContext context, DataListener listener)
	{
		m_Table.pushTo(context, listener);
	}

	@Override
	public void reset() throws DataException
	{
		// Always throws, by way of reset(null).
		reset(null);
	}

	public void reset(Map<String, String> map)
	{
		throw new UnsupportedOperationException("Can't reset a " +
			"ReadOnlyDataCache");
	}

	@Override
	public int getRecordIndex()
	{
		return m_RecordIndex;
	}

	public int getRecordCount()
	{
		if (m_Table == null)
		{
			return 0;
		}
		return m_Table.getRecordCount();
	}

	public boolean hasNext()
	{
		// With the index fixed at 0, this is true exactly when the table has at least one record.
		return m_RecordIndex >= 0 && m_RecordIndex < m_Table.getRecordCount();
	}

	public void next()
	{
		throw new UnsupportedOperationException("Can't advance a " +
			"ReadOnlyDataCache");
	}

	public boolean isGroupStart()
	{
		GroupNode sg = m_Table.getGroups();
		return isGroupStart(sg);
	}

	/**
	 * Searches the group tree for a node covering the index that starts at it, skipping without
	 * descent any node that starts after it or ends before it. Example: root 10..29 with children
	 * 10..19 and 20..29 at index 20. The root starts at 10 and covers 20, so its children are
	 * checked. 10..19 ends before 20, but 20..29 starts at it, giving true.
	 */
	private boolean isGroupStart(GroupNode sg)
	{
		int sgStart = sg.getStart();
		if (sgStart == m_RecordIndex)
		{
			return true;
		}
		if (sgStart > m_RecordIndex)
		{
			return false;
		}
		int sgStop = sg.getStop();
		if (sgStop < m_RecordIndex)
		{
			return false;
		}
		if (sg.hasChildren())
		{
			Iterator<GroupNode> iter = sg.getChildIterator();
			while (iter.hasNext())
			{
				sg = iter.next();
				if (isGroupStart(sg))
				{
					return true;
				}
			}
		}
		return false;
	}

	public String getColumnName(int index)
	{
		return m_Schema.getColumnName(index);
	}

	public int getColumnIndex(String name)
	{
		return m_Schema.getColumnIndex(name);
	}

	public Object[] getUniqueValues(String columnName)
	{
		return m_Table.getUniqueValues(columnName);
	}

	/**
	 * Any error, such as a bad row or column, is logged and gives null.
	 */
	public Object getObject(int rix, String col)
	{
		try
		{
			int colix = getColumnIndex(col);
			DataRecord dr = m_Table.getRecord(rix);
			return dr.getData(colix);
		}
		catch (Throwable t)
		{
			m_Log.error("getValue(" + rix + "," + col + ") error: " + t);
			return null;
		}
	}

	public Object getObject(int rix, int colix)
	{
		try
		{
			DataRecord dr = m_Table.getRecord(rix);
			return dr.getData(colix);
		}
		catch (Throwable t)
		{
			m_Log.error("getValue(" + rix + "," + colix + ") error: " + t);
			return null;
		}
	}

	public GroupNode getGroup()
	{
		return m_Table.getGroups();
	}

	public DataTable getDataTable()
	{
		return m_Table;
	}

	public void moveToRow(int row)
	{
		throw new UnsupportedOperationException("Can't move the index of a ReadOnlyDataCache");
	}

	/**
	 * Unlike the value getters, errors from the table propagate here.
	 */
	public DataRecord getRecord()
	{
		return m_Table.getRecord(m_RecordIndex);
	}

	public Object getObject(String col)
	{
		try
		{
			int colix = getColumnIndex(col);
			DataRecord dr = m_Table.getRecord(m_RecordIndex);
			return dr.getData(colix);
		}
		catch (Throwable t)
		{
			m_Log.error("getObject(" + col + ") error: " + t);
			return null;
		}
	}

	public String getString(String col)
	{
		try
		{
			int colix = getColumnIndex(col);
			DataRecord dr = m_Table.getRecord(m_RecordIndex);
			Object data = dr.getData(colix);
			DataType dt = m_Schema.getColumnType(colix);
			// The raw value is formatted by the schema according to the column's type.
			return m_Schema.format(dt, data);
		}
		catch (Throwable t)
		{
			m_Log.error("getString(" + col + ") error: " + t);
			return null;
		}
	}

	public int seekTo(String column, Object value)
	{
		throw new UnsupportedOperationException("Can't move the index of a ReadOnlyDataCache");
	}

	public IDataCache filter(String columnName, Object value)
	{
		// The result is a mutable DataCache over the selected rows, not a read-only one.
		int column = getColumnIndex(columnName);
		DataTable newTable = m_Table.select(m_Table.getGroups(), column, value);
		return new DataCache(m_Name, newTable);
	}

	public Object lookup(String rsKey, Object value, String column)
	{
		try
		{
			return m_Table.lookup(rsKey, value, column);
		}
		catch (DataException ex)
		{
			// Lookup failures are logged as warnings with the stack trace and give null.
			m_Log.warn("Can't lookup(" + rsKey + "," + value + "," + column + "): " + ex, ex);
			return null;
		}
	}

	private String m_Name;
	private DataTable m_Table;
	private DataSchema m_Schema;
	/**
	 * Never assigned in this class, so it stays 0.
	 */
	private int m_RecordIndex;
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ReadOnlyDataCache.class);
}
