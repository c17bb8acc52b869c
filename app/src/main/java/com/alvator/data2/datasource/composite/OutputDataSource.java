/*
 * Merges the records of several parent sources into one stream shaped by the union of their
 * schemas, and takes its start, end and group events from an InputDataSource. getSchema builds
 * that union from the parents, and the parents are added through addParent. pushTo switches the
 * input into pass-through mode and pushes every parent through a RecordDL, which remaps each
 * record onto the union schema. It then pushes the input through a StructureDL, which forwards
 * only the input's structure events, reported as coming from this source, and drops the input's
 * own records. Pass-through is switched off again in a finally block.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OutputDataSource extends AbstractDataSource
{
    private String m_Name;
    private String m_Description;
    private List<IDataSource> m_Parents = new ArrayList<IDataSource>();
    private InputDataSource m_Input;

    //---------------------------------------------------------------------
    public OutputDataSource(String name, InputDataSource input)
    {
        m_Name = name;
        m_Input = input;
    }

    //---------------------------------------------------------------------
    @Override
    public String getName()
    {
        return m_Name;
    }

    //---------------------------------------------------------------------
    @Override
    public String getDescription()
    {
        return m_Description;
    }

    //---------------------------------------------------------------------
    @Override
    public String getType()
    {
        return "Output";
    }

    //---------------------------------------------------------------------
    @Override
    public DataSchema getSchema()
    {
        // Rebuilt on every call rather than cached, so a parent added later is included the next
        // time the schema is asked for.
        SchemaBuilder schema = new SchemaBuilder(true);
        for (IDataSource source: m_Parents) {
            schema.union(source.getSchema());
        }

        return schema.getSchema();
    }

    //---------------------------------------------------------------------
    public void addParent(IDataSource source)
    {
        // The assert only runs with assertions enabled; otherwise a null is stored and fails
        // later, when getSchema or pushTo reaches it.
        assert source != null;

        m_Parents.add(source);
    }

    //---------------------------------------------------------------------
    public InputDataSource getInput()
    {
        return m_Input;
    }

    //---------------------------------------------------------------------
    public Iterator<IDataSource> getParents()
    {
        // The iterator walks the live list, so calling remove() on it drops a parent from this
        // source.
        return m_Parents.iterator();
    }

    //---------------------------------------------------------------------
    @Override
    public void pushTo(PushContext ctx, DataListener dl)
    {
        // Switched on before any parent pushes; the finally block below turns it off even when a
        // push throws, so the input never stays in pass-through mode.
        m_Input.enablePushThrough(true);
        try {
            RecordDL rdl = new RecordDL(dl);
            // Parents are pushed first and in the order they were added; with pass-through on, each
            // only registers with the input, so their records come in the input's push below,
            // between its structure events.
            for (IDataSource parent: m_Parents) {
                parent.pushTo(ctx, rdl);
            }

            // A new StructureDL is made for each push and wraps the same downstream listener as
            // the RecordDL, so records and structure events reach one consumer.
            StructureDL sdl = new StructureDL(dl);
            m_Input.pushThrough(ctx, sdl);

        } finally {
            m_Input.enablePushThrough(false);
        }
    }

    //---------------------------------------------------------------------
    private class RecordDL implements DataListener2
    {
        private DataListener m_DL;
        private DataSchema m_Schema;

        public RecordDL(DataListener dl) { m_DL = dl; }

        @Override
        public <T> T getAdapter(Class<T> type)
        {
            // Listeners that ask for their source get the OutputDataSource, not the parent that is
            // pushing.
            if (type == IDataSource.class) return type.cast(OutputDataSource.this);
            else return null;
        }

        @Override
        public void startData(IDataSource source) { }

        @Override
        public void startGroup(DataGroup group) { }

        @Override
        public boolean processRecord(DataRecord record)
        {
            // The schema is fetched once, on the first record; each push makes a new RecordDL, so
            // every push starts with a fresh schema.
            if (m_Schema == null) {
                 m_Schema= OutputDataSource.this.getSchema();
            }

            // Each record gets a new array sized to the union schema, and columns the record lacks
            // stay null; for a union (a, b, c) and a record (c, a), the new record is [a, null,
            // c].
            Object[] data = new Object[m_Schema.getColumnCount()];
            DataRecord newRec = new DataRecord(m_Schema, data);

            DataSchema schema = record.getSchema();
            Object[] recData = record.getData();
            for (int ii = 0, l = recData.length; ii < l; ii++) {
                int colIdx = m_Schema.getColumnIndex(schema.getColumnName(ii));
                data[colIdx] = recData[ii];
            }

            // The downstream listener's answer goes back unchanged to the parent that pushed the
            // record.
            return m_DL.processRecord(newRec);
        }

        @Override
        public void endGroup(DataGroup group) { }

        @Override
        public void endData(IDataSource source) { }
    }

    //---------------------------------------------------------------------
    private class StructureDL implements DataListener2
    {
        private DataListener m_DL;

        public StructureDL(DataListener dl) { m_DL = dl; }

        @Override
        public <T> T getAdapter(Class<T> type)
        {
            if (type == IDataSource.class) return type.cast(OutputDataSource.this);
            else return null;
        }

        @Override
        public void startData(IDataSource source)
        {
            m_DL.startData(OutputDataSource.this);
        }

        @Override
        public void startGroup(DataGroup group)
        {
            m_DL.startGroup(group);
        }

        @Override
        public boolean processRecord(DataRecord record)
        {
            // The input's records are dropped here, since the records that reach the downstream
            // listener are the parent records from RecordDL.
            return true;
        }
        
        @Override
        public void endGroup(DataGroup group)
        {
            m_DL.endGroup(group);
        }

        @Override
        public void endData(IDataSource source)
        {
            m_DL.endData(OutputDataSource.this);
        }
    }
}
