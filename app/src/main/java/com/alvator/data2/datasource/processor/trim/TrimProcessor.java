/*
 * Strips leading and trailing whitespace from every string column of the records flowing through
 * the pipeline. pushTo asks the parent source to push into a Trimmer, which relays each listener
 * callback downstream and names this processor as the data source. At startData the Trimmer scans
 * the incoming schema once and marks the string columns in a BitSet. processRecord then trims only
 * those slots in place. The TrimNode is created by loadFrom or handed in through setProcessorNode,
 * and only the type attribute is saved.
 */
package com.alvator.data2.datasource.processor.trim;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;
import com.alvator.util.BitSetIterator;

import java.io.IOException;
import java.util.BitSet;

public class TrimProcessor extends BasicProcessor
{

    @Override
    public String getName()
    {
        return "Trim";
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public String getType()
    {
        return "Trim";
    }

    @Override
    public void pushTo(PushContext ctx, DataListener listener)
    {
        // The wrapper sits between the parent and the caller's listener, so records are trimmed
        // before the caller sees them.
        m_Parent.pushTo(ctx, new Trimmer(listener));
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
        String type = e.getAttributeValue("type");
        // Rejects an element saved for a different processor type; the node itself holds no
        // settings, so nothing else is read.
        if (!getType().equals(type))
            throw new IOException("Type "+getType()+" expected. Got " + type);
        m_Node = new TrimNode();
    }

    @Override
    public void saveTo(Element parent)
    {
        parent.setAttribute("type", getType());
    }

    @Override
    public void setProcessorNode(ProcessorNode node)
    {
        // Throws ClassCastException if given any node other than a TrimNode.
        m_Node = (TrimNode)node;
    }

    @Override
    public ProcessorNode getProcessorNode()
    {
        return m_Node;
    }

    public TrimNode getTrimNode()
    {
        return m_Node;
    }

    private TrimNode m_Node;

    static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(TrimProcessor.class);
    
    private class Trimmer implements DataListener2
    {
        
        public Trimmer(DataListener listener)
        {
            m_DataListener = listener;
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
            // Rebuilt on every startData, so each push reflects the schema of the current source;
            // processRecord relies on this having run first.
            m_Strings = new BitSet();
            DataSchema sourceSchema = src.getSchema();
            int len = sourceSchema.getColumnCount();
            for (int i =0; i < len; i++)
            {
                // Only STRING_ID columns are marked for trimming; all other columns pass
                // through untouched.
                if (sourceSchema.getColumnType(i).getTypeId() == DataType.STRING_ID)
                    m_Strings.set(i);
            }
            // Downstream sees this processor, not the parent, as the source.
            m_DataListener.startData(TrimProcessor.this);
        }

        @Override
        public void startGroup(DataGroup grp)
        {
            m_DataListener.startGroup(grp);
        }

        @Override
        public boolean processRecord(DataRecord record)
        {
            Object[] data = record.getData();
            // Visits only the indices marked in startData; with columns (STRING, LONG, STRING) it
            // touches slots 0 and 2.
            BitSetIterator it = new BitSetIterator(m_Strings);
            while (it.hasNext())
            {
                int idx = it.next();
                String val = (String)data[idx];
                // Null strings are left null; trimmed values are written back into the record's
                // data array, and the same record is forwarded.
                if (val != null)
                    data[idx] = val.trim();
            }
            return m_DataListener.processRecord(record);
        }

        @Override
        public void endGroup(DataGroup grp)
        {
            m_DataListener.endGroup(grp);
        }

        @Override
        public void endData(IDataSource src)
        {
            m_DataListener.endData(TrimProcessor.this);
        }

        private DataListener m_DataListener;
        private BitSet m_Strings;
    }
    
}
