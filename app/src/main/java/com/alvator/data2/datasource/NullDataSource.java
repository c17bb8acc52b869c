package com.alvator.data2.datasource;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

/**
 * A data source with no columns and no records: a push sends only startData and endData.
 */
public class NullDataSource extends AbstractDataSource
{
	private final DataSchema m_Schema = new DataSchema();

	@Override
	public String getName()
	{
		return "";
	}

	@Override
	public String getDescription()
	{
		return "";
	}

	@Override
	public String getType()
	{
		return "Null";
	}

	@Override
	public DataSchema getSchema()
	{
		return m_Schema;
	}

	@Override
	public void pushTo(PushContext cxt, DataListener dl)
	{
		dl.startData(this);
		dl.endData(this);
	}
}
