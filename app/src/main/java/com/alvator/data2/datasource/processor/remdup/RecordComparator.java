/*
 * Tells whether two records agree on the columns whose bits are set, returning 0 for equal and -1
 * otherwise, never a positive value.
 */
package com.alvator.data2.datasource.processor.remdup;

import com.alvator.data2.DataRecord;
import com.alvator.util.BitSetIterator;

import java.util.BitSet;
import java.util.Comparator;

public class RecordComparator implements Comparator<DataRecord>
{
	public RecordComparator(BitSet bits)
	{
		m_Indices = bits;
	}
	
	@Override
	public int compare(DataRecord lhs, DataRecord rhs)
	{
		// With no columns selected, records never compare equal, so nothing counts as a duplicate.
		if (m_Indices.isEmpty())
		{
			return -1; // no equality
		}
		
		for (BitSetIterator it = new BitSetIterator(m_Indices); it.hasNext(); )
		{
			int index = it.next();
			if (!equal(lhs.getData(index), rhs.getData(index)))
			{
				return -1; // no equality
			}
		}
		return 0;
	}
	
	/**
	 * Two nulls count as equal; a null never equals a non-null value.
	 */
	private boolean equal(Object lhs, Object rhs)
	{
		if (lhs == null)
		{
			return (rhs == null);
		}
		return lhs.equals(rhs);
	}
	
	private BitSet m_Indices;
}
