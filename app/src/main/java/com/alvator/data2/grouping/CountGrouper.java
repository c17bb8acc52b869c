package com.alvator.data2.grouping;

import com.alvator.data2.DataType;

/**
 * Groups records into chunks of a fixed count.
 */
public class CountGrouper implements Grouper {

    private int m_ChunkSize;

    /**
     * Construct an instance of a Count-based grouper by using
     * the given grouping information.
     */
	public CountGrouper(String text) {
		// A non-numeric, zero or negative count falls back to a chunk size of one, so "abc", "0"
		// and "-3" all give 1.
		try {
			m_ChunkSize = Integer.parseInt(text);
		}
		catch (NumberFormatException x) {
			m_ChunkSize = 1;
		}
		if (m_ChunkSize <= 0)
			m_ChunkSize = 1;
	}

	/**
	 * Return the Chunk size set for this Grouper.
	 */
	public int getChunkSize() {
		return m_ChunkSize;
	}

	/**
	 * @see Grouper#getGroup(Object)
	 */
	public Object getGroup(Object object) {
		// Always null; grouping is by chunk size rather than by the value.
		return null;
	}

	/**
	 * @see Grouper#getGroupType(DataType)
	 */
	public DataType getGroupType(DataType dataSourceFieldType) {
		// Groups keep the source field's type.
		return dataSourceFieldType;
	}
}
