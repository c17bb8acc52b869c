/*
 * Builds Measures on a cube from name, function-name and pattern strings supplied by index through
 * a MeasureInfoSet. Function names are resolved through the IFunctionFactory obtained from Elixir.
 */
package com.alvator.data2.olap;

import com.alvator.arch.Elixir;
import com.alvator.data2.DataType;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.IFunctionFactory;

public class CubeHelper
{
	/**
	 * getFunctionInfo must return an array indexed by NAME, FUNCTION_NAME and PATTERN.
	 */
	public static interface MeasureInfoSet
	{
		public static final int NAME = 0;
		public static final int FUNCTION_NAME = 1;
		public static final int PATTERN = 2;
		
		public Cube getCube();
		public int getCount();
		public String[] getFunctionInfo(int i);
	}

	public static Measure[] buildMeasures(MeasureInfoSet a_Info)
	{
		IFunctionFactory	l_FunctionFactory = Elixir.get(IFunctionFactory.class);
		
		Measure[] l_Measures = new Measure[a_Info.getCount()];
		
		Cube l_Cube = a_Info.getCube();
		// The assert only runs when Java assertions are enabled; otherwise a null cube fails at
		// createMeasure.
		assert(l_Cube != null);
		
		for (int i=0; i<l_Measures.length; i++)
		{
			String[]	l_Strs = a_Info.getFunctionInfo(i);
			
			// Every function is resolved for CUBE_DATA_TYPE, so measures always work on doubles.
			Function	l_Function = l_FunctionFactory.getFunction(CUBE_DATA_TYPE, l_Strs[MeasureInfoSet.FUNCTION_NAME]);
			l_Measures[i] = l_Cube.createMeasure(l_Strs[MeasureInfoSet.NAME], l_Function, l_Strs[MeasureInfoSet.PATTERN]);
		}
		
		return l_Measures;
	}

	public static final DataType	CUBE_DATA_TYPE = DataType.DOUBLE;
}
