/*
 * A data source that also exposes its name, schema, indexed records and group tree. It answers
 * seek, select and aggregate queries (max, min, sums, average, count, variance, deviation) by
 * column index, mostly scoped to a GroupNode.
 */
package com.alvator.data2;

public interface IDataTable extends IDataSource
{
	String getName();
	
	DataSchema getSchema();

	void pushTo(DataListener listener);

	int getRecordCount();
	
	DataRecord getRecord(int index);
	
	GroupNode getGroups();

	int seek(GroupNode node, int column, Object value);
	
	int seek(int column, int rid, Object value);
	
	IDataTable select(GroupNode node, int column, Object value);
	
	Object max(GroupNode node, int column);
	
	Object min(GroupNode node, int column);
	
	Number sum(GroupNode node, int column);

	Number sumDates(GroupNode node, int column);

	Number average(GroupNode node, int column);
	
	Integer count(GroupNode node, int column);
	
	Number variance(GroupNode node, int column);
	
	Number standardDeviation(GroupNode node, int column);
}
