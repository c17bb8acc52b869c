/*
 * Records which nodes and relationships a traversal has reached, in two hash sets, so Node.accept
 * and Relationship.accept handle each one once. visitNode and visitRelationship assert a first
 * visit and return true; when accept gets false back, the walk stops at that element.
 */
package com.alvator.canvas.graph;

import java.util.HashSet;
import java.util.Set;

/**
 * Visitor object for traversing a relationship graph.
 */
public class GraphVisitor {
	public boolean visitNode(Node node) {
		assert !visitedNode(node);
		m_VisitedNodes.add(node);
		return true;
	}
	
	public boolean visitedNode(Node node) {
		return m_VisitedNodes.contains(node);
	}
	
	public boolean visitRelationship(Relationship rel) {
		assert !visitedRelationship(rel);
		m_VisitedRelationships.add(rel);
		return true;
	}
	
	public boolean visitedRelationship(Relationship rel) {
		return m_VisitedRelationships.contains(rel);
	}
	
	private Set<Node> m_VisitedNodes = new HashSet<Node>();
	private Set<Relationship> m_VisitedRelationships = new HashSet<Relationship>();
}
