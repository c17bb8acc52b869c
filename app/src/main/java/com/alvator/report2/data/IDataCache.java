/*
 * Cursor over a data table for report rendering. It holds a current record index that can be
 * advanced, moved or sought, reads values by row and column or from the current record, and
 * exposes groups, lookups and filtering. Extending IDataSource lets a cache be used wherever a
 * data source is expected.
 */
package com.alvator.report2.data;

import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.data2.IDataSource;
import com.alvator.js.WrapWithDoPrivileged;
import com.alvator.report2.data.function.Function;

import java.util.Map;

@WrapWithDoPrivileged
public interface IDataCache extends IDataSource, Function.IDataHolder
{
	void reset() throws DataException;

	void reset(Map<String, String> params) throws DataException;

	boolean hasParameters();

	int getRecordCount();

	int getRecordIndex();

	boolean hasNext();

	void next();

	boolean isGroupStart();

	String getColumnName(int column);

	int getColumnIndex(String name);

	Object[] getUniqueValues(String column);

	Object getObject(int row, String column);

	Object getObject(int row, int column);

	void moveToRow(int row);

	DataRecord getRecord();

	GroupNode getGroup();

	DataTable getDataTable();

	Object getObject(String column);

	String getString(String column);

	int seekTo(String column, Object value);

	Object lookup(String rsKey, Object value, String column);

	/**
	 * Both implementations shown here answer with a new DataCache over the selected rows.
	 */
	IDataCache filter(String column, Object value);
}
