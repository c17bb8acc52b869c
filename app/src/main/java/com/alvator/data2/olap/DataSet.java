/*
 * Represents one group of records at a level, identified by a key and a name. It collects record
 * positions in an Index and computes functions and measure values over those records.
 */
package com.alvator.data2.olap;

import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.function.Function;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class DataSet implements IDataSet
{
	public DataSet(
		Level		a_Level, 
		Object		a_Key, 
		String		a_Name)
	{
		m_Level = a_Level;
		m_Key = a_Key;
		m_Name = a_Name;
	}
	
	public Level getLevel()
	{ return(m_Level); }
	
	public Object getKey()
	{ return(m_Key); }
	
	public String getName()
	{ return(m_Name); }
	
	/**
	 * Records the position of a record that belongs to this set.
	 */
	public void add(int a_Index)
	{ m_Index.add(a_Index); }
	
	public void dump(PrintWriter a_PW)
	{ a_PW.println("\tSet " + m_Key + " : " + m_Index); }
	
	public Index getIndex()
	{ return(m_Index); }

	public TreeNode buildTreeNode(TreeNode a_Parent, Index a_Index)
	{ return(new TreeNode(a_Parent, this, a_Index)); }
	
	/**
	 * A negative measure index means the measure is not available and raises DataException.
	 * Otherwise the result over this set's records is stored under the measure, replacing any
	 * earlier value.
	 */
	public void buildMeasure(DataRecord[] a_Records, Measure a_Measure) throws DataException
	{
		Function l_Function = a_Measure.getFunction();
		
		int	l_Index = a_Measure.getIndex();
		
		if(l_Index >= 0)
			m_MeasureValues.put(a_Measure, m_Index.getResult(l_Function, a_Records, l_Index));
		else
			throw new DataException("Measure " + a_Measure.getName() + " not available");
	}
	
	@Override
	public void apply(Function a_Function, DataRecord[] a_Records, int a_Index)
	{ m_Index.apply(a_Function, a_Records, a_Index); }

	/**
	 * Produces plain DataSet instances.
	 */
	public static class Factory implements DataSetFactory
	{
		@Override
		public IDataSet	create(Level a_Level, Object a_Key, String a_Name)
		{ return(new DataSet(a_Level, a_Key, a_Name)); }
	}
	
	private final Level				m_Level;
	private final Object			m_Key;
	private final String			m_Name;
	private final Index				m_Index = new Index();
	
	private Map<Measure, Object>		m_MeasureValues = new HashMap<Measure, Object>();
}
