package com.alvator.data2.datasource.derivative;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

/**
	<p>
	Contexts are designed to wrap a derivative for use of the
	derivative with a specific data push.
	</p>
*/
public
interface DerivativeContext {

/**
	<p>
	Start pushing the derivative contents based on the parent's
	data.  Context implementors should pull
	all of the data out of the parent's schema that they expect
	to need; data source implementors that wish to maintain the
	data source schema can bind to the schema sent by the parent.
	</p>
*/
	public abstract
	void startData(PushContext pctx, DataSchema pschema, DataSchema dschema);

/*
This is where each row's incoming data will first arrive.
*/
	public abstract
	void setData(DataRecord record);

/**
	<p>
	Gives the parent access to the number of rows this derivative
	produces for the current record.
	</p>
*/
	public abstract
	int getRowCount();

/**
	<p>
	Get the data for the row (computed or otherwise) from this
	derivative context.  The first parameter indicates the logical
	row for the computed column; the values are written into the
	output array.
	</p>
*/
	public abstract
	void getData(int rowOffset, Object[] outData);

	/**
	 * Called once after the last record; contexts release data held for the push.
	 */
	public abstract
	void endData();

}
