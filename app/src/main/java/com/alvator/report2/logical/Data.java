/*
 * Read access to a current record: its field values by name, the record, its table and group, its
 * index and the record count. It also gives aggregate Functions (min, max, count, sum, average,
 * variance, standard deviation) over a named field. Each aggregate has a second overload that also
 * takes a from name.
 */
package com.alvator.report2.logical;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.report2.data.function.Function;

public interface Data
{	
	public Object getObject(String name);
	public String getString(String name);
	
	public DataRecord getDataRecord();
	
	public DataTable getDataTable();
	
	public GroupNode getGroup();
	
	public int getRecordIndex();
	public int getRecordCount();
	
	public Function getMin(String name);
	public Function getMin(String name, String from);
	
	public Function getMax(String name);
	public Function getMax(String name, String from);
	
	public Function getCount(String name);
	public Function getCount(String name, String from);
	
	public Function getSum(String name);
	public Function getSum(String name, String from);
	
	public Function getAverage(String name);
	public Function getAverage(String name, String from);
	
	public Function getVariance(String name);
	public Function getVariance(String name, String from);
	
	public Function getStandardDeviation(String name);
	public Function getStandardDeviation(String name, String from);
}
