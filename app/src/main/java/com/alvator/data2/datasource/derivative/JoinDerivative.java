/*
 * Describes a join of the primary records with rows of a secondary data source, matched by a key
 * built from one or more column pairs. The output columns are the secondary source's schema minus
 * the discard set, with names passed through the prefix. The zero and multiple actions say how
 * many output rows a primary record gets when it finds no match or several. JoinDerivativeContext
 * does the matching; the key classes here let single and composite keys be used in a hash map.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Describes a derivative that "joins" with another data source. Records of
 * the original data source (referred to as the primary data source) are
 * matched against records of another data source (referred to as the
 * secondary data source) by comparing a lookup key formed from one or more
 * fields of each record.
 */

public final class JoinDerivative implements Derivative {

    /**
     * Until setDiscardSet is called, every secondary column is part of the output.
     */
    public JoinDerivative(IDataSource source) {
        m_SecondarySource = source;
        m_OutputSchema = m_SecondarySource.getSchema();
    }

    public JoinDerivative(IDataSource source, final String primary, final String secondary) {
        this(source);
        addJoin(primary, secondary);
    }

    @Override
    public DerivativeContext init(final PushContext context) {
        return new JoinDerivativeContext(this, context);
    }

    @Override
    public void getParameters(final ArgumentMap parameters) {
        parameters.addParameters(m_SecondarySource.getParameters());
    }

    /**
     * The output schema is rebuilt from the secondary source's current schema each time, so a
     * later call replaces the earlier discard set rather than adding to it.
     */
    public void setDiscardSet(final Set<String> discardSet) {
        m_DiscardSet = discardSet;

        SchemaBuilder builder = new SchemaBuilder(m_SecondarySource.getSchema());
        builder.discard(m_DiscardSet);

        m_OutputSchema = builder.getSchema();
    }

    public Set<String> getDiscardSet() {
        return m_DiscardSet;
    }

    public String getSecondaryName() {
        return m_SecondarySource.getName();
    }

    public DataSchema getSecondarySchema() {
        return m_SecondarySource.getSchema();
    }

    public void pushSecondaryTo(final PushContext context, final DataListener listener)
            throws DataException {
        m_SecondarySource.pushTo(context, listener);
    }

    /**
     * Interned because JoinDerivativeContext compares these actions with == against KEEP and
     * DISCARD; a null action throws NullPointerException here.
     */
    public void setZeroAction(final String action) {
        m_ZeroAction = action.intern();
    }

    public String getZeroAction() {
        return m_ZeroAction;
    }

    public void setMultipleAction(final String action) {
        m_MultipleAction = action.intern();
    }

    public String getMultipleAction() {
        return m_MultipleAction;
    }

    /**
     * Pairs are kept in order, and that order fixes the position of each value inside a composite
     * key.
     */
    public void addJoin(final String primary, final String secondary) {
        m_Keys.add(new JoinInfo(primary, secondary));
    }

    public void setPrefix(final Prefix prefix) {
        m_Prefix = prefix;
    }

    public Prefix getPrefix() {
        return m_Prefix;
    }

    /**
     * Read-only view, while getKeys returns the backing list itself.
     */
    public List<JoinInfo> getJoins() {
        return Collections.unmodifiableList(m_Keys);
    }

    @Override
    public int getColumnCount() {
        return m_OutputSchema.getColumnCount();
    }

    /**
     * Only names get the prefix; types and count come unchanged from the output schema.
     */
    @Override
    public String getColumnName(final int i) {
        String name = m_OutputSchema.getColumnName(i);
        return m_Prefix.apply(name);
    }

    @Override
    public DataType getColumnType(final int i) {
        return m_OutputSchema.getColumnType(i);
    }

    public List<JoinInfo> getKeys() {
        return m_Keys;
    }

    /**
     * Null equals only null; otherwise equality is decided by x.equals.
     */
    protected static boolean safeEquals(final Object x, final Object y) {
        if (null == x) {
            return null == y;
        }

        return x.equals(y);
    }

    /**
     * Stands in for a null single-column key; any two instances are equal, so a null primary value
     * matches a null secondary value.
     */
    public static final class NullKey {
        @Override
        public boolean equals(final Object other) {
            return other instanceof NullKey;
        }
    }

    public static final class MultiKey {
        public MultiKey(final Object[] data) {
            m_Data = data;

            buildHashCode();
        }

        public Object[] getData() {
            return m_Data;
        }

        @Override
        public boolean equals(final Object obj) {
            // Compared position by position with safeEquals, so a null element matches only a null
            // element at the same position.
            if (!(obj instanceof MultiKey)) {
                return false;
            }

            MultiKey other = (MultiKey) obj;

            if (m_Data.length == other.m_Data.length) {
                for (int i = 0; i < m_Data.length; ++i) {
                    if (safeEquals(m_Data[i], other.m_Data[i])) {
                        continue;
                    }

                    return false;
                }

                return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return m_HashCode;
        }

        /**
         * XOR of the non-null element hashes over a fixed seed. Nulls add nothing, and order does
         * not matter, so ["a", null] and [null, "a"] share a hash but are not equal.
         */
        private void buildHashCode() {
            m_HashCode = 0x55555555;

            for (int i = 0; i < m_Data.length; ++i) {
                if (null != m_Data[i]) {
                    m_HashCode ^= m_Data[i].hashCode();
                }
            }
        }

        private final Object[] m_Data;

        private int m_HashCode;
    }

    public final static class JoinInfo {
        public JoinInfo(final String primary, final String secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        public final String primary;
        public final String secondary;
    }

    protected final List<JoinInfo> m_Keys = new ArrayList<JoinInfo>();

    protected final IDataSource m_SecondarySource;

    protected DataSchema m_OutputSchema;

    protected Prefix m_Prefix = Prefix.EMPTY;

    /**
     * Defaults: a primary record with no match still gets one row, and one with several matches
     * gets one row per match.
     */
    protected String m_ZeroAction = KEEP;

    protected String m_MultipleAction = REPEAT;

    protected Set<String> m_DiscardSet;

    protected static final NullKey NULL_KEY = new NullKey();

    static final String REPEAT = "Repeat".intern();

    public static final String KEEP = "Keep".intern();

    public static final String DISCARD = "Discard".intern();

    {
        m_DiscardSet = Collections.emptySet();
    }
}
