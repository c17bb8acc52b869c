/*
 * Holds the data sets produced by grouping on one dimension. They are kept two ways: in a map
 * keyed by group value, and in an array that is sorted when a comparator is given. Lookup by key
 * goes through the map. Positional access and getDataSets() go through the array. ASCENDING and
 * DESCENDING order data sets by key, and both treat a null key and NullGroup.INSTANCE alike.
 */
package com.alvator.data2.olap;

import com.alvator.data2.NullGroup;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class DataSets 
{
    private IDimension m_Key;
    private Map<Object, IDataSet> m_DataSets;
    private IDataSet[] m_DataSetArray;
 
    public DataSets(IDimension key, Map<Object, IDataSet> datasets, Comparator<IDataSet> comp)
    {
        m_Key = key;
        m_DataSets = datasets;
        
        // create ordered datasets
        m_DataSetArray = new IDataSet[m_DataSets.size()];
        // The array is filled in the map's iteration order, and that order is kept when comp is
        // null.
        m_DataSets.values().toArray(m_DataSetArray);

        if(comp != null) Arrays.sort(m_DataSetArray, comp);
    }
    
    /**
     * Returns null for a key not in the map. A found value is cast to DataSet, so the map must
     * hold DataSet instances for this lookup.
     */
    public DataSet getDataSet(Object key)
    {
        return (DataSet)m_DataSets.get(key);
    }
    
    public int getDataSetCount() 
    { 
        return m_DataSetArray.length; 
    }
    
    public IDataSet getDataSet(int idx) 
    { 
        return m_DataSetArray[idx]; 
    }
    
    public IDataSet[] getDataSets() 
    { 
        // Returns the internal array itself, so reordering or replacing its entries changes what
        // getDataSet(int) and getDataSetCount() callers see.
        return m_DataSetArray; 
    }
    
    public void dump(PrintWriter out)
    {
        out.println("DataSets " + m_Key);
        
        // Prints in map iteration order, not the sorted array order.
        for(Iterator ds = m_DataSets.values().iterator(); ds.hasNext();)
        {
            DataSet set = (DataSet)ds.next();
            
            set.dump(out);
        }
        
        out.println();
    }

    /**
     * Both a real null and the NullGroup.INSTANCE marker count as a missing key for ordering.
     */
    protected static final boolean isNull(Object obj)
    {
        if(obj == null) return true;
        if(obj == NullGroup.INSTANCE) return true;
        return false; 
    }
    
    public static final Comparator<IDataSet> ASCENDING = new AscendingComparator();

    public static final Comparator<IDataSet> DESCENDING = new DescendingComparator();
    
    // Sort method - Ascending order on Keys
    private static class AscendingComparator implements Comparator<IDataSet>
    {
        public int compare(IDataSet ds1, IDataSet ds2)
        { 
            // Keys must implement Comparable, otherwise this cast throws ClassCastException during
            // Arrays.sort.
            Comparable val1 = (Comparable)ds1.getKey();
            Comparable val2 = (Comparable)ds2.getKey();

            // null < non-null
            if(isNull(val1))
                return isNull(val2) ? 0 : -1;
            else if(isNull(val2))
                return 1;

            return val1.compareTo(val2);
        }
    }
    
    // Sort method - Descending order on Keys
    private static class DescendingComparator implements Comparator<IDataSet>
    { 
        public int compare(IDataSet ds1, IDataSet ds2)
        { 
            Comparable val1 = (Comparable)ds1.getKey();
            Comparable val2 = (Comparable)ds2.getKey();

            // null < non-null
            if(isNull(val2))
                return isNull(val1) ? 0 : -1;
            else if(isNull(val1))
                return 1;

            // Non-null keys are compared in reverse, so keys 3 and 7 give 7 before 3.
            return val2.compareTo(val1);
        }
    }
}
