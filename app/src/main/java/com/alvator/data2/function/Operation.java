/*
 * Pairs a field name with the Function applied to it, and takes its result type from that
 * function. Both fields are protected, so subclasses can read and set them.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

public class Operation {

	public Operation(String input, Function function) {
		m_Field = input;
		m_Function = function;
	}
	
	public String getField() {
		return m_Field;
	}
	
	public Function getFunction() {
		return m_Function;
	}
	
	public DataType getResultType(DataType dataType) {
		return m_Function.getResultType(dataType);
	}

	protected String m_Field;
	protected Function m_Function;
}
