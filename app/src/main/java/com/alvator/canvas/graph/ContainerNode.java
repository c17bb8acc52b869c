/*
 * Marks nodes that may hold children and are never leaves.
 */
package com.alvator.canvas.graph;

public abstract class ContainerNode extends Node {
    public boolean getAllowsChildren() {
        return true;
    }
    
    public boolean isLeaf() {
        return false;
    }
}
