/*
 * Wraps a parent data source and passes its records on through a transformer, so that listeners
 * see the parent's columns, possibly renamed by a prefix and thinned by a discard set, followed by
 * the columns each Derivative adds. Derivatives are registered before the first push, and the
 * combined schema is built lazily and cached until another derivative is added. pushTo picks one
 * of three paths by derivative count: with none, records pass straight through or only get the
 * prefix schema. With one, a SingleTransformer is used, and with several, a MultiTransformer.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.SchemaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A wrapper around another data source applying a set of transformations to
 * each record of the data source to create a derived data source
 */
public final class DerivedDataSource extends AbstractDataSource {

    public DerivedDataSource(String name, IDataSource parent) {
        m_Name = name;
        m_Parent = parent;
    }

    public DerivedDataSource(String name, IDataSource parent, final Derivative derivative) {
        this(name, parent);
        addDerivative(derivative);
    }

    public void setPrefix(final Prefix prefix) {
        m_Prefix = prefix;
    }

    public Prefix getPrefix() {
        return m_Prefix;
    }

    public void setDiscardSet(final Set<String> discardSet) {
        m_DiscardSet = discardSet;
    }

    public Set<String> getDiscardSet() {
        return m_DiscardSet;
    }

    /**
     * Clearing m_Schema makes the next getSchema call rebuild it with this derivative's columns.
     * The assert only fires when assertions are enabled, so without them a late addition goes
     * through silently.
     */
    public void addDerivative(final Derivative derivative) {
        assert !m_PushStarted : "Can't add derivative after push started";

        m_Derivatives.add(derivative);
        m_Schema = null;
    }

    public int getDerivativeCount() {
        return m_Derivatives.size();
    }

    public Derivative getDerivative(final int index) {
        return m_Derivatives.get(index);
    }

    @Override
    public String getName() {
        return m_Name;
    }

    public IDataSource getParent() {
        return m_Parent;
    }

    public void setDescription(final String description) {
        m_Description = description;
    }

    @Override
    public String getDescription() {
        return m_Description;
    }

    @Override
    public String getType() {
        return "Derivative";
    }

    /**
     * Built on first call and cached, so changes to the prefix or discard set after that call are
     * not picked up unless addDerivative clears the cache.
     */
    @Override
    public DataSchema getSchema() {
        if (null == m_Schema) {
            m_Schema = buildSchema();
        }

        return m_Schema;
    }

    @Override
    public void pushTo(final PushContext context, final DataListener listener) {
        // Once set this is never cleared, so any later addDerivative trips the assert.
        m_PushStarted = true;

        int count = m_Derivatives.size();

        if (0 == count) {
            // An identity comparison: only the shared Prefix.EMPTY instance skips the
            // PrefixTransformer.
            if (Prefix.EMPTY == m_Prefix) {
                m_Parent.pushTo(context, listener);
            } else {
                m_Parent.pushTo(context, new PrefixTransformer(this, context, listener));
            }
        } else if (1 == count) {
            m_Parent.pushTo(context, new SingleTransformer(this, context, listener));
        } else {
            m_Parent.pushTo(context, new MultiTransformer(this, context, listener));
        }
    }

    protected DataSchema buildSchema() {
        DataSchema parent = m_Parent.getSchema();

        // With no derivatives and no prefix the parent schema is returned as is. With no
        // derivatives but a prefix the columns are renamed and none discarded, matching the
        // records the PrefixTransformer passes on.
        if (0 == m_Derivatives.size() && Prefix.EMPTY == m_Prefix) {
            return parent;
        }

        List<Integer> keep = new ArrayList<Integer>();

        int index = 0;
        SchemaBuilder builder = new SchemaBuilder(parent.isCaseSensitive());

        for (int i = 0, count = parent.getColumnCount(); i < count; ++i) {
            String name = parent.getColumnName(i);
            DataType type = parent.getColumnType(i);
            DataAttributes attr = parent.getAttributes(i);

            // The discard set only applies when derivatives exist. For example, with a discard set
            // of {"id"} and no derivatives, "id" is still kept, only renamed.
            if (m_Derivatives.isEmpty() || !m_DiscardSet.contains(name)) {
                builder.add(m_Prefix.apply(name), type, attr);
                keep.add(new Integer(index));
            }

            ++index;
        }

        // Derivative columns follow all kept parent columns, in derivative order and then column
        // order. No prefix is applied here, so any renaming must come from the derivative's own
        // getColumnName.
        for (final Derivative derivative : m_Derivatives) {
            for (int i = 0, count = derivative.getColumnCount(); i < count; ++i) {
                final String name = derivative.getColumnName(i);
                final DataType type = derivative.getColumnType(i);
                final SchemaItem schemaItem = new SchemaItem(name, type);
                builder.add(schemaItem);
            }
        }

        return builder.getSchema();
    }

    /**
     * Passes each record on unchanged, re-wrapped with the transformer's schema.
     */
    static class PrefixTransformer extends AbstractTransformer {
        public PrefixTransformer(final DerivedDataSource source, final PushContext context,
                final DataListener listener) {
            super(source, context, listener);
        }

        @Override
        public boolean processRecord(final DataRecord record) {
            // Only the schema changes; the same value array is reused, so column positions must
            // match the parent's one for one.
            DataRecord result = new DataRecord(m_Schema, record.getData());
            return m_DataListener.processRecord(result);
        }
    }

    /**
     * Column names of the parent to leave out of the output; it holds no element until
     * setDiscardSet is called.
     */
    protected Set<String> m_DiscardSet;

    protected final IDataSource m_Parent;

    protected final String m_Name;

    protected String m_Description;

    protected List<Derivative> m_Derivatives = new ArrayList<Derivative>();

    protected DataSchema m_Schema;

    /**
     * Defaults to the shared EMPTY instance that pushTo and buildSchema compare against by
     * identity.
     */
    protected Prefix m_Prefix = Prefix.EMPTY;

    {
        m_DiscardSet = Collections.emptySet();
    }

    protected boolean m_PushStarted;
}
