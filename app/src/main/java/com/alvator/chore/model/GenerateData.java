/*
 * Models a task that carries a DataSource child and an optional datastore name. Lifecycle calls
 * pass through to the DataSource: loaded forwards to it after the task's own handling, and dispose
 * releases it and drops the reference. Copies differ in depth: shallowCopy carries only the
 * datastore string, while deepCopy also clones the DataSource.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class GenerateData extends Task implements IBean {

    /**
     * Reports no property as hidden, whatever the name.
     */
    public static boolean isHidden(String name) {
        return false;
    }
    
    
    /**
     * Starts as an empty DataSource, so a new instance always has one until dispose or
     * setDataSource replaces it.
     */
    protected DataSource m_DataSource = new DataSource();
    
    protected String m_DataStore;
    
    @Override
    public String getTagName() {
        return "generate-data";
    }

    @Override
    public void loaded() {
        super.loaded();
        
        if( m_DataSource != null )
            m_DataSource.loaded();
    }

    @Override
    public void dispose() {
        
        if( m_DataSource != null ) {
            if( m_DataSource != null )
                m_DataSource.dispose();
            
            m_DataSource = null;
        }
    }

    @Override
    public void copyAttrs(Element element) {
        // The datastore attribute is set only when present, and it is set before the task's own
        // attributes.
        if( m_DataStore != null ) element.setAttribute("datastore", m_DataStore);
        super.copyAttrs(element);
    }

    @Override
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        GenerateData generateData = (GenerateData) super.shallowCopy();
        generateData.m_DataStore = m_DataStore;

        return generateData;
    }
    
    

    @Override
    public String getTypeName() {
        return "GenerateData";
    }

    public DataSource getDataSource() {
        return m_DataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.m_DataSource = dataSource;
    }

    public String getDataStore() {
        return m_DataStore;
    }

    public void setDataStore(String dataStore) {
        this.m_DataStore = dataStore;
    }

    @Override
    public GenerateData deepCopy() {
        GenerateData taskGenerateData = new GenerateData();
        
        copyInto(taskGenerateData);
        
        return taskGenerateData;
    }

    protected void copyInto(GenerateData taskGenerateData) {
        super.copyInto(taskGenerateData);
        
        taskGenerateData.m_DataStore = m_DataStore; //not a bean, don't clone
        // When this source is null, the copy keeps the fresh DataSource created by its own field
        // initializer instead of becoming null.
        if( m_DataSource != null ) taskGenerateData.m_DataSource = m_DataSource.deepCopy();
    }
    
    
    
}
