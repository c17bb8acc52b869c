/*
 * A named data source that wraps one IProcessor and delegates parent, schema and pushing to it.
 * With no processor set, setParent discards its argument, getParent and getSchema return null, and
 * pushTo sends nothing to the listener. The processor should therefore be set before the parent.
 */
package com.alvator.data2.datasource.processor;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;

public class ProcessorDataSource extends AbstractDataSource {
    
    private String m_Name;
    private IProcessor m_Processor;
    
    public ProcessorDataSource(String name) {
        m_Name = name;
    }

    /**
     * Setting the owner lets the processor reach the data source that contains it.
     */
    public void setProcessor(IProcessor p) {
        m_Processor = p;
        if (m_Processor != null) {
            m_Processor.setOwner(this);
        }
    }

    public IProcessor getProcessor() {
        return m_Processor;
    }
    
    /**
     * The parent is stored only on the processor. Replacing the processor later leaves whatever
     * parent the new one already holds.
     */
    public void setParent(IDataSource parent) {
        if (m_Processor != null) {
            m_Processor.setParent(parent);
        }
    }
    
    public IDataSource getParent() {
        if (m_Processor != null) {
            return m_Processor.getParent();
        }
        return null;
    }
    
    public String getName() {
        return m_Name;
    }
    
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getType() {
        return "Processor";
    }

    public DataSchema getSchema() {
        if (m_Processor != null) {
            return m_Processor.getSchema();
        }
        return null;
    }
    
    @Override
    public void pushTo(PushContext context, DataListener dl) {
        if (m_Processor != null) {
            m_Processor.pushTo(context,dl);
        }
    }

}
