/*
 * Holds one record as a fixed-length array of field values addressed by index, sized once in the
 * constructor.
 */
package com.alvator.report2.data;

public final class Row {
	// =========================================================
	// CONSTRUCTORS
	// ---------------------------------------------------------
	public Row(int fieldCount) {
		m_Fields = new Object[fieldCount];
	}

	// =========================================================
	// INTERFACE METHODS
	// ---------------------------------------------------------
	public void setValueAt(int fieldIndex, Object fieldValue) {
		// Indexes outside 0 to fieldCount-1 throw ArrayIndexOutOfBoundsException; null values are
		// stored as given.
		m_Fields[fieldIndex] = fieldValue;
	}

	public Object getValueAt(int fieldIndex) {
		return m_Fields[fieldIndex];
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		for(int i=0; i<m_Fields.length; i++) {
			// Every field is followed by a comma, so the two fields 1 and null give "1,null,".
			sb.append(m_Fields[i]).append(",");
		}

		return sb.toString();
	}

	// =========================================================
	// HELPERS
	// ---------------------------------------------------------
	protected Object[] getValues() {
		// Returns the backing array itself, so writes to it change this row.
		return m_Fields;
	}

    // =========================================================
    // Fields
    // ---------------------------------------------------------
	private Object[] m_Fields;
}
