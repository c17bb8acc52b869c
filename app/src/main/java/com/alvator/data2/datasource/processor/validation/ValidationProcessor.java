/*
 * Runs attribute-driven validation on each record the parent pushes and passes on an extended
 * record that also carries a failure count and messages. pushTo wraps the caller's listener in
 * DL2. DL2.startData builds a Validator from the source's schema, and each processRecord forwards
 * the Validator's new, wider record instead of the source record. Group and end callbacks are
 * relayed unchanged, with this processor reported as the source.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;

import java.io.IOException;

public class ValidationProcessor extends BasicProcessor
{

    @Override
    public String getName()
    {
        return "Validation";
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public String getType()
    {
        return "Validation";
    }

    @Override
    public DataSchema getSchema()
    {
        // Needs m_Node set by loadFrom or setProcessorNode first; the result adds the two failure
        // columns to the parent's schema.
        return m_Node.getSchema(super.getSchema());
    }

    @Override
    public void pushTo(PushContext ctx, DataListener rl)
    {
        // The context is accepted by DL2 but not kept.
        DataListener2 wl = new DL2(ctx, rl);
        m_Parent.pushTo(ctx, wl);
    }
    
    @Override
    public <T> T getAdapter(Class<T> type)
    {
        if (type == IAdaptable.class)
            return type.cast(this);
        if (type == IDataSource.class)
            return type.cast(this);
        return null;
    }

    @Override
    public void loadFrom(Element e) throws IOException
    {
        // The element's contents are not read; the node holds no settings.
        m_Node = new ValidationNode();
    }

    @Override
    public void saveTo(Element parent)
    {
        parent.setAttribute("type", getType());
    }

    @Override
    public void setProcessorNode(ProcessorNode node)
    {
        // Throws ClassCastException for any node other than a ValidationNode.
        m_Node = (ValidationNode)node;
    }

    @Override
    public ProcessorNode getProcessorNode()
    {
        return m_Node;
    }

    private ValidationNode m_Node;

    static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ValidationProcessor.class);
    
    private class DL2 implements DataListener2
    {
        
        public DL2(PushContext ctx,DataListener wl)
        {
            m_DataListener = wl;
        }

        @Override
        public <T> T getAdapter(Class<T> type)
        {
            if (type == IAdaptable.class)
                return type.cast(this);
            if (type == IDataSource.class)
                return type.cast(getOwner());
            return null;
        }

        @Override
        public void startData(IDataSource src)
        {
            // Built on each push, so the checks reflect the attributes of the current source
            // schema; processRecord relies on this having run first.
            m_Validator = Validator.build(src);
            m_DataListener.startData(ValidationProcessor.this);
        }

        @Override
        public void startGroup(DataGroup grp)
        {
            m_DataListener.startGroup(grp);
        }

        @Override
        public boolean processRecord(DataRecord sourceRecord)
        {
            DataRecord modifiedRecord = m_Validator.validate(sourceRecord);
            // The source record is left as it was; downstream receives the validated copy.
            return m_DataListener.processRecord(modifiedRecord);
        }

        @Override
        public void endGroup(DataGroup grp)
        {
            m_DataListener.endGroup(grp);
        }

        @Override
        public void endData(IDataSource src)
        {
            m_DataListener.endData(ValidationProcessor.this);
        }

        private DataListener m_DataListener;
        private Validator m_Validator;
    }

}
