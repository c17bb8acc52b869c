/*
 * Orders nodes by name alone, using case-sensitive String ordering; a null name throws
 * NullPointerException.
 */
package com.alvator.tree;

import java.util.Comparator;

/**
 *  A comparator for TNodes.
 */
public class TNodeComparator implements Comparator<TNode>
{
    @Override
    public int compare(TNode o1, TNode o2)
    {
        return o1.getName().compareTo(o2.getName());
    }
}
