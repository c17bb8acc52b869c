/*
 * Implements IFunctionFactory on top of FunctionFactory's static maps and arrays. Lookups always
 * return a fresh clone, and each list method copies the static arrays into a new array on every
 * call.
 */
package com.alvator.data2.function;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataType;

import java.util.ArrayList;
import java.util.List;

public class LocalFunctionFactory implements IFunctionFactory {

	public Function getFunction(DataType dataType, String name) {
		Function func = FunctionFactory.getFunction(dataType, name);
		// An unknown name is logged and replaced by NullFunction, which FunctionFactory returns
		// for a null name, so this method never returns null.
		if (func == null) {
			m_Log.warn("No function \"" + name + "\" found");
			func = FunctionFactory.getFunction(dataType, null);
		}
		return (Function)func.clone();
	}
	
	public Function[] getAll() {
		List<Function> list = new ArrayList<Function>();
		for (Function function : FunctionFactory.ALL)
			list.add(function);
		// toArray with a zero-length array allocates a new array of the right size. Callers may
		// change the array without touching FunctionFactory.ALL, but its elements are still the
		// shared prototypes.
		return list.toArray(FN_ARRAY);
	}
	
	public Function[] getAllCube() {
		List<Function> list = new ArrayList<Function>();
		for (Function function : FunctionFactory.ALL)
			list.add(function);
		// ALL followed by CUBE gives 24 entries. YTD and MTD are in both CUBE and RECORD, so each
		// of those lists ends with them.
		for (Function function : FunctionFactory.CUBE)
			list.add(function);
		return list.toArray(FN_ARRAY);
	}
	
	public Function[] getAllWithRecord() {
		List<Function> list = new ArrayList<Function>();
		for (Function function : FunctionFactory.ALL)
			list.add(function);
		for (Function function : FunctionFactory.RECORD)
			list.add(function);
		return list.toArray(FN_ARRAY);
	}
	
	private static final Function[] FN_ARRAY = new Function[0];
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LocalFunctionFactory.class);
}
