/*
 * Represents a set holding every record id from zero up to the given length, with no level and the
 * key and name "All". Membership is always true, intersection yields the other index and union
 * yields this one, while adding ids is rejected. apply and collect walk the whole records array
 * instead of consulting ids.
 */
package com.alvator.data2.olap;

import com.alvator.data2.DataRecord;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.RecordFunction;

import java.util.BitSet;

public class AllDataSet extends Index implements IDataSet
{
	private int m_Length;

	public AllDataSet(int length)
	{
		m_Length = length;
	}

	public Level getLevel()
	{
		return null;
	}

	public Object getKey()
	{
		return "All";
	}

	public String getName()
	{
		return "All";
	}

	public Index getIndex()
	{
		return this;
	}

	public void add(int record)
	{
		throw new UnsupportedOperationException("Can't add to an AllDataSet");
	}

	/**
	 * Any id is a member, with no check against the length.
	 */
	public boolean get(int record)
	{
		return true;
	}

	public int size()
	{
		return m_Length;
	}

	public String toString()
	{
		return "AllIndex";
	}

	/**
	 * Intersecting with everything leaves the other index unchanged, so it is returned as is.
	 */
	public Index intersection(Index that)
	{
		return that;
	}

	public Index union(Index that)
	{
		return this;
	}

	public boolean isEmpty()
	{
		return m_Length == 0;
	}

	public TreeNode buildTreeNode(TreeNode parent, Index newIndex)
	{
		return new TreeNode(parent, this, newIndex);
	}

	/**
	 * Loops over records.length, not m_Length, so the caller must pass the full record array.
	 */
	public void apply(Function function, DataRecord[] records, int colIdx)
	{
		if (function instanceof RecordFunction)
		{
			((RecordFunction) function).setColumnIndex(colIdx);
			for (int id = 0; id < records.length; ++id)
				function.update(records[id]);
		}
		else
		{
			for (int id = 0; id < records.length; ++id)
				function.update(records[id].getData(colIdx));
		}
	}

	public Object[] collect(DataRecord[] records, int colIdx)
	{
		Object[] array = new Object[records.length];
		for (int id = 0; id < array.length; ++id)
			array[id] = records[id].getData(colIdx);
		return array;
	}

	public BitSet getBitSet()
	{
		BitSet bits = new BitSet();
		// Sets bits 0 to m_Length-1: a length of 3 gives {0,1,2}, and a length of zero gives an
		// empty set.
		bits.set(0, m_Length);
		return bits;
	}
}
