/*
 * Creates an IDataSet for a level, key and name; DataSet.Factory builds plain DataSet instances.
 */
package com.alvator.data2.olap;

public interface DataSetFactory
{
	public IDataSet	create(Level a_Level, Object a_Key, String a_Name);
}
