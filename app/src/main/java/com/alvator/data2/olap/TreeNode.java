/*
 * A node in a result tree that pairs a data set with the row index left after narrowing by its
 * ancestors. The public constructor requires a parent, adds the node to that parent's children and
 * sets depth to the parent's depth plus one. The protected constructor creates a parentless root
 * at depth 0. Callers collect the leaves, collect all nodes in post-order, get the root-to-node
 * path, or look up a child by name.
 */
package com.alvator.data2.olap;

import java.util.ArrayList;
import java.util.List;

public class TreeNode
{
    public TreeNode(TreeNode parent, IDataSet dataSet, Index index)
    {
        // Only the protected root constructor builds a node without a parent.
        if(parent == null)
            throw new IllegalArgumentException("parent cannot be null");
        
        m_Parent = parent;
        m_DataSet = dataSet;
        m_TreeIndex = index;
        
        // Creating a node is enough to attach it. removeChild detaches it from the list, but the
        // child keeps its m_Parent and depth.
        m_Parent.addChild(this);
        
        m_Depth = m_Parent.m_Depth + 1;
    }
    
    protected TreeNode(IDataSet dataSet)
    {
        m_Parent = null;
        m_DataSet = dataSet;
        
        m_Depth = 0; 
        // The root's data set must be non-null, because its index becomes the tree index.
        m_TreeIndex = m_DataSet.getIndex();
    }
    
    public boolean isLeaf()
    {
        return m_Children.isEmpty();
    }

    public void addChild(TreeNode node)
    {
        m_Children.add(node);
    }
    
    public void removeChild(TreeNode node)
    {
        m_Children.remove(node);
    }
    
    public Index getTreeIndex()
    {
        return m_TreeIndex;
    }

    public IDataSet getDataSet()
    {
        return m_DataSet;
    }
    
    public Index getIndex()
    {
        // This is the data set's full row index, while getTreeIndex gives the rows narrowed by
        // ancestors.
        return m_DataSet.getIndex();
    }

    public TreeNode getParent()
    {
        return m_Parent;
    }

    public List<TreeNode> getChildren()
    {
        return m_Children;
    }
    
    public int getDepth()
    {
        return m_Depth;
    }
    
    /**
     * Walks the whole subtree, so for a root with a single chain of two descendants this returns
     * 2.
     */
    public int getMaxDepth()
    {
        int max = m_Depth;
        
        for(TreeNode node : m_Children)
        {
            int depth = node.getMaxDepth();
            
            if(depth > max)
                max = depth;
        }
        
        return max;
    }

    public void setName(String name)
    {
        m_Name = name;
    }
    
    public String getName()
    {
        // An explicit name wins; otherwise the data set name is used, and then "All".
        if(m_Name != null)
            return m_Name;
        
        if(m_DataSet != null)
            return m_DataSet.getName();
        
        return "All";
    }
    
    // Get child TreeNode with the passed name
    public TreeNode getChild(String value)
    {
        // Returns the first child with that name in child order. value must not be null.
        for(TreeNode node : m_Children)
            if(value.equals(node.getName()))
                return node;
        
        return null;
    }
    
    public TreeNode[] getPath()
    {
        // The length is depth + 1 with the root in slot 0, so a node at depth 2 gives [root,
        // parent, this].
        TreeNode[] path = new TreeNode[m_Depth + 1];
        
        buildPath(path);
        
        return path;
    }
    
    public boolean isShowTotals() {
        return m_DataSet.getLevel().isShowTotals();
    }
        
    public void buildLeaves(List<TreeNode> leaves)
    {
        if(m_Children.size() == 0)
        {
            leaves.add(this);
        }
        else
        {
            for(TreeNode node : m_Children)
                node.buildLeaves(leaves);
        }
    }

    /**
     * Post-order: children are added before their parent, so the node this is called on comes
     * last.
     */
    public void buildAll(List<TreeNode> nodes)
    {
        for(TreeNode node : m_Children)
            node.buildAll(nodes);
        
        nodes.add(this);
    }
    
    protected void buildPath(TreeNode[] path)
    {
        path[m_Depth] = this;
        
        if(m_Parent != null)
            m_Parent.buildPath(path);
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        buildString(sb, 0);
        
        return sb.toString();
    }
    
    private void buildString(StringBuilder sb, int depth)
    {
        // Indents two spaces per depth level.
        for(int n=0; n < depth; n++)
            sb.append("  ");
        
        if(m_DataSet != null)
            sb.append(m_DataSet.getName());
        else
            sb.append("Null DataSet");
        
        sb.append("\n");

        for(TreeNode node : m_Children)
            node.buildString(sb, depth+1);
    }
    
    /**
     * A shared zero-length array; having no elements, it cannot be changed by callers.
     */
    public static final TreeNode[] EMPTY_ARRAY = new TreeNode[0];
    
    private final TreeNode m_Parent;
    private final IDataSet m_DataSet; 
    private final List<TreeNode> m_Children = new ArrayList<TreeNode>();
    private final int m_Depth;
    private final Index m_TreeIndex;
    private String m_Name;
}
