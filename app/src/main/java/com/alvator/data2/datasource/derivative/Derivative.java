package com.alvator.data2.datasource.derivative;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;

/**
	<p>
	This interface represents a class that will retrieve a set of
	data from a data source and eventually return that data back
	through a DataListener; however, implementors of this interface
	can be used inside a DerivedDataSource object (more or less as
	a plugin or widget) by any data transformation that wishes to
	extend the schema to contain new columns of data.
	</p><p>
	Note that there should be no requirement that the data source
	must send the exact same set of records from parent - if the
	derivative represents a data cleaning function, then it may
	actually send fewer (or more) records.
	</p>
*/
public
interface Derivative {

/*
Creates a derivative specific DerivativeContext and returns it.
*/
	public abstract
	DerivativeContext init(PushContext pushContext);

/*
This should be the number of columns produced by this class.
*/
	public abstract
	int getColumnCount();

	/**
	 * colOffset runs from 0 up to getColumnCount() minus one.
	 */
	public abstract
	String getColumnName(int colOffset);

	/**
	 * Types go in the same order as getColumnName.
	 */
	public abstract
	DataType getColumnType(int colOffset);

/*
add any parameters needed by this derivative to the argument map
*/
	public abstract
	void getParameters(ArgumentMap args);
}
