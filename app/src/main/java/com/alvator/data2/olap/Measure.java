/*
 * An immutable description of one aggregate: a name, the record column it reads, the Function that
 * combines values, and a column name pattern. Result name and result type are delegated to the
 * function.
 */
package com.alvator.data2.olap;

import com.alvator.data2.DataType;
import com.alvator.data2.function.Function;

public class Measure
{
    public Measure(String name, int index, Function function, String namePattern) {
        m_Name = name; 
        // A negative index makes HierarchyDataSet.buildMeasure throw a DataException.
        m_Index = index; 
        // The Function object carries running state; Index.getResult resets it after each result,
        // so one Measure can be evaluated per data set in turn.
        m_Function = function;
        m_ColumnNamePattern = namePattern;
    }
    
    public String getName() { 
        return m_Name; 
    }
    
    public int getIndex() { 
        return m_Index; 
    }
    
    public Function getFunction() { 
        return m_Function; 
    }
    
    public String getResultName()
    {
        return m_Function.getResultName(m_Name); 
    }
    
    public DataType getResultType(DataType incoming)
    {
        return m_Function.getResultType(incoming); 
    }
    
    public String getColumnNamePattern() { 
        return m_ColumnNamePattern; 
    }
    
    public String toString() {
        return m_Name; 
    }
    
    protected final String m_Name; 
    protected final int m_Index;
    protected final Function m_Function;
    protected final String m_ColumnNamePattern;
}
