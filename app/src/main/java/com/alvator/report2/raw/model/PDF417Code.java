/*
 * Holds the PDF417-specific barcode settings (compaction, compact mode and character set), each
 * null when unset. copyAttrs writes the set values onto a jdom element. shallowCopy, deepCopy and
 * copyInto carry the three fields over once the superclass has copied its own state.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class PDF417Code extends BarcodeBasic implements IBean {
	public static boolean isHidden(String name) {
		return false;
	}

	public String getTagName() {
		return PDF417CodeSAXOut.TAG;
	}

	public void loaded() {
		super.loaded();
	}

	public void dispose() {
	}

	public void copyAttrs(Element e) {
		// Null fields are skipped so only values actually set are written; compaction is written
		// as the string Yes or No.
		if (m_Compaction != null)
			e.setAttribute("compaction", m_Compaction.booleanValue() ? "Yes" : "No");
		if (m_CompactMode != null)
			e.setAttribute("compact-mode", m_CompactMode);
		if (m_CharacterSet != null)
			e.setAttribute("character-set", m_CharacterSet);
		super.copyAttrs(e);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		// The cast holds only if super.shallowCopy returns a PDF417Code, so the copy keeps this
		// runtime class.
		PDF417Code copy = (PDF417Code) super.shallowCopy();
		copy.m_Compaction = m_Compaction;
		copy.m_CompactMode = m_CompactMode;
		copy.m_CharacterSet = m_CharacterSet;
		return copy;
	}

	protected Boolean m_Compaction;
	protected String m_CompactMode;
	protected String m_CharacterSet;

	public Boolean isCompaction() {
		return m_Compaction;
	}

	public void setCompaction(Boolean b) {
		m_Compaction = b;
	}

	public String getCompactMode() {
		return m_CompactMode;
	}

	public void setCompactMode(String s) {
		m_CompactMode = s;
	}

	public String getCharacterSet() {
		return m_CharacterSet;
	}

	public void setCharacterSet(String s) {
		m_CharacterSet = s;
	}

	public PDF417Code deepCopy() {
		// Builds a fresh instance and lets copyInto chain through the superclass first. The three
		// fields are Boolean or String, both immutable, so sharing their references is enough.
		PDF417Code copy = new PDF417Code();
		copyInto(copy);
		return copy;
	}

	protected void copyInto(PDF417Code copy) {
		super.copyInto(copy);
		copy.m_Compaction = m_Compaction;
		copy.m_CompactMode = m_CompactMode;
		copy.m_CharacterSet = m_CharacterSet;
	}
}
