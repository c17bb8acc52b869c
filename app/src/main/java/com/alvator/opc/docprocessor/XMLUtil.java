/*
 * Static helpers over an element tree that compare names, collect ancestors, find siblings, insert
 * and detach elements, and build positional ids. Sibling lookups first require the element to
 * reach a Document through its parents, while insertion and removal act directly on the immediate
 * parent.
 */
package com.alvator.opc.docprocessor;

import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;
import com.alvator.jdom.Parent;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for XML DOM trees.
 */

public class XMLUtil {

    /**
     * Calls equals on the given name and namespace, so both arguments must be non-null.
     */
    static boolean equals(Element element, String name, Namespace namespace) {
        return name.equals(element.getName()) && namespace.equals(element.getNamespace());
    }

    /**
     * Returns parents nearest first; called on b in root/a/b it gives [a, root], stopping at the
     * first parent that is not an Element, such as the Document.
     */
    static List<Element> ancestors(Element element) {
        List<Element> ancestors = new ArrayList<>();
        buildAncestors(element, ancestors);
        return ancestors;
    }

    /**
     * Builds a dotted path of Parent.indexOf positions starting with "0" for the top element; for
     * example, the item at index 2 under the item at index 1 of the root gives "0.1.2".
     */
    static String id(Element element) {
        StringBuilder builder = new StringBuilder();
        id(element, builder);
        return builder.toString();
    }

    /**
     * Puts elem1 at target's position, shifting target one place later; target's parent must be an
     * Element or the cast fails.
     */
    static void insertBefore(Element target, Element elem1) {
        Element parent = (Element) target.getParent();
        int idx = parent.getChildren().indexOf(target);
        parent.addContent(idx, elem1);
    }

    /**
     * Returns null for the first child, and also for any element whose chain of parents never
     * reaches a Document.
     */
    static Element previousSibling(Element element) {
        if (!isAttached(element)) {
            return null;
        }
        Element parent = (Element) element.getParent();
        List<Element> children = parent.getChildren();
        int idx = children.indexOf(element);
        return idx == 0 ? null : children.get(idx - 1);
    }

    static Element nextSibling(Element element) {
        if (!isAttached(element)) {
            return null;
        }
        Element parent = (Element) element.getParent();
        List<Element> children = parent.getChildren();
        int idx = children.indexOf(element);
        // The pre-increment moves idx to the following position, and null is returned once it
        // passes the last child.
        return ++idx >= children.size() ? null : children.get(idx);
    }

    /**
     * Does nothing for an element with no parent; a parent that is present is assumed to be an
     * Element.
     */
    static void remove(Element element) {
        Element parent = (Element) element.getParent();
        if (parent != null) {
            parent.removeContent(element);
        }
    }

    static boolean isAttached(Parent node) {
        // A node isn't attached if it or any of its ancestors has
        // null parent
        for (;;) {
            // Returns true as soon as a Document is reached, so a parentless Element gives false
            // while a Document passed directly gives true.
            if (node instanceof Document) {
                return true;
            }
            Parent parent = node.getParent();
            if (parent == null) {
                return false;
            }
            node = parent;
        }
    }

    static void dumpParents(Element elem) {
        dumpParents(elem, 0);
    }

    /**
     * Prints each ancestor with its distance from elem, e.g. "0 b", "1 a", "2 root"; it stops at
     * the root element because getParentElement does not return a Document.
     */
    static void dumpParents(Element elem, int lvl) {
        System.out.println(lvl + " " + elem.getName());
        Element parent = elem.getParentElement();
        if (parent != null) {
            dumpParents(parent, lvl + 1);
        }
    }

    private static void id(Element element, StringBuilder builder) {
        Parent parent = element.getParent();
        if (parent instanceof Element) {
            id((Element) parent, builder);
            builder.append(".");
            builder.append(parent.indexOf(element));
        } else {
            builder.append("0");
        }
    }

    private static void buildAncestors(Element element, List<Element> ancestors) {
        Parent parent = element.getParent();
        if (parent instanceof Element) {
            ancestors.add((Element) parent);
            buildAncestors((Element) parent, ancestors);
        }
    }
}
