/*
 * A typed edge from an origin node to a destination node, itself a Node, that registers in both
 * ends' edge lists. Construction records the ends only; assertRel, setOrigin and setDestination
 * attach, while remove, disconnect and the deletion callbacks detach. originDeleted and
 * destinationDeleted share the uncounted collection with Node.delete so cycles end.
 */
package com.alvator.canvas.graph;

import java.util.Collection;

/*
 * Typed link from an origin node to a destination node. Construction can be performed with no
 * connection; connecting registers the link with both ends.
 */
public class Relationship extends Node {
	public Relationship(RelType relType, Node origin, Node dest) {
		assert relType != null;
		assert origin != null;
		assert dest != null;
		m_RelType = relType;
		m_Origin = origin;
		m_Destination = dest;
	}

	/**
	 * Leaves type and ends null; the getters assert and connectSource dereferences the origin, so
	 * set them before use.
	 */
	public Relationship() {
	}

	public void setRelType(RelType relType) {
		m_RelType = relType;
	}

	public String toString() {
		return m_Origin + " --" + m_RelType.getName() + "-> " + m_Destination;
	}

	public RelType getRelType() {
		assert m_RelType != null;
		return m_RelType;
	}

	public Node getOrigin() {
		assert m_Origin != null;
		return m_Origin;
	}

	public Node getDestination() {
		assert m_Destination != null;
		return m_Destination;
	}

	public void assertRel(Node origin, Node dest) {
		m_Origin = origin;
		m_Destination = dest;

		connectDestination();
		connectSource();
	}

	public void assertRel() {
		// Destination first, so when addOutwardEdge raises a structure change for Owns the child
		// already lists this edge.
		connectDestination();
		connectSource();
	}

	public void remove() {
		disconnectSource();
		disconnectDestination();
	}

	public void setOrigin(Node origin) {
		disconnectSource();
		m_Origin = origin;
		connectSource();
	}

	public void setDestination(Node dest) {
		disconnectDestination();
		m_Destination = dest;
		connectDestination();
	}

	/**
	 * Disconnects this from its destination, and deletes the destination if the relationship
	 * type cascades deletes.
	 * 
	 * @param uncounted objects already deleted
	 */
	public void originDeleted(Collection<Node> uncounted) {
		if (uncounted.contains(this))
			return;
		uncounted.add(this);
		disconnectDestination();
		// Only cascading types pass deletion on to the destination; destinationDeleted never
		// deletes the origin.
		if (m_RelType.cascadesDelete()) {
			m_Destination.delete(uncounted);
		}
	}

	/**
	 * Disconnects this from its origin.
	 */
	public void destinationDeleted(Collection<Node> uncounted) {
		if (uncounted.contains(this))
			return;
		uncounted.add(this);
		disconnectSource();
	}

	void disconnectSource() {
		if (m_Origin != null)
			m_Origin.removeOutwardEdge(this);
	}

	void disconnectDestination() {
		if (m_Destination != null)
			m_Destination.removeInwardEdge(this);
	}

	void connectSource() {
		m_Origin.addOutwardEdge(this);
	}

	void connectDestination() {
		m_Destination.addInwardEdge(this);
	}

	public void disconnect() {
		// super.disconnect handles edges attached to this relationship as a node; the next two
		// calls detach it from its own ends.
		super.disconnect();
		disconnectSource();
		disconnectDestination();
	}

	public void reconnect() {
		super.reconnect();
		connectDestination();
		connectSource();
	}
	
	public void accept(GraphVisitor visitor) {
		if (visitor.visitedRelationship(this))
			return;
		if (!visitor.visitRelationship(this))
			return;
		// Visiting both ends lets a traversal cross this edge in either direction.
		if (!visitor.visitedNode(m_Origin))
			m_Origin.accept(visitor);
		if (!visitor.visitedNode(m_Destination)) {
			m_Destination.accept(visitor);
		}
	}


	protected RelType m_RelType;
	protected Node m_Origin, m_Destination;
}
