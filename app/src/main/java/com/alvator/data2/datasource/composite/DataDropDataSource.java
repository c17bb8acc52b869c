/*
 * Passes a base source's records through to a target listener and, at the same time, to the
 * listener registered for a data store, optionally discarding and reordering fields. The schema
 * applies the same discard and order through SchemaBuilder. When pushing, records flow from the
 * base source, through a Discarder when filtering is configured, into DL, which forwards each
 * event to the store listener first and then to the target. DL drops the store listener when it
 * would write to the same place as the target, so records are not stored twice.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.arch.IAdaptable;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.datasource.discard.DiscardDataSource;
import com.alvator.data2.output.IDataStore;
import com.alvator.data2.output.IDataStore2;
import com.alvator.ensemble.ds.RecordCounter;

import java.util.List;
import java.util.Set;

public class DataDropDataSource implements IDataSource {

    public DataDropDataSource(
        String name,
        IDataSource base,
        DataStore store,
        Set<String> discardSet,
        List<String> orderList)
    {
        m_Name = name;
        m_DataSource = base;
        m_DataStore = store;
        m_DiscardSet = discardSet;
        m_OrderList = orderList;
    }
    
    public <T> T getAdapter( Class<T> type )
    {
        if (type == IAdaptable.class)
            return type.cast( this );
        if (type == IDataSource.class)
            return type.cast( this );
        return null;
    }

    public String getName() {
        return m_Name;
    }

    public String getDescription() {
        return m_DataSource.getDescription();
    }

    public String getType() {
        return "DataDrop";
    }

    public List<Parameter> getParameters() {
        return m_DataSource.getParameters();
    }

    public DataSchema getSchema() {
        DataSchema ds = m_DataSource.getSchema();
        // With no fields to discard or reorder, the base schema is returned unchanged.
        if (m_DiscardSet.isEmpty() && m_OrderList.isEmpty())
            return ds;

        SchemaBuilder sb = new SchemaBuilder( ds );
        sb.discard( m_DiscardSet );
        sb.order( m_OrderList );
        ds = sb.getSchema();
        return ds;
    }

    public void pushTo( PushContext context, DataListener targetListener )
    {
        // DL wraps the target first and the Discarder wraps DL, so the store and the target both
        // receive the filtered records.
        DataListener listener = new DL( context, targetListener );

        if (m_DiscardSet.isEmpty() && m_OrderList.isEmpty())
            m_DataSource.pushTo( context, listener );
        else {
            listener = new DiscardDataSource.Discarder( this, m_DiscardSet, m_OrderList, listener );
            m_DataSource.pushTo( context, listener );
        }
    }
    
    /**
     * Fan-out listener. Each event goes to the store listener and then to the target; start and
     * end events pass the DataDropDataSource in place of the incoming source.
     */
    private class DL implements DataListener2 {

        public DL( PushContext context, DataListener dataListener )
        {
            m_DataListener = dataListener;
            m_StoreListener = DataStoreRegistry.getDataListener( context, m_DataStore );

            // The store listener is dropped when it is the target itself, or when the target is a
            // RecordCounter whose next listener writes to the same IDataStore2 store.
            if (dataListener == m_StoreListener)
                m_StoreListener = null;
            else if (dataListener instanceof RecordCounter) {
                DataListener2 dl2 = ((RecordCounter) dataListener).getNextListener();
                if (dl2 instanceof IDataStore2 && m_StoreListener instanceof IDataStore2) {
                    IDataStore2 ds1 = (IDataStore2) m_StoreListener;
                    IDataStore2 ds2 = (IDataStore2) dl2;
                    if (ds1.getDataStore() == ds2.getDataStore())
                        m_StoreListener = null;
                }
            }

            // An IDataStore store listener receives the push context and this store's name before
            // any data arrives.
            if (m_StoreListener instanceof IDataStore) {
                IDataStore ids = (IDataStore) m_StoreListener;
                ids.setContext( context );
                ids.setName( m_DataStore.getName() );
            }
        }

        public void startData(IDataSource dataSource) {
            if (m_StoreListener != null)
                m_StoreListener.startData( DataDropDataSource.this );
            if (m_DataListener != null)
                m_DataListener.startData( DataDropDataSource.this );
        }

        public void startGroup(DataGroup group) {
            if (m_StoreListener != null)
                m_StoreListener.startGroup( group );
            if (m_DataListener != null)
                m_DataListener.startGroup( group );
        }

        public boolean processRecord( DataRecord record )
        {
            // Both listeners are always called, even after one returns false, and the results are
            // ANDed: a store returning false and a target returning true give false.
            boolean cont = true;
            if (m_StoreListener != null)
                cont = m_StoreListener.processRecord( record ) && cont;
            if (m_DataListener != null)
                cont = m_DataListener.processRecord( record ) && cont;
            return cont;
        }

        public void endGroup(DataGroup group) {
            if (m_StoreListener != null)
                m_StoreListener.endGroup( group );
            if (m_DataListener != null)
                m_DataListener.endGroup( group );
        }

        public void endData(IDataSource dataSource) {
            if (m_StoreListener != null)
                m_StoreListener.endData( DataDropDataSource.this );
            if (m_DataListener != null)
                m_DataListener.endData( DataDropDataSource.this );
        }

        /**
         * Exposes the outer DataDropDataSource as IDataSource to downstream listeners.
         */
        public <T> T getAdapter(Class<T> type) {
            if (type == IDataSource.class)
                return type.cast( DataDropDataSource.this );
            return null;
        }
        
        private DataListener m_DataListener;
        private DataListener m_StoreListener;
    }

    private final String m_Name;
    private final IDataSource m_DataSource;
    private final DataStore m_DataStore;
    private final Set<String> m_DiscardSet;
    private final List<String> m_OrderList;
}
