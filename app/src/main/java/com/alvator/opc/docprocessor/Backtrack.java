package com.alvator.opc.docprocessor;

import com.alvator.jdom.Element;

import java.util.List;

/**
 * This is a helper class used to backup around child elements of an
 * Element.  Note: it assumes that the Element is not being modified.
 */
public class Backtrack {

    /**
     * Create initial state
     */
    public Backtrack(Element originalParent, Element newParent) {
        // The root state has no parent state, so next() returns null here once the last child is
        // reached instead of climbing.
        this.btParent = null;
        this.originalParent = originalParent;
        this.newParent = newParent;
        this.index = 0;
        // The parent must have at least one child, otherwise the get below throws
        // IndexOutOfBoundsException.
        this.children = this.originalParent.getChildren();
        this.child = this.children.get(this.index);
    }

    /** Move to next state 
     * @param down true if the next object should be a child of the
     * current one.
     * @return next Backtrack */
    public Backtrack next(boolean down) {
        List<Element> childChildren = child.getChildren();
        if (!childChildren.isEmpty() && down) {
            // The new state's output parent is the last child already added under newParent, or
            // newParent itself when nothing has been added yet.
            List<Element> list = newParent.getChildren();
            Element rover = list.isEmpty() ? newParent : list.get(list.size()-1);
            return new Backtrack(this, child, rover, 0, childChildren);
        } else if (index < children.size()-1) {
            // Siblings share the same children list, and only the index moves on by one.
            return new Backtrack(btParent, originalParent, newParent, index+1, children);
        } else if (btParent!=null) {
            return nextUp(this);
        } else {
            return null;
        }
    }

    /**
     * This is called to go on to the next child, but when we are done with that category, it will
     * go back up the tree until it can find another one.
     * @param bt the current backtrack object
     * @return the next backtrack object
     */
    protected static Backtrack nextUp(Backtrack bt) {
        if (bt==null)
            return null;
        Backtrack parent = bt.btParent;
        if (parent==null)
            return null;
        // The position is found again with indexOf, which gives the first equal element, so a
        // repeated child would resume from its first occurrence.
        int index = parent.children.indexOf(bt.originalParent)+1;
        if (index >= parent.children.size()) {
            return nextUp(parent);
        } else {
            return new Backtrack(parent.btParent, parent.originalParent, parent.newParent, index, parent.children);
        }
    }

    /** constructor for internal use */
    private Backtrack(Backtrack btParent, Element originalParent, Element newParent, int index, List<Element> children) {
        this.btParent = btParent;
        this.originalParent = originalParent;
        this.newParent = newParent;
        this.index = index;
        this.children = children;
        this.child = this.children.get(this.index);
    }

    /** Get string describing the object */
    public String toString() {
        return XMLUtil.id(originalParent)+" index="+index+"->"+XMLUtil.id(newParent);
    }

    public final Backtrack btParent;
    public final Element   originalParent;
    public final Element   newParent;
    public final int       index;
    public final Element   child;
    public final List<Element>  children;
}
