/*
 * Builds attributed text by appending pieces, each stored as a chunk with its start offset and its
 * own attribute map, while the concatenated characters live in one buffer. Positions are offsets
 * into that buffer starting from 0. ACI reads the characters, the chunks and the union of
 * attribute keys through the accessors here.
 */
package com.alvator.rtf;

import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public
class ACS {

	public
	void add(String text, Map<Attribute,Object> values) {
		// The start is taken before appending, so adding "ab" then "cde" gives starts 0 and 2 and
		// an end index of 5.
		m_Chunks.add(new Chunk(m_SB.length(), text, values));
		m_SB.append(text);
		m_AllKeys.addAll(values.keySet());
	}
	public
	AttributedCharacterIterator getIterator()
	{
		return new ACI(this);
	}
	public
	int  getBeginIndex() {
		return 0;
	}
	public
	int  getEndIndex() {
		return m_SB.length();
	}
	public
	char getCharacter(int  index) {
		return m_SB.charAt(index);
	}
	public
	int  getChunkCount() {
		return m_Chunks.size();
	}
	public
	Chunk getChunk(int  index) {
		return (Chunk) m_Chunks.get(index);
	}
	public
	Set<Attribute> getAllKeys() {
		return Collections.unmodifiableSet(m_AllKeys);
	} 
	protected
	Chunk getChunkForIndex(int  index) {
		// A linear scan that returns null when no chunk holds the index, such as at the end index.
		// Empty chunks never match.
		Iterator    it = m_Chunks.iterator();
		while (it.hasNext()) {
			Chunk  chunk = (Chunk) it.next();
			if (chunk.contains(index)) {
				return chunk;
			}
		}
		return null;
	}
	protected
	int  getChunkIndex(int  index) {
		int  i = 0;
		Iterator    it = m_Chunks.iterator();
		while (it.hasNext()) {
			Chunk  chunk = (Chunk) it.next();
			if (chunk.contains(index)) {
				return i;
			}
			++i;
		}
		// Returns -1 under the same conditions as getChunkForIndex returning null.
		return -1;
	}
	
	private StringBuilder                 m_SB;
	private List            m_Chunks;
	private Set<Attribute>  m_AllKeys;
	
	protected
	static
	class Chunk {

		public Chunk(int  start, String text, Map<Attribute,Object> values) {
			this.start  = start;
			this.text   = text;
			// The values are copied and then wrapped read-only, so later changes to the caller's
			// map do not reach the chunk.
			this.values = new HashMap<Attribute,Object>();
			this.values.putAll(values);
			this.values = Collections.unmodifiableMap(this.values);
		}
		public
		int start;
		public
		String text;
		public
		Map<Attribute,Object> values;

		public
		boolean contains(int  index) {
			return index >= start && index < start + text.length();
		}
	}

	public ACS() {
		m_SB        = new StringBuilder();
		m_Chunks    = new ArrayList();
		m_AllKeys   = new HashSet<Attribute>();
	}
}
