/*
 * Forms one node of the parsed RTF tree, holding an optional token and registering itself with its
 * parent when built, so creating a node is enough to attach it. Leaf nodes report no children and
 * hand themselves to the visitor's visit.
 */
package com.alvator.rtf;

/**
 * Node of a parsed RTF tree.
 */
public class RtfNode {
    public RtfNode(RtfGroup parent, RtfToken token) {
        m_Parent = parent;
        if (m_Parent != null) {
            m_Parent.addChild(this);
        }
        m_Token = token;
    }

    public RtfGroup getParent() {
        return m_Parent;
    }

    public int getChildCount() {
        return 0;
    }

    public RtfNode getChild(int index) {
        return null;
    }

    public RtfToken getToken() {
        return m_Token;
    }

    public boolean walk(IVisitor visitor) {
        return visitor.visit(this);
    }

    private final RtfGroup m_Parent;
    private final RtfToken m_Token;

    /**
     * A false result from any of these callbacks ends the whole walk, not just the current group.
     */
    public static interface IVisitor {
        boolean pushScope(RtfGroup group);

        boolean visit(RtfNode node);

        boolean popScope(RtfGroup group);
    }
}
