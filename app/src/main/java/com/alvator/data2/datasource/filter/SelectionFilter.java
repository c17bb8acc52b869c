/*
 * Keeps or drops records by their position in the stream rather than their content. The row set
 * comes from a range string or a BitSet; setSchema resets a counter, and each accept call tests
 * the counter's bit and then advances it, so records are numbered from 0 in the order accept sees
 * them and each pass must begin with setSchema.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;
import com.alvator.util.BitSetIterator;

import java.util.BitSet;

import javax.print.attribute.SetOfIntegerSyntax;

/**
 * Accepts or removes ranges of records by index.
 */
public class SelectionFilter implements Filter {
	public static final String TYPE = "Selection";
	public static final String KEEP = "Keep";
	public static final String DISCARD = "Discard";

	/**
	 * Sets one bit per array entry; repeated values leave a single bit.
	 */
	public static BitSet build(int[] indeterminates) {
		BitSet bitSet = new BitSet();
		for (int i=0; i<indeterminates.length; i++) {
			bitSet.set(indeterminates[i]);
		}
		return bitSet;
	}
	
	/**
	 * Parses a textual set of integer ranges.
 	 */
	protected static class IntSet extends SetOfIntegerSyntax {
		public IntSet(String bracket) {
			super(bracket);
		}
	}

	protected BitSet m_Rows;
	protected int m_CurrentIndex;
	protected boolean m_Discard;

	/**
	 * Create a SelectionFilter.
	 * 
	 * @param selectionMode "Keep" or "Discard"
	 * @param ranges the row ranges, in {@link SetOfIntegerSyntax} form
	 */
	public SelectionFilter(String selectionMode, String ranges) {
		// Any mode other than exactly "Discard" means keep.
		m_Discard = DISCARD.equals(selectionMode);
		m_Rows = new BitSet();
		// getMembers gives canonical [low, high] pairs, so "1-3,7" yields {1,3} and {7,7} and sets
		// bits 1, 2, 3 and 7.
		int[][] members = new IntSet(ranges).getMembers();
		for (int i=0; i<members.length; i++) {
			int[] range = members[i];
			for (int j=range[0]; j<=range[1]; j++) {
				m_Rows.set(j);
			}
		}
	}

	/**
	 * Create a SelectionFilter.
	 * @param selectionMode "Keep" or "Discard"
	 */
	public SelectionFilter(String selectionMode, BitSet rows) {
		m_Discard = DISCARD.equals(selectionMode);
		m_Rows = rows;
	}

	public BitSet getRows() {
		return m_Rows;
	}

	public void setRows(BitSet rows) {
		m_Rows = rows;
	}

	public String getRowsString() {
		StringBuilder sb = new StringBuilder();
		BitSetIterator it = new BitSetIterator(m_Rows);
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	public String getName() {
		return m_Discard? DISCARD: KEEP;
	}
	
	public String getType() {
		return TYPE;
	}

	public String getValue() {
		return getRowsString();
	}
	
	public void buildParameters(ArgumentMap defaults) {
	}

	public void setSchema(PushContext parent, DataSchema schema) {
		m_CurrentIndex = 0;
	}

	public boolean accept(DataRecord record) {
		// Positions past the highest set bit read false, so in keep mode the tail is dropped and
		// in discard mode it is kept.
		boolean result = m_Rows.get(m_CurrentIndex);
		m_CurrentIndex++;
	    return m_Discard? !result: result;
    }
}
