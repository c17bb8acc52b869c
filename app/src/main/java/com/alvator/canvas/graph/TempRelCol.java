/*
 * Gives an ordered, type-filtered view of one node's edge list: the constructor copies edges of
 * the chosen type into m_Rels, and move and orderRels reorder that copy, then write the order back
 * into the node's list through applyChanges. isForward decides whether getTargetElements returns
 * destinations or origins.
 */
package com.alvator.canvas.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TempRelCol implements RelCol {
	public boolean isForward() {
		return m_Forward;
	}

	public int getCount() {
		return m_Rels.size();
	}

	public Relationship getItem(int index) {
		return m_Rels.get(index);
	}

	public void move(int from, int to) {
		Relationship moveRel = m_Rels.get(from);
		// Index to is taken after removal: move(0, 2) on [A, B, C] gives [B, C, A].
		m_Rels.remove(from);
		m_Rels.add(to, moveRel);
		applyChanges();
	}

	public List<Relationship> elements() {
		return Collections.unmodifiableList(m_Rels);
	}

	public RelType getType() {
		return m_RelType;
	}

	public List<Node> getTargetElements() {
		int len = m_Rels.size();
		List<Node> results = new ArrayList<Node>(len);
		if (m_Forward)
			for (int i = 0; i < len; ++i)
				results.add(m_Rels.get(i).getDestination());
		else
			for (int i = 0; i < len; ++i)
				results.add(m_Rels.get(i).getOrigin());
		return results;
	}

	public TempRelCol(RelType relType, List<Relationship> rels, boolean forward) {
		assert relType != null;
		m_List = rels;
		m_RelType = relType;
		m_Forward = forward;
		if (m_List != null) {
			Iterator<Relationship> iter = m_List.iterator();
			while (iter.hasNext()) {
				Relationship rel = iter.next();
				if (!rel.getRelType().equals(m_RelType))
					continue;
				m_Rels.add(rel);
			}
		}
	}

	public void orderRels(int[] order) {
		assert order.length == m_Rels.size();
		List<Relationship> ordered = new ArrayList<Relationship>();
		// order[i] is the old index of the edge placed at position i, so [2, 0, 1] on [A, B, C]
		// gives [C, A, B].
		for (int i = 0; i < order.length; ++i) {
			Relationship ordenado = m_Rels.get(order[i]);
			assert ordenado != null; // a duplicate index in "order" yields null
			m_Rels.set(order[i], null);
			ordered.add(ordenado);
		}
		m_Rels = ordered;
		applyChanges();
	}

	public boolean contains(Relationship rel) {
		return m_Rels.contains(rel);
	}

	private void applyChanges() {
		// Needs a backing list, and puts edges of other types first, then this type in the new
		// order: backing [A Owns, B Repaints, C Owns] with m_Rels reordered to [C, A] becomes [B,
		// C, A].
		assert m_List != null;
		List<Relationship> disconnected = new ArrayList<Relationship>();
		int ix, ct = m_List.size();
		for (ix = 0; ix < ct; ++ix) {
			Relationship rel = m_List.get(ix);
			if (rel.getRelType().equals(m_RelType))
				continue;
			disconnected.add(rel);
		}
		m_List.clear();
		m_List.addAll(disconnected);
		m_List.addAll(m_Rels);
	}

	List<Relationship> m_Rels = new ArrayList<Relationship>();
	boolean m_Forward;
	List<Relationship> m_List;
	RelType m_RelType;
}
