/*
 * Builds a tree of named nodes, each keeping its children in a name-keyed map in insertion order,
 * so adding a child whose name already exists replaces it in its original position. A node
 * constructed with a parent attaches itself at once, and buildChild reuses a child by name or
 * creates it. The text methods follow only the first child at each level and join names with '/',
 * while toString prints the whole tree indented one space per level with braces around the
 * children.
 */
package com.alvator.opc.docprocessor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A generic tree node with a pretty-print facility.
 */

public class Node {

    private final String m_Name;
    /**
     * Stays null until the first child is added; every reader treats null as having no children.
     */
    private Map<String, Node> m_Children;

    public Node(Node parent, String name) {
        m_Name = name;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public String getName() {
        return m_Name;
    }

    public boolean hasChildren() {
        return m_Children != null && !m_Children.isEmpty();
    }

    public void addChild(Node child) {
        if (m_Children == null) {
            m_Children = new LinkedHashMap<>();
        }
        m_Children.put(child.getName(), child);
    }

    public Node getChild(String name) {
        return (m_Children == null) ? null : m_Children.get(name);
    }

    /**
     * Get-or-create, so repeated calls with the same name return the same node and a path can be
     * built up one level at a time.
     */
    public Node buildChild(String name) {
        Node child = getChild(name);
        if (child == null) {
            child = new Node(this, name);
        }
        return child;
    }

    public Collection<Node> children() {
        return (m_Children == null) ? Collections.<Node>emptyList()
                : Collections.unmodifiableCollection(m_Children.values());
    }

    /**
     * Returns the first child's path without this node's own name; for a→b→c it gives "b/c", and a
     * node with no children gives "".
     */
    public String getChildText() {
        if (m_Children == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Node child = getChild();
        if (child != null) {
            child.getSelfAndChildText(builder);
        }
        return builder.toString();
    }

    public String getFullText() {
        StringBuilder builder = new StringBuilder();
        getSelfAndChildText(builder);
        return builder.toString();
    }

    /**
     * Appends this name, then recursively the first child's path, so a with first child b and
     * grandchild c yields "a/b/c"; later siblings are never visited.
     */
    public void getSelfAndChildText(StringBuilder builder) {
        builder.append(m_Name);
        Node child = getChild();
        if (child != null) {
            builder.append('/');
            child.getSelfAndChildText(builder);
        }
    }

    /**
     * Returns the earliest-added child still in the map, or null when there are none.
     */
    public Node getChild() {
        return (m_Children == null) ? null : m_Children.values().iterator().next();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        toString(builder, 0);
        return builder.toString();
    }

    /**
     * Example: root with children x and y produces "root{\n x\n y\n}\n"; after the increment,
     * level - 1 indents the closing brace to the parent's level.
     */
    public void toString(StringBuilder builder, int level) {
        for (int i = 0; i < level; i++) {
            builder.append(' ');
        }
        builder.append(m_Name);
        final Collection<Node> children = children();
        if (!children.isEmpty()) {
            builder.append("{\n");
            ++level;
            for (Node child : children) {
                child.toString(builder, level);
            }
            for (int i = 0; i < level - 1; i++) {
                builder.append(' ');
            }
            builder.append("}");
        }
        builder.append('\n');
    }
}
