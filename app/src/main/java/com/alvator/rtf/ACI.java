/*
 * Walks the text of an ACS through the standard attributed character iterator interface, keeping
 * only a current position over that shared text. Each chunk added to the ACS serves as a run, and
 * run starts come from the chunk holding the position. The attribute-specific run limits skip
 * ahead over following chunks whose values match. Also defines the custom paragraph attribute keys
 * and alignment values used with it.
 */
package com.alvator.rtf;

import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final
class ACI implements AttributedCharacterIterator {

    @Override
    public int
    getRunStart() {
        // The run is the chunk holding the current position, found by a linear scan of the chunks.
        int ci = m_ACS.getChunkIndex(m_Index);
        ACS.Chunk  chunk = m_ACS.getChunk(ci);

        return chunk.start;
	}
    @Override
    public int
    getRunStart(Attribute  attribute) {
        // As with the no-argument form, the start of the current chunk is returned whatever the
        // attribute.
        int ci = m_ACS.getChunkIndex(m_Index);

        ACS.Chunk  chunk = m_ACS.getChunk(ci);

        return chunk.start;
	}
    @Override
    public int
    getRunStart(Set<? extends Attribute>  attributes) {
        int ci = m_ACS.getChunkIndex(m_Index);

        ACS.Chunk  chunk = m_ACS.getChunk(ci);

        return chunk.start;
	}
    @Override
    public int
    getRunLimit() {
        int numChunks = m_ACS.getChunkCount();
        int ci = m_ACS.getChunkIndex(m_Index);
        // For example, chunks "ab" at 0 and "cde" at 2 give a limit of 2 from index 1, and the end
        // index 5 from index 3.
        if (ci < numChunks - 1) {
            ACS.Chunk  nextChunk = m_ACS.getChunk(ci + 1);
            return nextChunk.start;
        }
        else {
            return getEndIndex();
		}
	}
    @Override
    public int
    getRunLimit(Attribute  attribute) {
        int numChunks = m_ACS.getChunkCount();
        int ci = m_ACS.getChunkIndex(m_Index);
        // Compares the values (null where absent), so a change in value ends the run.
        Object  baseValue = m_ACS.getChunk(ci).values.get(attribute);
        // For example, chunks at 0, 2 and 5 whose bold values are true, true and false give a
        // limit of 5 from index 0.
        for (int i = ci + 1; i < numChunks; i++) {
            ACS.Chunk  chunk = m_ACS.getChunk(i);
            boolean  match = Objects.equals(baseValue, chunk.values.get(attribute));
            if (!match) {
                return chunk.start;
            }
        }
        return getEndIndex();
	}
    @Override
    public int
    getRunLimit(Set<? extends Attribute>  attributes) {
        int numChunks = m_ACS.getChunkCount();
        int ci = m_ACS.getChunkIndex(m_Index);
        // Runs are split where any attribute of the set changes its value (null where absent).
        Map<Attribute,Object>  baseValues = m_ACS.getChunk(ci).values;
        for (int i = ci + 1; i < numChunks; i++) {
            ACS.Chunk  chunk = m_ACS.getChunk(i);
            boolean  match = true;
            // Every attribute of the set must match for the run to continue. An empty set matches
            // all chunks and yields the end index.
            for (Attribute  attribute : attributes) {
                match &= Objects.equals(baseValues.get(attribute), chunk.values.get(attribute));
            }
            if (!match) {
                return chunk.start;
            }
        }
        return getEndIndex();
    }
    @Override
    public Map<Attribute,Object>
    getAttributes() {
		// The returned map is the chunk's unmodifiable copy of its values.
		ACS.Chunk  chunk = m_ACS.getChunkForIndex(m_Index);
		return chunk.values;
	}
    @Override
    public Object
    getAttribute(Attribute  attribute) {
		ACS.Chunk  chunk = m_ACS.getChunkForIndex(m_Index);
		return chunk.values.get(attribute);
	}
    @Override
    public Set<Attribute>
    getAllAttributeKeys() {
		return m_ACS.getAllKeys();
	}
    @Override
	public char
	first() {
		m_Index = m_ACS.getBeginIndex();
		return current();
	}
    @Override
	public char
	last() {
		// On empty text the position is the end index, where current() gives DONE.
		m_Index = Math.max(m_ACS.getBeginIndex(), m_ACS.getEndIndex() - 1);
		return current();
	}
    @Override
	public char
	current() {
		if (m_Index < m_ACS.getBeginIndex() || m_Index >= m_ACS.getEndIndex()) {
			return DONE;
		}
		else {
			return m_ACS.getCharacter(m_Index);
		}
	}
    @Override
	public char
	next() {
		// The position moves before the check, so stepping off the last character leaves it at the
		// end index.
		++m_Index;
		if (m_Index >= m_ACS.getEndIndex()) {
			return DONE;
		}
		else {
			return m_ACS.getCharacter(m_Index);
		}
	}
    @Override
	public char
	previous() {
		--m_Index;
		if (m_Index < m_ACS.getBeginIndex()) {
			return DONE;
		}
		else {
			return m_ACS.getCharacter(m_Index);
		}
	}
    @Override
	public char
	setIndex(int  pos) {
		// The position is stored even when it is out of range, and in that case DONE is returned.
		m_Index = pos;
		if (m_Index < m_ACS.getBeginIndex()) {
			return DONE;
		}
		else
		if (m_Index >= m_ACS.getEndIndex()) {
			return DONE;
		}
		else {
			return m_ACS.getCharacter(m_Index);
		}
	}
    @Override
	public int
	getBeginIndex() {
		return m_ACS.getBeginIndex();
	}
    @Override
	public int
	getEndIndex() {
		return m_ACS.getEndIndex();
	}
    @Override
	public int
	getIndex() {
		return m_Index;
	}
    @Override
	public Object
	clone() {
		try {
			// The copy shares the same ACS but keeps its own position, so the two iterators can
			// move independently.
			ACI  aci = (ACI) super.clone();
			aci.m_ACS = m_ACS;
			aci.m_Index = m_Index;

			return aci;
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException("ACI.clone not supported: " + e, e);
		}
	}

	protected ACI() {
		// not for use outside this package and subclasses
	}

	public ACI(ACS  acs) {
		m_ACS = acs;
	}

	// custom attributes

	public static final AttributeEx ALIGNMENT          = new AttributeEx("Alignment");
	public static final AttributeEx LINE_SPACING       = new AttributeEx("LineSpacing");
	public static final AttributeEx FIRST_LINE_INDENT  = new AttributeEx("FirstLineIndent");

	/**
	 * Plain string values meant for the ALIGNMENT attribute.
	 */
	public static final String      ALIGNMENT_LEFT    = "Left";
	public static final String      ALIGNMENT_CENTER  = "Center";
	public static final String      ALIGNMENT_RIGHT   = "Right";

	private ACS            m_ACS;
	private int            m_Index;

	/**
	 * This subclass is needed because the Attribute constructor is protected, so new keys can only
	 * be made through a subclass.
	 */
	public static class AttributeEx
			extends AttributedCharacterIterator.Attribute {

		protected AttributeEx(String  name) {
			super(name);
		}
	}
}
