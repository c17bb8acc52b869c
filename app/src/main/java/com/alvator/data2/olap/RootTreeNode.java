/*
 * Root of a result tree at depth 0, whose tree index is its data set's full index. Its totals flag
 * comes from the cube options rather than from a level, and getNode finds a descendant from a
 * '/'-separated path of node names.
 */
package com.alvator.data2.olap;

public class RootTreeNode extends TreeNode
{
    public RootTreeNode(CubeGrouping cube, IDataSet dataSet)
    {
        super(dataSet);
        m_CubeGrouping = cube;
    }
 
    public boolean isShowTotals() {
        return m_CubeGrouping.getOptions().isKeepTotals();
    }
    
    public TreeNode getNode(String path)
    {
        TreeNode node = this;
        // For example, "2020/Q1" finds the child named "2020" and then its child "Q1". The first
        // name with no matching child makes the whole lookup return null.
        String[] entries = path.split("/");

        for(String entry : entries)
        {
            node = node.getChild(entry);
            
            if(node == null)
                return null;
        }
            
        return node;
    }

    private final CubeGrouping m_CubeGrouping;
}
