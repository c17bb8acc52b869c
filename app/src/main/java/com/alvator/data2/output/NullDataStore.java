/*
 * Consumes a pushed data stream and discards every group and record, acting as an output that
 * writes nothing. Its only effect is to report an abort: processRecord returns false once the
 * context is aborted.
 */
package com.alvator.data2.output;

import com.alvator.data2.DataGroup;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.composite.DataStore;

import java.util.Collections;
import java.util.List;

public class NullDataStore implements IDataStore2
{

    @Override
    public <T> T getAdapter(Class<T> classObject) 
    {
        if (classObject == IDataSource.class) {
            return classObject.cast(new DSWrapper(this));
        }
        return null;
    }
    
    public String getName() 
    {
        return m_Name;
    }

    public void setName(String name) 
    {
        m_Name = name;
    }
    
    public DataStore getDataStore() 
    {
        return m_DataStore;
    }

    public void setDataStore(DataStore dataStore) 
    {
        m_DataStore = dataStore;
    }
    
    public void setContext(PushContext context) 
    {
        m_Context = context;
    }

    @Override
    public List<Parameter> getParameters() 
    {
        // No setting can reference parameters, so the list is always empty.
        return Collections.emptyList();
    }
    
    public void      startData     (IDataSource ds                  )
    {
    }
    public void      startGroup    (DataGroup group                 )
    {
    }
    public boolean   processRecord (DataRecord rec                  )
    {
        // The context is used without a null check, so setContext must be called before records
        // arrive.
        return ! m_Context.isAborted();
    }
    public void      endGroup      (DataGroup group                 )
    {
    }
    public void      endData       (IDataSource ds                  )
    {   
    }

    private String m_Name;
    private DataStore m_DataStore;
    private PushContext m_Context;
}
