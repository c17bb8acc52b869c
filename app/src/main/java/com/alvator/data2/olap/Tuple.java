/*
 * Holds a fixed-size array of values that serves as a composite key. Elements are set by column
 * after construction. hashCode and equals both read every element, so changing an element changes
 * how the tuple behaves as a key.
 */
package com.alvator.data2.olap;

/**
 * A fixed-size row of values used as a composite key.
 */
class Tuple
{
    public Tuple(int size)
    {
        m_Data = new Object[size];
    }

    public void setData(int col, Object value)
    {
        m_Data[col] = value;
    }
    
    public int size()
    {
        return m_Data.length;
    }

    public Object getData(int col)
    {
        return m_Data[col];
    }

    public Object[] getData()
    {
        // The backing array itself is returned, so writes to it change this tuple's hash and
        // equality.
        return m_Data;
    }

    public int hashCode()
    {
        // XOR of the non-null element hashes ignores order, so (a, b) and (b, a) hash alike, and a
        // one-element tuple hashes as its value does.
        int hash = 0;

        for(int n = 0; n < m_Data.length; n++)
        {
            if(m_Data[n] != null)
               hash ^= m_Data[n].hashCode();
        }

        return hash;
    }

    public boolean equals(Object obj)
    {
        if(this == obj) { return true; }

        if(obj instanceof Tuple)
        {
            Tuple other = (Tuple)obj;

            if(other.m_Data.length != m_Data.length)
                return false;

            for(int n = 0; n < m_Data.length; n++)
            {
                // Null elements are equal only to null elements.
                if(other.m_Data[n] == null ? m_Data[n] != null : ! other.m_Data[n].equals(m_Data[n]))
                    return false;
            }

            return true;
        }
        else if((m_Data.length == 1)&&(m_Data[0] != null))
        {
            return m_Data[0].equals(obj);
        }

        return false;
    }

    private final Object[] m_Data;
}
