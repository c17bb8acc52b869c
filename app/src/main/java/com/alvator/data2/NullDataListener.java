/*
 * Ignores every event and returns true from processRecord, so pushes continue to the end.
 * getAdapter yields itself only for IAdaptable and null otherwise.
 */
package com.alvator.data2;

import com.alvator.arch.IAdaptable;

public class NullDataListener implements DataListener2
{

	@Override
	public <T> T getAdapter(Class<T> cls)
	{
		if (cls == IAdaptable.class)
		{
			return cls.cast(this);
		}
		return null;
	}

	@Override
	public void startData(IDataSource data)
	{
	}

	@Override
	public void startGroup(DataGroup group)
	{
	}

	@Override
	public boolean processRecord(DataRecord record)
	{
		return true;
	}

	@Override
	public void endGroup(DataGroup group)
	{
	}

	@Override
	public void endData(IDataSource data)
	{
	}

}
