/*
 * Stores the settings of a duplicate-removal step as user properties: whether input arrives
 * sorted, and the names of the columns that decide equality. Records pass through with their
 * schema unchanged.
 */
package com.alvator.data2.datasource.processor.remdup;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.ensemble.canvas.DataStoreGO;

public class DuplicateNode extends ProcessorNode
{
	public DuplicateNode()
	{
		super();
	}
	
	/**
	 * Also runs DataStoreGO.initNode, which the no-argument constructor skips.
	 */
	public DuplicateNode(boolean isInputSorted, String[] cols)
	{
		super();
		
		setInputSorted(isInputSorted);
		setTests(cols);
		
		DataStoreGO.initNode(this);
	}
	
	@Override
	public String getProcessorType()
	{
		return "RemoveDuplicates";
	}
	
	@Override
	public DataSchema getSchema(DataSchema source)
	{
		return source;
	}
	
	public boolean isInputSorted()
	{
		return isUserProperty("InputSorted");
	}
	
	public void setInputSorted(boolean value)
	{
		setUserProperty("InputSorted", value);
	}
	
	/**
	 * Splits the comma-joined string written by setTests, so a column name containing a comma
	 * comes back as two names.
	 */
	public String[] getTests()
	{
		String val = getUserProperty("Tests");
		return val.split(",");
	}
	
	public void setTests(String[] values)
	{
		String val = StringUtil.concat(values, ',');
		setUserProperty("Tests", val);
	}
}
