package com.alvator.canvas.graph;

import java.util.List;

/*
 * Abstraction for lists held in links to and from a node,
 * including control over their ordering.
 */
public interface RelCol {
	/**
	 * True when the targets are destinations, false when they are origins.
	 */
	public boolean isForward();
	
	public int getCount();
	public Relationship getItem(int index);
	/**
	 * Moves the item at source to index dest and writes the new order back to the node.
	 */
	public void move(int source, int dest);
	public List<Relationship> elements();
	
	public RelType getType();
	public List<Node> getTargetElements();
	
	/**
	 * newOrder[i] gives the current index of the element that goes to position i; it must be a
	 * permutation of 0..count-1.
	 */
	public void orderRels(int [] newOrder);
	
	public boolean contains(Relationship rel);
}
