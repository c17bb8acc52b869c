/*
 * Data cache that rebuilds its table from the report's data source definition of the same name.
 * reset resolves every declared parameter, builds a new DataTable through the data source manager
 * and rewinds the record index to 0. filter wraps matching rows in a new cache under the same
 * name.
 */
package com.alvator.report2.data;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataTable;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.logical.OverrideReportSubstitution;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.raw.model.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCache extends AbstractDataCache
{
	public DataCache(String name) throws DataException
	{
		super(name);
	}

	public DataCache(String name, Map<String, String> map) throws DataException
	{
		super(name, map);
	}

	public DataCache(String name, DataTable dataTable)
	{
		super(name, dataTable);
	}

	/**
	 * A null map counts as empty. Caller entries are copied into the push context as they are,
	 * even undeclared ones, and also act as overrides while definition values are substituted.
	 */
	@Override
	public void reset(Map<String, String> params) throws DataException
	{
		if (params == null)
		{
			params = new HashMap();
		}
		m_Log.info("reset(" + params.entrySet().toString() + ")");
		try
		{
			DataSourceManager dsm = RenderContainer.get(
				DataSourceManager.class);
			RenderStack rs = RenderStack.current();
			DataSource ds = rs.getDataSource(m_Name);
			if (ds == null)
			{
				throw new DataException("No datasource " + m_Name + " to reload from");
			}
			IDataSource dataSource = dsm.getDataSource(dsm,
				ds.getDataSourceName());

			List<Parameter> paramDefs =
				dataSource.getParameters();

			m_HasParameters = paramDefs.size() > 0;

			DefaultPushContext context = new DefaultPushContext();
			OverrideReportSubstitution sub =
				new OverrideReportSubstitution(params);
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				context.setParameter(entry.getKey(), entry.getValue());
			}
			// For each declared parameter the first value found wins: the substituted definition
			// value if non-empty, then the render stack property, then the declared default. A
			// parameter with none of these is left unset.
			for (Parameter param : paramDefs)
			{
				String paramName = param.getName();
				com.alvator.report2.raw.model.Parameter
					dsParam = ds.getParameter(paramName);
				String value = null;
				if (dsParam != null)
				{
					value = dsParam.getValue();
					value = ArgumentMap.substitute(value, sub);
					if (StringUtil.isEmpty(value))
					{
						value = null;
					}
				}
				if (value == null)
				{
					value = rs.getProperty(paramName);
				}
				if (value == null)
				{
					value = param.getDefaultValue();
				}
				if (value != null)
				{
					context.setParameter(paramName, value);
				}
			}
			// Table, schema and index are replaced only after a successful build, so a failure
			// leaves the previous table in place. m_HasParameters has already been updated above.
			m_Table = DataTable.build(context, dataSource);
			m_Schema = m_Table.getSchema();
			m_RecordIndex = 0;
		}
		catch (Exception ex)
		{
			// The exception is logged and rethrown to the caller.
			m_Log.error("Error in resetCache: " + ex, ex);
			throw ex;
		}
	}

	@Override
// ok this is a kludge, it makes a filtered datatable and then wraps it in a DataCache
	public IDataCache filter(String columnName, Object value)
	{
		// Rows are selected across the table's whole group tree, not the current group. Calling
		// reset on the returned cache rebuilds it from the full source by name, dropping the
		// filter.
		int column = getColumnIndex(columnName);
		DataTable newTable = m_Table.select(m_Table.getGroups(), column, value);
		return new DataCache(m_Name, newTable);
	}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataCache.class);
}
