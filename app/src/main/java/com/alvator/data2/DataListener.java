package com.alvator.data2;

/**
 * Receives the records a data source pushes: startData, then records (inside startGroup/endGroup
 * pairs where the source groups them), then endData.
 */
public interface DataListener
{
	public void startData(IDataSource ds);

	public void startGroup(DataGroup group);

	/**
	 * @return false to ask the source to stop sending records
	 */
	public boolean processRecord(DataRecord record);

	public void endGroup(DataGroup group);

	public void endData(IDataSource ds);
}
