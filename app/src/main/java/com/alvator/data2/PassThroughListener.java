/*
 * Forwards each listener event to a wrapped DataListener. startData and endData receive the source
 * given at construction instead of the one passed in, and getAdapter exposes that same source and
 * nothing else.
 */
package com.alvator.data2;

public class PassThroughListener implements DataListener2
{
	private final DataListener m_DataListener;
	private final IDataSource m_DataSource;

	
	public PassThroughListener(IDataSource source, DataListener listener)
	{
		m_DataListener = listener;
		m_DataSource = source;
	}
	
	public <T> T getAdapter(Class<T> cls)
	{
		if (cls == IDataSource.class) return cls.cast(m_DataSource);
		return null;
	}
	
	public void startData(IDataSource source)
	{
		m_DataListener.startData(m_DataSource);
	}
	
	public void startGroup(DataGroup group)
	{
		m_DataListener.startGroup(group);
	}
	
	public boolean processRecord(DataRecord record)
	{
		return m_DataListener.processRecord(record);
	}
	
	public void endGroup(DataGroup group)
	{
		m_DataListener.endGroup(group);
	}
	
	public void endData(IDataSource source)
	{
		m_DataListener.endData(m_DataSource);
	}
	
}
