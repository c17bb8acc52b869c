/*
 * Concatenates the records of several sources into one stream under a combined schema, formed as
 * the union or, for TYPE_INTERSECTION, the intersection of the source schemas. pushTo creates a
 * ConcatListener that chains the pushes: it pushes the last source, and each source's startData
 * pushes the one before it. When the first source's startData is reached, the outer startData is
 * emitted, so records come out in the order the sources were added. Each source is wrapped in a
 * level-1 group named after it, and its own groups move one level deeper. adjustRecord reshapes
 * each record to the combined schema.
 */
package com.alvator.data2.datasource.concat;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

//=============================================================================
public class ConcatDataSource extends AbstractDataSource
{
    public static final String TYPE_UNION = "Union";
    public static final String TYPE_INTERSECTION = "Intersection";

    /**
     * Set by the first push and never cleared, so the assert in addDataSource rejects sources
     * added after any push.
     */
    private boolean m_PushStarted;
    private String m_Name;
    private String m_Description;
    private String m_ConcatType;
    private DataSchema m_Schema;

    //------------------------------------------------------------------------
    public ConcatDataSource()
    {
        // Union is the default, but ConcatDefinition overwrites it with whatever the concat-type
        // attribute yields.
        m_ConcatType = TYPE_UNION;
    }

    //------------------------------------------------------------------------
    public void setName(String name)
    {
        m_Name = name;
    }

    //------------------------------------------------------------------------
    @Override
    public String getName()
    {
        return m_Name;
    }

    //------------------------------------------------------------------------
    public void setDescription(String description)
    {
        m_Description = description;
    }

    //------------------------------------------------------------------------
    @Override
    public String getDescription()
    {
        return m_Description;
    }

    //------------------------------------------------------------------------
    @Override
    public String getType()
    {
        return "Concat";
    }

    //------------------------------------------------------------------------
    public void setConcatType(String t)
    {
        m_ConcatType = t;
    }

    //------------------------------------------------------------------------
    public String getConcatType()
    {
        return m_ConcatType;
    }

    //------------------------------------------------------------------------
    // IDataSource methods

    //------------------------------------------------------------------------
    @Override
    public DataSchema getSchema()
    {
        // Built lazily and cached; addDataSource clears the cache, and each push rebuilds it once
        // the chain reaches the first source.
        if (m_Schema == null) buildSchema();

        return m_Schema;
    }

    //------------------------------------------------------------------------
    public void addDataSource(IDataSource ds)
    {
        assert !m_PushStarted: "can't add datasource after push started";
        assert ds != null;

        m_Sources.add(ds);
        // Clearing the cache makes the next getSchema include the new source.
        m_Schema = null;
    }

    //------------------------------------------------------------------------
    public List<IDataSource> getDataSources()
    {
        // A read-only view of the live list, so callers see later additions but can't modify it.
        return Collections.unmodifiableList(m_Sources);
    }

    //------------------------------------------------------------------------
    @Override
    public void pushTo(PushContext ctx, DataListener dl)
    {
        m_PushStarted = true;
        // The listener does all its work in its constructor, and no reference to it is kept.
        new ConcatListener(ctx, dl);
    }

    //------------------------------------------------------------------------
    protected void buildSchema()
    {
        // With no sources m_Schema is left as it was, so getSchema returns null when no schema was
        // built before.
        if (m_Sources.size() > 0) {
            Iterator<IDataSource> it = m_Sources.iterator();
            // The first source's schema seeds the builder; any concat type other than exactly
            // "Intersection", including null, unions the rest, so (a, b) and (b, c) give a, b and
            // c, or only b for an intersection.
            DataSchema dataSchema = it.next().getSchema();
            SchemaBuilder sb = new SchemaBuilder(dataSchema);
            while (it.hasNext()) {
                dataSchema = it.next().getSchema();
                if (TYPE_INTERSECTION.equals(m_ConcatType)) sb.intersect(dataSchema);
                else sb.union(dataSchema);
            }

            m_Schema = sb.getSchema();
        }
    }

    //------------------------------------------------------------------------
    protected DataRecord adjustRecord(DataRecord rec)
    {
        assert rec != null: "record is null";
        assert m_Schema != null: "m_Schema is null";

        DataSchema recSchema = rec.getSchema();
        // A record already in the combined schema is passed through as the same object, with no
        // copy.
        if (recSchema.equals(m_Schema)) {
            return rec;
        }

        // Columns are matched by name and missing ones become null; for combined columns (a, b, c)
        // and a record (c, a), the result is [a, null, c].
        int numCols = m_Schema.getColumnCount();
        Object[] data = new Object[numCols];
        for (int ii = 0; ii < numCols; ii++) {
            int index = recSchema.getColumnIndex(m_Schema.getColumnName(ii));
            if (index >= 0) {
                DataType dt = m_Schema.getColumnType(ii);
                Object obj = rec.getData(index);
                // Values whose column type matches are kept, and others are converted with the
                // combined schema's narrow.
                if (recSchema.getColumnType(index) == dt) data[ii] = obj;
                else {
                    Object m = m_Schema.narrow(dt, obj);
                    data[ii] = m;
                }
            }
            else data[ii] = null;
        }

        return new DataRecord(m_Schema, data);
    }

    //-------------------------------------------------------------------------
    List<IDataSource> m_Sources = new ArrayList<IDataSource>();

    //-------------------------------------------------------------------------
    private class ConcatListener implements DataListener2
    {
        private final DataListener m_Listener;
        private final PushContext m_PushContext;
        private DataGroup m_Group;
        private int m_SourceIdx;

        //--------------------------------------------------------------------
        public ConcatListener(PushContext ctx, DataListener listener)
        {
            m_PushContext = ctx;
            m_Listener = listener;
            // Starts at the last source, because each startData pushes the source before it; the
            // first source therefore emits first.
            m_SourceIdx = m_Sources.size() - 1;
            if (m_SourceIdx >= 0) {
                IDataSource ds = m_Sources.get(m_SourceIdx);
                ds.pushTo(m_PushContext, this);
            }
            else m_Listener.startData(ConcatDataSource.this);
            // The only outer endData, sent after every nested push has returned; the sources' own
            // endData calls close groups only.
            m_Listener.endData(ConcatDataSource.this);
        }

        //--------------------------------------------------------------------
        // IAdaptable methods

        //--------------------------------------------------------------------
        @Override
        public <T> T getAdapter(Class<T> type)
        {
            if (type == IDataSource.class) return type.cast(ConcatDataSource.this);
            else return null;
        }

        //--------------------------------------------------------------------
        @Override
        public void startData(IDataSource ds)
        {
            // Each source's startData pushes the previous source synchronously before this
            // source's group opens, so earlier sources finish first.
            if (m_SourceIdx > 0) {
                --m_SourceIdx;
                IDataSource dataSource = m_Sources.get(m_SourceIdx);
                dataSource.pushTo(m_PushContext, this);
            }
            else {
                // Reached only at the first source, so the schema is rebuilt before any record
                // arrives and before the outer startData.
                buildSchema();
                m_Listener.startData(ConcatDataSource.this);
            }

            // Rebuilds the schema if it is still null once the index has come down to zero.
            if (m_Schema == null && m_SourceIdx == 0) {
                buildSchema();
            }

            String groupName = ds.getName();
            // A source with no name gets an empty group name instead of null.
            if (groupName == null) groupName = "";
            // Each source gets its own level-1 group, which is held in m_Group until that source's
            // endData closes it.
            m_Group = new DataGroup(1, groupName);
            m_Listener.startGroup(m_Group);
            assert m_Schema != null: "m_Schema is null";
        }

        //--------------------------------------------------------------------
        @Override
        public void startGroup(DataGroup group)
        {
            // Wrapping pushes each source group one level deeper, below the level-1 group for its
            // source.
            group = new ConcatDataGroup(group);
            m_Listener.startGroup(group);
        }

        //--------------------------------------------------------------------
        @Override
        public boolean processRecord(DataRecord record)
        {
            DataRecord newRec = adjustRecord(record);
            // Records are adjusted before being passed on, and the downstream answer is returned
            // to the pushing source.
            return m_Listener.processRecord(newRec);
        }

        //--------------------------------------------------------------------
        @Override
        public void endGroup(DataGroup group)
        {
            group = new ConcatDataGroup(group);
            m_Listener.endGroup(group);
        }

        //--------------------------------------------------------------------
        @Override
        public void endData(IDataSource ds)
        {
            // Closes the group for the finished source without forwarding endData; the constructor
            // sends the single endData at the end.
            m_Listener.endGroup(m_Group);
            m_Group = null;
        }
    }

    //-------------------------------------------------------------------------
    public static class ConcatDataGroup extends DataGroup
    {
        private final DataGroup m_Original;

        public ConcatDataGroup(DataGroup group)
        {
            // A level-1 group from a source becomes level 2 here and keeps its name.
            super(group.getLevel() + 1, group.getName());
            m_Original = group;
        }

        /**
         * Gives access to the group as the source sent it, before the level shift.
         */
        public DataGroup getOriginalGroup() { return m_Original; }
    }
}
