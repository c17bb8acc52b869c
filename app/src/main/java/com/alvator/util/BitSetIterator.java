package com.alvator.util;

import java.util.BitSet;
import java.util.NoSuchElementException;

/**
 * Walks the indexes of the set bits of a BitSet in ascending order.
 */
public class BitSetIterator
{
	private final BitSet m_Bits;
	private int m_Next;

	public BitSetIterator(BitSet bits)
	{
		m_Bits = bits;
		m_Next = bits.nextSetBit(0);
	}

	public boolean hasNext()
	{
		return m_Next >= 0;
	}

	public int next()
	{
		if (m_Next < 0) throw new NoSuchElementException();
		int ret = m_Next;
		m_Next = ret == Integer.MAX_VALUE ? -1 : m_Bits.nextSetBit(ret + 1);
		return ret;
	}
}
