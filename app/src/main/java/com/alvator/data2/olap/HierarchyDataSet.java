/*
 * One node of a hierarchical grouping. It holds the row positions of its group as an Index, its
 * child groups and the computed measure values. addChild links a child both ways and widens this
 * node's Index with the child's rows. buildTreeNode then walks the children depth first and builds
 * a TreeNode per data set, narrowing the row index at each step. buildMeasure and apply run a
 * Function over the rows in this node's Index.
 */
package com.alvator.data2.olap;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.function.Function;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HierarchyDataSet implements IDataSet, Comparable<HierarchyDataSet> 
{
    public static class Factory implements DataSetFactory
    {
        public IDataSet create(Level level, Object key, String name) { 
            return new HierarchyDataSet(level, key, name);
        }
    }
    
    public HierarchyDataSet(Level level, Object key, String name) 
    {
        m_Level = level;
        m_Key = key;
        m_Name = name;
    }

    /**
     * Orders by key when the key is Comparable. Any failure is logged and treated as equal (0), so
     * such entries keep no defined order. Examples are a null or non-Comparable key, or keys of
     * mismatched types.
     */
    public int compareTo(HierarchyDataSet d)
    {
        try
        {
            return ((Comparable) m_Key).compareTo(d.m_Key);
        }
        catch(Exception e)
        {
            m_Log.debug("error in compareTo: " + e);
            return 0;
        }
    }
    
    public Level getLevel()
    {
        return m_Level;
    }
    
    public Object getKey() 
    {
        return m_Key; 
    }
    
    public String getName()
    {
        return m_Name; 
    }

    public void add(int index)
    {
        m_Index.add(index);
    }

    public void dump(PrintWriter out)
    {
        out.println("\tSet " + m_Key + " : " + m_Index);
    }
    
    public Index getIndex()
    { 
        return m_Index; 
    }

    public TreeNode buildTreeNode(TreeNode parent, Index tree_idx)
    {
        // The TreeNode constructor adds the new node to parent's children, so no separate attach
        // step is needed.
        TreeNode newNode = new TreeNode(parent, (IDataSet)this, tree_idx);

        List<IDataSet> children = m_Children;
        if(children != null)
        {
            for(IDataSet p : children)
            {
                // Each child gets only the rows shared with this node's tree index. For example,
                // tree_idx {1,2,5} and child rows {2,5,8} give {2,5}.
                Index idx = tree_idx.intersection(p.getIndex());

                ((HierarchyDataSet)p).buildTreeNode(newNode, idx);
            }
        }

        return newNode;
    }
    
    public void buildMeasure(DataRecord[] records, Measure measure) throws DataException
    {
        Function function = measure.getFunction();
        
        int index = measure.getIndex();
        // A negative column index means the measure's column was not resolved, so no value can be
        // computed.
        if(index < 0)
            throw new DataException("Measure " + measure.getName() + " not available"); 

        // Results are keyed by the Measure object. Measure does not override equals, so lookups
        // need the same instance.
        m_MeasureValues.put(measure, m_Index.getResult(function, records, index)); 
    }
    
    @Override
    public void apply(Function function, DataRecord[] records, int index) { 
        // Unlike buildMeasure, nothing is stored and the function is not reset, so its state
        // accumulates across calls.
        m_Index.apply(function, records, index); 
    }
    
    public void setParent(HierarchyDataSet parent) {
        m_Parent = parent;
    }
    
    public HierarchyDataSet getParent() {
        return m_Parent;
    }
    
    public void addChild(HierarchyDataSet child) 
    {
        if(m_Children == null)
            m_Children = new ArrayList<IDataSet>();
        
        m_Children.add(child);
        
        child.setParent(this);
        
        // union builds a new Index from a copy, so rows added to the child later do not reach this
        // node. The one case where this node shares the child's index object is when that index is
        // an AllDataSet.
        m_Index = m_Index.union(child.getIndex());
    }
    
    public void sort(Comparator<? super IDataSet> comp)
    {
        // Sorts direct children only; deeper levels must be sorted on their own nodes.
        if(m_Children != null)
            Collections.sort(m_Children, comp);
    }
    
    private final Level m_Level;
    private final Object m_Key;
    private final String m_Name;
    
    private Index m_Index = new Index();
    private Map<Measure, Object> m_MeasureValues = new HashMap<Measure, Object>();
    private HierarchyDataSet m_Parent;
    private List<IDataSet> m_Children;
    
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(HierarchyDataSet.class);
}
