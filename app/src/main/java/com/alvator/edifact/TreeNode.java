/*
 * Parse-tree node that links itself into its parent's child list when constructed, so creating a
 * node with a parent is how it gets attached. Parent and token are fixed, and the name is set
 * afterwards.
 */
package com.alvator.edifact;

import com.alvator.edifact.Tokenizer.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeNode {

    public TreeNode(TreeNode parent, Token token) {
        m_Parent = parent;
        m_Token = token;
        if (m_Parent != null) {
            m_Parent.addChild(this);
        }
    }

    /**
     * The list is created lazily, so leaves hold no list.
     */
    private void addChild(TreeNode node) {
        if (m_Children == null) {
            m_Children = new ArrayList<TreeNode>();
        }
        m_Children.add(node);
    }

    public TreeNode getParent() {
        return m_Parent;
    }

    public Token getToken() {
        return m_Token;
    }

    /**
     * Returns a read-only view, or an empty list for a leaf, so callers can iterate without null
     * checks but cannot modify children.
     */
    public List<TreeNode> getChildren() {
        if (m_Children == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(m_Children);
    }

    public void setName(String name) {
        m_Name = name;
    }

    public String getName() {
        return m_Name;
    }

    private final TreeNode m_Parent;
    private final Token m_Token;
    private List<TreeNode> m_Children;
    private String m_Name;
}
