/*
 * Holds one row of values, stored by column index in the same order as the schema's items. Binary
 * size, writing and reading are delegated column by column to each item's type. Equality and
 * hashing look only at the values, not at the schema.
 */
package com.alvator.data2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A DataRecord is a single data record in a data source.
 *
 */
public final class DataRecord
{
	public DataRecord(DataSchema schema)
	{
        assert schema != null : "schema is null";
		m_Schema = schema;
	}
	
	public DataRecord(DataSchema schema, Object[] data)
	{
        assert schema != null : "schema is null";
		m_Schema = schema;
		setData(data);
	}

    /**
     * Shallow copy: the array is new but the elements are shared, so changing a column in the
     * clone does not affect this record.
     */
    public Object clone()
    {
        DataRecord r = new DataRecord(m_Schema);
        r.m_Data = new Object[this.m_Data.length];
        System.arraycopy(m_Data, 0, r.m_Data, 0, m_Data.length);
        return r;
    }

    public DataSchema getSchema()
	{
		return m_Schema;
	}

	public void setData(Object[] data)
	{
		// Only this overload checks the length; the other setData overloads accept any array and
		// keep a reference to it rather than copying.
		assert data.length == m_Schema.getColumnCount();
		m_Data = data;
    }
	
	/**
	 * Replaces schema and values together without checking that their sizes match.
	 */
	public void setData(DataSchema schema, Object[] data)
	{
	    m_Schema = schema;
	    m_Data = data;
	}
	
    public void setData(DataRecord other)
    {
        m_Schema = other.m_Schema;
        // The two records now share one array, so a change to a column through either record is
        // seen by the other.
        m_Data   = other.m_Data;
    }
	
    public Object[] getData()
	{
		return m_Data;
	}
    
    public Object getData(int column)
    {
        return m_Data[column];
    }

    public void setData(int column, Object value)
    {
        m_Data[column] = value;
    }

	public boolean equals(Object o)
	{
		if (!(o instanceof DataRecord)) {
			return false;
		}
		DataRecord dr = (DataRecord) o;
		if (m_Data.length != dr.m_Data.length) {
			return false;
		}
		for (int i = 0; i < m_Data.length; ++i) {
            if (!equal(m_Data[i], dr.m_Data[i])) {
				return false;
            }
		}
		return true;
	}

	public int hashCode()
	{
		// Seeded with the column count and XORed with each non-null value's hash; null columns add
		// nothing, so equal records hash alike.
		int h = m_Data.length;
		for (int i = 0; i < m_Data.length; ++i) {
			if (m_Data[i] != null) {
				h ^= m_Data[i].hashCode();
			}
		}
		return h;
	}
	
	public int writeLength()
	{
	    int len = 0;
	    // Sums each column's written size, using the same per-type rules that write uses.
	    SchemaItem[] items = m_Schema.m_Items;
	    for (int i = 0; i < items.length; ++i) {
	        len += items[i].type.writeLength(m_Data[i]);
	    }
	    return len;
	}
	
	public void write(DataOutputStream out) throws IOException
	{
	    SchemaItem[] items = m_Schema.m_Items;
	    for (int i = 0; i < items.length; ++i) {
			items[i].type.write(out, m_Data[i]);
	    }
	}
	
	public void read(DataInputStream in) throws IOException
	{
	    SchemaItem[] items = m_Schema.m_Items;
	    for (int i = 0; i < items.length; ++i) {
            // Fills the existing array in place, so values sized to the schema must already be set
            // before read is called.
            m_Data[i] = items[i].type.read(in);
	    }
	}
	
    private static boolean equal(Object x, Object y)
    {
        if (x == null) {
            return y == null;
        } else {
            return x.equals(y);
        }
    }

	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append('[');
		for (int i = 0; i < m_Data.length; ++i) {
			// Each value is formatted by its column's type, so a three-column record prints as
			// "[x,y,z]".
			buf.append(m_Schema.format(m_Schema.getColumnType(i), m_Data[i]));
			if (i < m_Data.length - 1) {
				buf.append(',');
			}
		}
		buf.append(']');
		return buf.toString();
	}
	
	
	//----------------------------------------------
	
	protected DataSchema m_Schema; 
	protected Object[] m_Data;
}
