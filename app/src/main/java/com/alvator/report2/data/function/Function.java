/*
 * Base for column aggregates over a DataTable: a holder supplies the table, the current group and
 * the current record index, and each subclass maps its four methods to a whole-table range, a
 * per-group range and two running ranges. The table is read once in the constructor, while the
 * group and index are asked for on every call.
 */
package com.alvator.report2.data.function;

import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;

public abstract class Function {
	/**
	 * Shared instance whose four methods all return null.
	 */
	public static final Function NULL = new Null();
	
    public interface IDataHolder {
    	GroupNode getGroup();
    	int getRecordIndex();
    	DataTable getDataTable();
    }
    
	// =========================================================
	// CONSTRUCTORS
	// ---------------------------------------------------------
	protected Function() {
	}

    public Function(IDataHolder dataSink, int fieldIndex) {
    	m_DataSink = dataSink;
    	// Read once here, so the holder must already have its table when the function is built.
    	m_DataTable = dataSink.getDataTable();
    	m_FieldIndex = fieldIndex;
    }
    
	// =========================================================
	// INTERFACE METHODS
	// ---------------------------------------------------------
    public abstract Object getValueOverAll();
    public abstract Object getValueOverGroup();
    public abstract Object getRunningValueOverAll();
    public abstract Object getRunningValueOverGroup();
    
	// =========================================================
	// PROTECTED METHODS
	// ---------------------------------------------------------
	protected GroupNode getGroup() {
		return m_DataSink != null ? m_DataSink.getGroup() : new GroupNode(0, m_DataTable.getRecordCount());
	}
	
	protected int getIndex() {
		return m_DataSink != null ? m_DataSink.getRecordIndex() : 0;
    }

	// =========================================================
    // Fields
    // ---------------------------------------------------------
    private IDataHolder m_DataSink;
    protected DataTable m_DataTable;
    protected int m_FieldIndex;
}
