/*
 * Performs the matching for a JoinDerivative. The whole secondary source is loaded into a table
 * when the context is created. startData resolves the join columns against the primary and
 * secondary schemas, drops pairs that cannot be resolved, maps each output column to its position,
 * and builds a hash map from secondary key to matching rows. For each primary record, setData
 * looks up its key; getRowCount applies the zero and multiple actions to the match count; getData
 * copies the selected secondary row into the output positions.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JoinDerivativeContext implements DerivativeContext {

    /**
     * Loading happens here, before startData, and is fatal if the table cannot be built.
     */
    public JoinDerivativeContext(final JoinDerivative derivative, PushContext context) {
        m_Derivative = derivative;

        m_Log.debug("Loading secondary table");
        m_SecondaryTable = DataTable.build(context, m_Derivative.m_SecondarySource);

        if (null == m_SecondaryTable) {
            throw new RuntimeException("Unable to load secondary table from "
                    + m_Derivative.m_SecondarySource);
        }

        m_SecondarySchema = m_SecondaryTable.getSchema();

        for (JoinDerivative.JoinInfo info : m_Derivative.m_Keys) {
            m_Keys.add(new Join(info.primary, info.secondary));
        }
    }

    @Override
    public void startData(final PushContext context, final DataSchema primary, final DataSchema output) {
        // Join indexes are resolved again on every startData, against the schemas of this push.
        int configured = m_Keys.size();
        for (Iterator<Join> iter = m_Keys.iterator(); iter.hasNext(); ) {
            Join join = iter.next();

            join.setPrimarySchema(primary);
            join.setSecondarySchema(m_SecondarySchema);

            if (!join.isValid()) {
                m_Log.debug("Primary: " + SchemaHelper.names(primary));
                m_Log.debug("Secondary: " + SchemaHelper.names(m_SecondarySchema));
                m_Log.warn("Invalid join: " + join.m_Primary + "("
                        + join.m_PrimaryIndex + ") = " + join.m_Secondary + "("
                        + join.m_SecondaryIndex + ")");
                iter.remove();
            }
        }

        int count = m_Keys.size();
        // If every configured pair is dropped the join has no usable key, which is fatal.
        if (configured > 0 && 0 == count) {
            throw new IllegalArgumentException("No valid join key columns found.");
        }
        // With no join pairs configured, these arrays are empty, every key is an empty MultiKey,
        // and each primary record matches all secondary rows.
        m_KeysPrimaryIndex = new int[count];
        m_KeysSecondaryIndex = new int[count];

        for (int i = 0; i < count; ++i) {
            Join join = m_Keys.get(i);

            m_KeysPrimaryIndex[i] = join.getPrimaryIndex();
            m_KeysSecondaryIndex[i] = join.getSecondaryIndex();
        }

        m_Offsets = new int[m_Derivative.getColumnCount()];

        for (int i = 0; i < m_Offsets.length; ++i) {
            // Looked up by the prefixed name that the derivative reports, since that is how the
            // column appears in the output schema.
            m_Offsets[i] = output.getColumnIndex(m_Derivative.getColumnName(i));

            if (m_Offsets[i] < 0) {
                throw new IllegalArgumentException("Derivative named \""
                        + m_Derivative.getColumnName(i) + "\" not found.");
            }
        }

        // Must come after the secondary key indexes are set, because getSecondaryKey reads them
        // while filling the map.
        buildMap();
    }

    @Override
    public void endData() {
        m_Map = null;
        m_KeysPrimaryIndex = null;
        m_KeysSecondaryIndex = null;
    }

    @Override
    public void getData(int i, Object[] data) {
        // With no match, the derivative's positions are left as they already are in data.
        if (null == m_Rows) {
            return;
        }
        // Row i of the current matches; when the multiple action is KEEP, getRowCount returns 1,
        // so only the first match is ever copied.
        final Object[] secondary = (Object[]) m_Rows.get(i);
        for (int j = 0; j < m_Offsets.length; ++j) {
            data[m_Offsets[j]] = secondary[j];
        }
    }

    /**
     * Populates the map from the secondary table, keyed by the secondary join
     * key. Each saved row holds only the columns of the derivative's output
     * schema, in that schema's order.
     */
    protected void buildMap() {
        m_Log.debug("Populating join map");

        m_Map = new HashMap<Object, List<Object>>();

        int count = m_Derivative.m_OutputSchema.getColumnCount();
        int[] indexes = new int[count];

        for (int i = 0; i < count; ++i) {
            // Looked up by the unprefixed name, since the secondary table carries the source's own
            // column names.
            indexes[i] = m_SecondarySchema.getColumnIndex(m_Derivative.m_OutputSchema.getColumnName(i));

            if (indexes[i] < 0) {
                m_Log.error("Can't locate column " + m_Derivative.m_OutputSchema.getColumnName(i));
            }
        }

        DataRecord[] records = m_SecondaryTable.getRecords();

        for (int i = 0; i < records.length; ++i) {
            // Secondary rows sharing a key are grouped in one list, in table order.
            Object key = getSecondaryKey(records[i]);

            List<Object> rows = m_Map.get(key);

            if (null == rows) {
                rows = new ArrayList<Object>();
                m_Map.put(key, rows);
            }

            Object[] row = records[i].getData();
            Object[] items = new Object[count];

            for (int j = 0; j < items.length; ++j) {
                items[j] = row[indexes[j]];
            }

            rows.add(items);
        }

        m_Log.debug("Join map complete (" + m_Map.size() + " entries)");
    }

    @Override
    public void setData(final DataRecord data) {
        // A key of a different class from the secondary value, such as Integer against Long, finds
        // no match, because HashMap relies on equals.
        Object key = getPrimaryKey(data);
        m_Rows = m_Map.get(key);
    }

    @Override
    public int getRowCount() {
        // For example, with 3 matches the result is 3 for REPEAT, 1 for KEEP and 0 for DISCARD;
        // with none it is 1 for KEEP and 0 otherwise. The == tests rely on the actions being
        // interned.
        int count = (null == m_Rows ? 0 : m_Rows.size());

        if (0 == count) {
            return JoinDerivative.KEEP == m_Derivative.m_ZeroAction ? 1 : 0;
        }

        if (count > 1) {
            if (JoinDerivative.DISCARD == m_Derivative.m_MultipleAction) {
                return 0;
            }

            return JoinDerivative.KEEP == m_Derivative.m_MultipleAction ? 1 : count;
        }

        return 1;
    }

    /**
     * A single key uses the raw value so it can equal the secondary raw value directly. A
     * composite key keeps nulls inside the MultiKey, where they match nulls at the same position.
     */
    protected Object getPrimaryKey(final DataRecord data) {
        int len = m_KeysPrimaryIndex.length;

        if (1 == len) {
            Object obj = data.getData(m_KeysPrimaryIndex[0]);
            if (obj == null)
                return JoinDerivative.NULL_KEY;
            return obj;
        }

        Object[] values = new Object[len];

        for (int i = 0; i < len; ++i) {
            values[i] = data.getData(m_KeysPrimaryIndex[i]);
        }

        return new JoinDerivative.MultiKey(values);
    }

    protected Object getSecondaryKey(final DataRecord data) {
        int len = m_KeysSecondaryIndex.length;

        if (1 == len) {
            Object obj = data.getData(m_KeysSecondaryIndex[0]);
            if (obj == null)
                return JoinDerivative.NULL_KEY;
            return obj;
        }

        Object[] values = new Object[len];

        for (int i = 0; i < len; ++i) {
            values[i] = data.getData(m_KeysSecondaryIndex[i]);
        }

        return new JoinDerivative.MultiKey(values);
    }

    protected DataRecord m_Record;

    protected Map<Object, List<Object>> m_Map;

    /**
     * Matches for the current primary record: set by setData and read by getRowCount and getData;
     * null when the key has no entry.
     */
    protected List<Object> m_Rows;

    /**
     * For each derivative column j, its position in the output row; getData writes secondary[j]
     * there.
     */
    protected int[] m_Offsets;

    protected int[] m_KeysPrimaryIndex;

    protected int[] m_KeysSecondaryIndex;

    private final JoinDerivative m_Derivative;

    private final DataTable m_SecondaryTable;

    private final DataSchema m_SecondarySchema;

    private final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JoinDerivativeContext.class);

    private final List<Join> m_Keys = new ArrayList<Join>();

    /**
     * One primary/secondary column pair, with each name resolved to an index by the set methods
     * before isValid means anything.
     */
    public final static class Join {
        public Join(final String primary, final String secondary) {
            m_Primary = primary;
            m_Secondary = secondary;
        }

        public void setPrimarySchema(final DataSchema primary) {
            m_PrimaryIndex = primary.getColumnIndex(m_Primary);
        }

        public void setSecondarySchema(final DataSchema secondary) {
            m_SecondaryIndex = secondary.getColumnIndex(m_Secondary);
        }

        public String getPrimaryKey() {
            return m_Primary;
        }

        public int getPrimaryIndex() {
            return m_PrimaryIndex;
        }

        public String getSecondaryKey() {
            return m_Secondary;
        }

        public int getSecondaryIndex() {
            return m_SecondaryIndex;
        }

        /**
         * A negative index means the column name was not found in that schema.
         */
        public boolean isValid() {
            return m_PrimaryIndex >= 0 && m_SecondaryIndex >= 0;
        }

        public String getPrimaryName() {
            return m_Primary;
        }

        public String getSecondaryName() {
            return m_Secondary;
        }

        private final String m_Primary;

        private final String m_Secondary;

        private int m_PrimaryIndex;

        private int m_SecondaryIndex;
    }
}
