/*
 * Base for record caches over a DataTable that serve both as an IDataSource and as a cursor-style
 * IDataCache. The name-only and offsets constructors call the subclass's reset to load m_Table and
 * m_Schema, while the table constructor takes an already loaded table. Source-level calls such as
 * getSchema, getType and pushTo delegate to the table. hasNext, next, moveToRow and the
 * current-record getters work on m_RecordIndex. Several value getters log failures and return null
 * or -1 rather than throwing.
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

/**
 * List orders always start at 0.
 */

public abstract class AbstractDataCache implements IDataSource, IDataCache
{
	public AbstractDataCache(String name)
	throws DataException
	{
		m_Name = name;
		reset(null);
	}
	
	public AbstractDataCache(String name, Map<String,String> offsets)
	throws DataException
	{
		m_Name = name;
		reset(offsets);
	}
	
	public AbstractDataCache(String name, DataTable table)
	{
		m_Name = name;
		m_Table = table;
		m_Schema = m_Table.getSchema();
	}
	
	/**
	 * Load the cache based on the state passed in the offsets parameter.
	 */
	// TODO maybe instead of passing in a map of offsets, somehow return
	// strings which are then used as part of a prepared statement for a
	// JDBC data source.
	public abstract void reset(Map<String,String> offsets)
	throws DataException;
	
	/**
	 * Return a data cache that holds only records where the specified
	 * column matches the supplied value.
	 */
	public abstract IDataCache filter(String pattern, Object value);

	/**
	 * Only a request for IAdaptable.class returns this; every other class yields null.
	 */
	public <T> T getAdapter(Class<T> cls)
	{
		if (cls == IAdaptable.class)
		{
			return cls.cast(this);
		}
		return null;
	}

	public String getName()
	{
		return m_Name;
	}
	
	public String getDescription()
	{
		return m_Table.getDescription();
	}

	public List<Parameter> getParameters()
	{
		return Collections.<Parameter>emptyList();
	}
	
	public DataSchema getSchema()
	{
		return m_Table.getSchema();
	}
	
	public String getType()
	{
		return m_Table.getType();
	}
	
	public GroupNode getGroup()
	{
		// the group of the table is the group of this data source
		return m_Table.getGroups();
	}
	
	public DataTable getDataTable()
	{
		return m_Table;
	}
	
	public void pushTo(PushContext context, DataListener listener)
	{
		m_Table.pushTo(context, listener);
	}
	
	public void reset()
	throws DataException
	{
		reset(null);
	}
	
	public boolean hasParameters()
	{
		return m_HasParameters;
	}

	public int getRecordIndex()
	{
		return m_RecordIndex;
	}

	public int getRecordCount()
	{
		// A null table counts as zero records here, while hasNext and the getters dereference
		// m_Table directly.
		return (m_Table == null) ?0 : m_Table.getRecordCount();
	}

	/**
	 * True only for indexes 0..count-1. With 3 records, indexes 0, 1 and 2 qualify, while 3 and -1
	 * do not.
	 */
	public boolean hasNext()
	{
		return ((m_RecordIndex >= 0) && (m_RecordIndex < m_Table.getRecordCount()));
	}

	/**
	 * Advances one step past the last record and then stops. With 3 records, index 2 moves to 3,
	 * where hasNext turns false and further calls leave it at 3.
	 */
	public void next()
	{
		if (hasNext())
		{
			m_RecordIndex++;
		}
	}

	public boolean isGroupStart()
	{
		return isGroupStart(m_Table.getGroups());
	}

	/**
	 * Searches the group tree depth-first for a node that starts exactly at the current index. A
	 * node starting after the index, or stopping before it, is pruned along with its children.
	 * Example: at index 5 with root 0..9 and children 0..4 and 5..9, the root fails on start but
	 * covers 5, so its children are checked and the second child matches.
	 */
	private boolean isGroupStart(GroupNode group)
	{
		int start = group.getStart();
		if (start == m_RecordIndex)
		{
			return true;
		}
		else if (start > m_RecordIndex)
		{
			return false;
		}
		int stop = group.getStop();
		if (stop < m_RecordIndex)
		{
			return false;
		}

		if (group.hasChildren())
		{
			Iterator it = group.getChildIterator();
			while (it.hasNext())
			{
				GroupNode child = (GroupNode)it.next();
				if (isGroupStart(child))
				{
					return true;
				}
			}
		}
		return false;
	}

	public String getColumnName(int col)
	{
		return m_Schema.getColumnName(col);
	}
	
	public int getColumnIndex(String colName)
	{
		return m_Schema.getColumnIndex(colName);
	}
	
	/**
	 * Any Throwable from the column lookup or record access is logged and returned as null, so
	 * null does not tell an error apart from a stored null value.
	 */
	public Object getObject(int row, String columnName)
	{
		try
		{
			int col = getColumnIndex(columnName);
			return m_Table.getRecord(row).getData(col);
		}
		catch (final Throwable exc)
		{
			m_Log.error("getValue(" + row + "," + columnName + ") error: " + exc);
			return null;
		}
	}

	public Object getObject(int row, int column)
	{
		try
		{
			return m_Table.getRecord(row).getData(column);
		}
		catch (final Throwable exc)
		{
			m_Log.error("getValue(" + row + "," + column + ") error: " + exc);
			return null;
		}
	}
	
	public Object[] getUniqueValues(String columnName)
	{
		return m_Table.getUniqueValues(columnName);
	}
	
	/**
	 * Clamps into 0..count-1. With 5 records, -3 becomes 0 and 8 becomes 4. With no records the
	 * index becomes -1, where hasNext is false.
	 */
	public void moveToRow(int recno)
	{
		if (recno < 0)
		{
			recno = 0;
		}
		m_RecordIndex = Math.min(recno, getRecordCount()-1);
	}
	
	/**
	 * Return a DataRecord that you can hold onto and still reference later.
	 */
	public DataRecord getRecord()
	{
		return m_Table.getRecord(m_RecordIndex);
	}
	
	public Object getObject(String columnName)
	{
		try
		{
			int columnIndex = getColumnIndex(columnName);

			DataRecord record = m_Table.getRecord(m_RecordIndex);
			return record.getData(columnIndex);
		}
		catch (final Throwable exc)
		{
			m_Log.error("getObject(" + columnName + ") error: " + exc);
			return null;
		}
	}
	
	public String getString(String columnName)
	{
		try
		{
			int columnIndex = getColumnIndex(columnName);

			DataRecord record = m_Table.getRecord(m_RecordIndex);
			Object value = record.getData(columnIndex);
			// Formats the raw value through the schema using the column's DataType, so the text
			// follows the schema's formatting rather than the value's toString.
			DataType dt = m_Schema.getColumnType(columnIndex);
			return m_Schema.format(dt, value);
		}
		catch (final Throwable exc)
		{
			m_Log.error("getString(" + columnName + ") error: " + exc);
			return null;
		}
	}
	
	public int seekTo(String columnName, Object value)
	{
		try
		{
			int columnIndex = getColumnIndex(columnName);

			// The search always starts at row 0, and whatever seek returns becomes the current
			// index. On an exception the index is left unchanged and -1 is returned.
			m_RecordIndex = m_Table.seek(0, columnIndex, value);
			
			return m_RecordIndex;
		}
		catch (final Throwable exc)
		{
			m_Log.error("seekTo(" + columnName + "," + value + ") error: " + exc);
			return -1;
		}
	}
	
	public Object lookup(String searchColumnName, Object key, String returnColumnName)
	{
		try
		{
			// Only DataException is caught, so any other exception from the table reaches the
			// caller.
			return m_Table.lookup(searchColumnName, key, returnColumnName);
		}
		catch (final DataException exc)
		{
			m_Log.warn("Can't lookup(" + searchColumnName + "," + key + "," + returnColumnName + "): " + exc, exc);
			return null;
		}
	}
	
	protected String m_Name;
	protected DataTable m_Table;
	protected DataSchema m_Schema;
	/**
	 * Defaults to 0 unless a subclass sets it, and it is read by every cursor method.
	 */
	protected int m_RecordIndex;
	protected boolean m_HasParameters;

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(AbstractDataCache.class);
}
