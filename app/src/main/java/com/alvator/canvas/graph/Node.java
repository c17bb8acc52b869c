/*
 * Keeps each node's typed inbound and outbound relationships in two lazily created lists, and
 * builds parenthood, ordered children, cascading deletion, storage disconnect and reconnect,
 * visitor traversal and update forwarding on them. Relationship objects call the add and remove
 * edge methods to keep both ends' lists in step, and Node calls back into Relationship for
 * deletion and traversal. Relationships are nodes too, so shared sets can hold both.
 */
package com.alvator.canvas.graph;

import com.alvator.awt.PropertyPanel;
import com.alvator.jdom.Element;
import com.alvator.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Node extends ObjectEx {
	public void writeXMLAnnotations(Element node) {
	}

	public void readXMLAnnotations(Element node) {
	}

	/**
	 * Returns the origin of the first inbound Owns edge, or null for a root.
	 */
	public Node getParent() {
		Relationship rel = getInRelationship(RelType.Owns);
		if (rel == null)
			return null;
		return rel.getOrigin();
	}

	public void fireStructureChanged() {
	}

	public void initProperties() {
	}

	public String getId() {
		return "Node.getId: Not yet implemented";
	}

	public void buildPropertyPages(List<PropertyPanel> panels) {
	}

	/**
	 * Children come in the order their Owns edges hold in the outbound list, which TempRelCol.move
	 * and orderRels can rearrange.
	 */
	public final Node[] getChildArray() {
		RelCol col = getOutRelCol(RelType.Owns);
		Node[] array = new Node[col.getCount()];
		for (int i = 0; i < array.length; ++i)
			array[i] = col.getItem(i).getDestination();
		return array;
	}

	// SESSION DEPENDENT PROPERTIES
	// These 2 lists are null until first needed;
	// the first recipient use of this node builds them.
	public void addInwardEdge(Relationship rel) {
		assert rel.getDestination() == this;
		// The list is created on first add; re-adding an edge already listed changes nothing.
		if (m_In == null)
			buildIn();
		if (!m_In.contains(rel))
			m_In.add(rel);
	}

	public void addOutwardEdge(Relationship rel) {
		assert rel.getOrigin() == this;
		if (m_Out == null)
			buildOut();
		if (!m_Out.contains(rel))
			m_Out.add(rel);
		if (rel.getRelType() == RelType.Owns)
			fireStructureChanged();
	}

	public void removeInwardEdge(Relationship rel) {
		assert m_In != null;
		m_In.remove(rel);
	}

	public void removeOutwardEdge(Relationship rel) {
		assert m_Out != null;
		m_Out.remove(rel);
		if (rel.getRelType() == RelType.Owns)
			fireStructureChanged();
	}

	public Relationship connectTo(Node node, RelType relType) {
		Relationship owns = new Relationship(relType, this, node);
		owns.assertRel();
		return owns;
	}

	/**
	 * This node's own lists stay intact and each edge is only dropped from the far node's list,
	 * which is what lets reconnect put the same edges back.
	 */
	public void disconnect() {
		m_IsConnected = false;
		StorageManager.current().unbind(this);
		for (Iterator<Relationship> iter = getInRelationships().iterator(); iter
				.hasNext();)
			iter.next().disconnectSource();
		for (Iterator<Relationship> iter = getOutRelationships().iterator(); iter
				.hasNext();)
			iter.next().disconnectDestination();
	}

	public void reconnect() {
		assert !m_IsConnected;
		m_IsConnected = true;
		StorageManager.current().bind(this);
		for (Iterator<Relationship> iter = getInRelationships().iterator(); iter
				.hasNext();)
			iter.next().connectSource();
		for (Iterator<Relationship> iter = getOutRelationships().iterator(); iter
				.hasNext();)
			iter.next().connectDestination();
	}

	public boolean isConnected() {
		return m_IsConnected;
	}

	private boolean m_IsConnected = true;

	public void delete() {
		// The set collects every node and relationship that delete reaches, and the whole set is
		// unbound from storage at once.
		HashSet<Node> asSet = new HashSet<Node>();
		delete(asSet);
		StorageManager.current().unbind(Collections.enumeration(asSet));
	}
	
	public void buildDeleteSet(Set<Node> result) {
		// The set check stops cycles: each node is added and explored once, following only edge
		// types whose cascadesDelete is true.
		if (result.contains(this))
			return;
		result.add(this);
		Iterator<Relationship> iter 
			= getOutRelationships().iterator();
		while ( iter.hasNext()) {
			Relationship rel = iter.next();
			if (!rel.getRelType().cascadesDelete())
				continue;
			Node dest = rel.getDestination();
			dest.buildDeleteSet(result);
		}
	}

	public void delete(Collection<Node> uncounted) {
		// Uncounted holds nodes and relationships already handled: when A owns B and B connects to
		// A, A.delete cascades to B, B's Connects edge calls A.delete again, and this check
		// returns at once.
		if (uncounted.contains(this))
			return;
		uncounted.add(this);
		// We use lists as returned by getIn(Out)Relationships
		// It returns an empty list if rels == null,
		// so, in worst case we get inefficiency
		Iterator<Relationship> iter = getInRelationships().iterator();
		while (iter.hasNext())
			iter.next().destinationDeleted(uncounted);
		iter = getOutRelationships().iterator();
		while (iter.hasNext())
			iter.next().originDeleted(uncounted);

		// Inbound edges only detach from their origins, while outbound edges also cascade to
		// destinations when their type says so; the lists are emptied afterwards.
		if (m_In != null && m_In.size() > 0)
			m_In.clear();
		if (m_Out != null && m_Out.size() > 0)
			m_Out.clear();

		m_IsConnected = false;
	}

	public boolean hasReferences() {
		if (m_In != null) {
			if (m_In.size() > 0)
				return true;
		}
		if (m_Out != null) {
			if (m_Out.size() > 0)
				return true;
		}
		return false;
	}

	public RelCol getInRelCol(RelType relType) {
		// The collection copies only matching edges, but its reorderings rewrite this node's list;
		// with no list yet it is empty.
		return new TempRelCol(relType, m_In, /* isForward: */false);
	}

	public RelCol getOutRelCol(RelType relType) {
		return new TempRelCol(relType, m_Out, /* isForward: */true);
	}

	public List<Relationship> getInRelationships() {
		// A read-only view of the live list rather than a copy, or an empty list when nothing was
		// ever added.
		if (m_In == null)
			return Collections.emptyList();
		return Collections.unmodifiableList(m_In);
	}

	public List<Relationship> getOutRelationships() {
		if (m_Out == null)
			return Collections.emptyList();
		return Collections.unmodifiableList(m_Out);
	}

	public void removeInRelationships(RelType relType) {
		RelCol col = getInRelCol(relType);
		// elements() views the collection's own copy, so it stays unchanged while each remove()
		// edits this node's list.
		List<Relationship> rels = col.elements();
		Iterator<Relationship> iter = rels.iterator();
		while (iter.hasNext())
			iter.next().remove();
	}

	public void removeOutRelationships(RelType relType) {
		RelCol col = getOutRelCol(relType);
		List<Relationship> rels = col.elements();
		Iterator<Relationship> iter = rels.iterator();
		while (iter.hasNext())
			iter.next().remove();
		if (relType == RelType.Owns)
			fireStructureChanged();
	}

	public boolean references(Node item) {
		List<Relationship> list = getInRelationships();
		Iterator<Relationship> iter = list.iterator();
		while (iter.hasNext())
			if (iter.next().getOrigin() == item)
				return true;
		list = getOutRelationships();
		iter = list.iterator();
		while (iter.hasNext())
			if (iter.next().getDestination() == item)
				return true;
		return false;
	}

	/**
	 * Establishes an owns relationship from the new parent to this node, after removing the
	 * first existing owns relationship into this node.
	 */
	public void setParent(Node newParent) {
		Relationship oldRel = getInRelationship(RelType.Owns);
		if (oldRel != null)
			oldRel.remove();
		if (newParent != null)
			newParent.connectTo(this, RelType.Owns);
		// changed runs update on this node, which forwards the property name to every IsViewedBy
		// target, and they forward it on in turn.
		changed("Parent");
	}

	protected void update(String propertyName) {
		RelCol col = getOutRelCol(RelType.IsViewedBy);
		Iterator<Node> iter = col.getTargetElements().iterator();
		while (iter.hasNext())
			iter.next().update(propertyName);
	}

	public void accept(GraphVisitor visitor) {
		// Each node is handled once per visitor; edges in both directions are followed, so the
		// walk spreads across edges either way.
		if (visitor.visitedNode(this))
			return;
		if (!visitor.visitNode(this))
			return;

		Iterator<Relationship> iter = getInRelationships().iterator();
		while (iter.hasNext()) {
			iter.next().accept(visitor);
		}
		iter = getOutRelationships().iterator();
		while (iter.hasNext()) {
			iter.next().accept(visitor);
		}
	}

	public boolean canBeParentOf(Node part) {
		// False when part is this node or an ancestor: with root owning a and a owning b,
		// b.canBeParentOf(root) visits b, a, then root and returns false.
		Node testPart = this;
		while (testPart != null) {
			if (testPart == part)
				return false;
			testPart = testPart.getParent();
		}
		return true;
	}

	public Relationship getInRelationship(RelType relType) {
		Iterator<Relationship> iter = getInRelationships().iterator();
		while (iter.hasNext()) {
			Relationship rel = iter.next();
			if (rel.getRelType().equals(relType))
				return rel;
		}
		return null;
	}

	public Relationship getOutRelationship(RelType relType) {
		Iterator<Relationship> iter = getOutRelationships().iterator();
		while (iter.hasNext()) {
			Relationship rel = iter.next();
			if (rel.getRelType().equals(relType))
				return rel;
		}
		return null;
	}

	public void showProperties() {
	}

	private void buildIn() {
		m_In = new ArrayList<Relationship>();
	}

	private void buildOut() {
		m_Out = new ArrayList<Relationship>();
	}

	private java.util.List<Relationship> m_In, m_Out;
	
	private static final long serialVersionUID = 1L;
}
