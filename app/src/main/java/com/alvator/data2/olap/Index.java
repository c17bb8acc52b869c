/*
 * A set of record positions held in a BitSet. intersection and union work on a clone and return a
 * new Index, so the receiver is left unchanged. An AllDataSet argument stands for every row.
 * getResult, apply, collect and the iterator visit positions in ascending order and use them as
 * indexes into a caller-supplied DataRecord array.
 */
package com.alvator.data2.olap;

import com.alvator.data2.DataRecord;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.RecordFunction;
import com.alvator.util.BitSetIterator;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class Index
{
    public Index()
    {
        // 10 is only the initial bit capacity; the BitSet grows as higher positions are set.
        m_Bits = new BitSet(10);
    }

    protected Index(BitSet bits)
    {
        // Wraps the given BitSet without copying, so later changes to it show through this Index.
        m_Bits = bits;
    }

    public void add(int index)
    {
        m_Bits.set(index);
    }

    public boolean get(int index)
    {
        return m_Bits.get(index);
    }

    public Index intersection(Index idx)
    {
        // Cloning keeps this index unchanged. For example, {1,3,5} with {3,4,5} yields a new
        // {3,5}.
        BitSet result = (BitSet) m_Bits.clone();

        // An AllDataSet argument places no limit, so the result is a copy of this index.
        if(! (idx instanceof AllDataSet))
            result.and(idx.m_Bits);

        return new Index(result);
    }

    public Index union(Index idx)
    {
        if(idx instanceof AllDataSet)
            return idx;
        
        BitSet result = (BitSet) m_Bits.clone();

        // For example, {1,3} with {2,3} yields a new {1,2,3}.
        result.or(idx.m_Bits);

        return new Index(result);
    }

    public Object getResult(Function function, DataRecord[] records, int index)
    {
        // Every set position must be a valid index into records, otherwise
        // ArrayIndexOutOfBoundsException is thrown.
        BitSetIterator it = new BitSetIterator(m_Bits);
        
        if(function instanceof RecordFunction)
        {
            RecordFunction rf = (RecordFunction)function;
            
            // A RecordFunction receives whole records and is told which column to read. Other
            // functions receive only the value of column index.
            rf.setColumnIndex(index);
            
            while(it.hasNext())
            {
                DataRecord rec = records[it.next()];
                
                function.update(rec);
            }
        }
        else
        {   
            while(it.hasNext())
            {
                Object val = records[it.next()].getData(index); 

                function.update(val);
            }
        }  

        Object value = function.getResult();

        // The result is read first and the function is reset afterwards, so the same Function
        // object can be reused for the next data set.
        function.reset();
        
        return value;
    }
    
    /**
     * Same feeding as getResult, but without reading a result or resetting. The caller reads the
     * result, and repeated calls add to the same running state.
     */
    public void apply(Function function, DataRecord[] records, int index)
    {
        BitSetIterator it = new BitSetIterator(m_Bits);
        
        if(function instanceof RecordFunction)
        {
            RecordFunction rf = (RecordFunction)function;
            
            rf.setColumnIndex(index);
            
            while(it.hasNext())
            {
                DataRecord rec = records[it.next()];
                
                function.update(rec);
            }
        }
        else
        {   
            while(it.hasNext())
            {
                Object val = records[it.next()].getData(index); 

                function.update(val);
            }
        }     
    }
    
    public Object[] collect(DataRecord[] records, int index)
    {
        List<Object> list = new ArrayList<Object>();
        
        BitSetIterator it = new BitSetIterator(m_Bits);
        
        while(it.hasNext())
        {
            // Values come out in ascending position order; null column values are kept as null
            // entries.
            list.add(records[it.next()].getData(index));
        }
        
        return list.toArray();
    }
    
    public boolean isEmpty()
    {
        return m_Bits.isEmpty();
    }
    
    public int size()
    {
        // BitSet.size() is the allocated bit capacity, not the number of set bits, so the count of
        // set bits is returned instead.
        return m_Bits.cardinality();
    }
    
    public int getFirst()
    {
        // Returns -1 when no position is set.
        return m_Bits.nextSetBit(0);
    }
    
    public Iterator<DataRecord> iterator(DataRecord[] records)
    {
        return new IndexIterator(records);
    }
    
    public BitSet getBitSet() { 
        // Returns the live BitSet, so setting or clearing bits on it changes this index.
        return m_Bits; 
    }
    
    private class IndexIterator implements Iterator<DataRecord>
    {
        public IndexIterator(DataRecord[] records)
        {
            m_Records = records;
            
            m_It = new BitSetIterator(m_Bits);
        }
        
        public boolean hasNext() { 
            return m_It.hasNext(); 
        }
        
        public DataRecord next()
        {
            int index = m_It.next();
            
            // A negative position from the iterator is treated as exhaustion.
            if(index >= 0)
                return m_Records[index];
            
            throw new IllegalStateException("No more elements");
        }
        
        public void remove() { 
            throw new UnsupportedOperationException(); 
        }

        private DataRecord[] m_Records;
        private BitSetIterator m_It;
    }
    
    BitSet m_Bits;
}
