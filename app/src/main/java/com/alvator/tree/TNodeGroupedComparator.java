package com.alvator.tree;

import java.util.Comparator;

/**
 * A comparator for TNodes
 */
public class TNodeGroupedComparator implements Comparator<TNode>
{
    @Override
    public int compare(TNode o1, TNode o2)
    {
        // Non-leaf nodes come first, followed by leaves
        if (o2.isLeaf())
        {
            // Decided by leaf status alone, whatever the names.
            if (!o1.isLeaf())
                return -1;
        }
        else
        {
            if (o1.isLeaf())
                return 1;
        }
        // Both leaves or both parents: ordered by name, as in TNodeComparator.
        return o1.getName().compareTo(o2.getName());
    }
}
