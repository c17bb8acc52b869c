/*
 * Base class for processors. It holds the parent source and the owning ProcessorDataSource,
 * reports the parent's schema as both its input and output schema, and declares no parameters. The
 * default pushTo streams the parent's data through a PassThroughListener built with this
 * processor. Subclasses override these methods to reshape the schema or the records.
 */
package com.alvator.data2.datasource.processor;

import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PassThroughListener;
import com.alvator.data2.PushContext;

import java.util.Collections;
import java.util.List;

public abstract class BasicProcessor implements IProcessor {
    
    protected IDataSource m_Parent;
    protected ProcessorDataSource m_Owner;
    
    public BasicProcessor() {
    }

    @Override
    public String toString() {
        return getName();
    }

    public void setOwner(ProcessorDataSource owner) {
        m_Owner = owner;
    }
    
    public ProcessorDataSource getOwner() {
        return m_Owner;
    }
    
    public IDataSource getParent() {
        return m_Parent;
    }
    
    public void setParent(IDataSource parent) {
        m_Parent = parent;
    }
    
    public DataSchema getInputSchema() {
        if (m_Parent != null) {
            return m_Parent.getSchema();
        }
        return null;
    }
    
    public DataSchema getSchema() {
        if (m_Parent != null) {
            return m_Parent.getSchema();
        }
        return null;
    }
    
    public List<Parameter> getParameters() {
        return Collections.emptyList();
    }
    
    /**
     * setParent must have been called first, because the parent is dereferenced without a check.
     */
    public void pushTo(PushContext context, DataListener dl) {
        m_Parent.pushTo(context, new PassThroughListener(this,dl));
    }
}
