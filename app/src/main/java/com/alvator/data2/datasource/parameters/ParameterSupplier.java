/*
 * Runs a parent data source once for each row of a parameters source. Before each run, every
 * column of the row is set as a named parameter on the push context. With no parameters source, it
 * simply forwards to the parent. The inner DL listener passes groups and records to the caller's
 * listener but drops the parent's start and end of data. The caller therefore sees one
 * startData/endData pair around all runs, and DL records when the listener asks to stop.
 */
package com.alvator.data2.datasource.parameters;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;

public class ParameterSupplier extends AbstractDataSource {
    private String m_Name;
    private String m_Description;
    private IDataSource m_Parent;
    private IDataSource m_Parameters;
    private boolean m_Iterate;
    public ParameterSupplier() {
    }
    
    public void setName(String name) {
        m_Name = name;
    }
    
    public void setDescription(String description) {
        m_Description = description;
    }
    
    public void setParentDataSource(IDataSource ds) {
        m_Parent = ds;
    }
    
    public void setParametersDataSource(IDataSource ds) {
        m_Parameters = ds;
    }
    
    public IDataSource getParentDataSource() {
        return m_Parent;
    }
    
    public IDataSource getParametersDataSource() {
        return m_Parameters;
    }
    
    public void setIterate(boolean iterate) {
        m_Iterate = iterate;
    }
    
    public boolean isIterate() {
        return m_Iterate;
    }
    
    public String getName() {
        return m_Name;
    }
    
    public String getDescription() {
        return m_Description;
    }
    
    public String getType() {
        return "ParameterSupplier";
    }
    
    /**
     * The supplier only adds context parameters and does not change records, so it reports the
     * parent's schema, or null when no parent is set.
     */
    public DataSchema getSchema() {
        if (m_Parent != null) {
            return m_Parent.getSchema();
        } 
        return null;        
    }
    
    /**
     * For example, with three parameter rows and iterate set to true, the parent is pushed three
     * times between one startData and one endData. With iterate false, only the first row is used.
     * The parent is pushed only when the context is a DefaultPushContext.
     */
    public void pushTo(PushContext context, final DataListener listener) {
        if (m_Parameters != null) {
            // A single DL serves every parent run, so once its break flag is set it stays set.
            final DL dl = new DL(listener);
            // The parameters source is collected into a table, whose schema and records drive the
            // loop below.
            DataTable dt= DataTable.build(context, m_Parameters);
            final DataSchema schema = dt.getSchema();
            final int count = schema.getColumnCount();
            listener.startData(this);
            final DataRecord[] records = dt.getRecords();
            for (int r=0; r<records.length; r++) {
                Object[] data = records[r].getData();
                if (context instanceof DefaultPushContext) {
                    DefaultPushContext defContext = (DefaultPushContext)context;
                    for (int i=0; i<count; i++) {
                        // Each column name becomes a parameter, holding that row's value formatted
                        // by the parameter schema for the column's type.
                        defContext.setParameter(schema.getColumnName(i),schema.format(schema.getColumnType(i),data[i]));
                    }
                    m_Parent.pushTo(context, dl);
                    // A record rejected by the listener stops the remaining rows as well as the
                    // current run.
                    if (dl.isBreak()) {
                        break;
                    }
                    if (!m_Iterate) {
                        break;
                    }
                }
            }
            listener.endData(this);
        } else {
            // Here the listener receives the parent's own startData and endData directly.
            m_Parent.pushTo(context, listener);
        }
    }
    
    private class DL implements DataListener2 {
        private DataListener m_DataListener;
        private boolean m_Break;
        public DL (DataListener dl) {
            m_DataListener = dl;
        }

        // start/end of data are reported once by the enclosing pushTo
        public void startData(IDataSource ds) {
            
        }
        public void startGroup(DataGroup group) {
            m_DataListener.startGroup(group);
        }
    
        /**
         * The listener's answer is returned unchanged, so the parent can stop too, and a false
         * answer is remembered for pushTo.
         */
        public boolean processRecord(DataRecord record) {
            boolean yes = m_DataListener.processRecord(record);
            if (!yes) {
                m_Break = true;
            }
            return yes;
        }
        public void endGroup(DataGroup group) {
            m_DataListener.endGroup(group);
        }
        
        public void endData(IDataSource ds) {
            
        }
        
        /**
         * Listeners that ask for the source see this supplier rather than the parent that is
         * actually pushing records.
         */
        public <T> T getAdapter(Class<T> classType) {
            if (classType == IDataSource.class) {
                return classType.cast(ParameterSupplier.this);
            }
            return null;
        }

        public boolean isBreak() {
            return m_Break;
        }

    }
}
