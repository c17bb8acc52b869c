/*
 * Pushes a data source and keeps only the record at a zero-based position. getRecord runs the push
 * and returns null when that position is never reached.
 */
package com.alvator.data2;

public class RecordExtractor
	implements DataListener
{
	private final int m_Index;
	private int m_Count;
	private DataRecord m_Record;

	
	public static DataRecord getRecord(IDataSource ds, int index)
		throws DataException
	{
		return getRecord(new DefaultPushContext(), ds, index);
	}
	
	public static DataRecord getRecord(PushContext pc, IDataSource ds, int index)
		throws DataException
	{
		RecordExtractor listener = new RecordExtractor(index);
		ds.pushTo(pc, listener);
		return listener.getRecord();
	}
	
	public RecordExtractor(int index)
	{
		m_Index = index;
	}
	
	
	public void startData(IDataSource source)
	{
		m_Count = 0;
	}
	
	
	public void startGroup(DataGroup group)
	{
	}
	
	
	public boolean processRecord(DataRecord record)
	{
		if (m_Count == m_Index)
		{
			m_Count++;
			m_Record = record;
			// Returning false after the capture signals the push to end early. With index 2, the
			// third record is kept.
			return false;
		}
		m_Count++;
		return true;
	}
	
	
	public void endGroup(DataGroup group)
	{
	}
	
	
	public void endData(IDataSource source)
	{
	}
	
	
	public DataRecord getRecord()
	{
		return m_Record;
	}
}
