/*
 * Looks up a function by data type and name, and supplies three lists of selectable functions;
 * LocalFunctionFactory backs it with FunctionFactory's static tables.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public interface IFunctionFactory {
	public Function getFunction(DataType dataType, String functionName);
	public Function[] getAll();
	public Function[] getAllWithRecord();
	public Function[] getAllCube();
}
