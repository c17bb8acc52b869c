/*
 * Holds a node's children in insertion order and walks them depth-first: pushScope, each child's
 * walk, then popScope, returning false at once when any step returns false.
 */
package com.alvator.rtf;

import java.util.ArrayList;
import java.util.List;

public class RtfGroup extends RtfNode {
    public RtfGroup(RtfGroup parent) {
        super(parent, null);
    }

    public int getChildCount() {
        return m_Children.size();
    }

    public RtfNode getChild(int index) {
        return m_Children.get(index);
    }

    public boolean walk(IVisitor visitor) {
        if (!visitor.pushScope(this))
            return false;
        for (RtfNode child : m_Children) {
            if (!child.walk(visitor))
                return false;
        }
        return visitor.popScope(this);
    }

    /**
     * Called from RtfNode's constructor, so every node built with this group as its parent is
     * appended here.
     */
    protected void addChild(RtfNode child) {
        m_Children.add(child);
    }

    private final List<RtfNode> m_Children = new ArrayList<>();
}
