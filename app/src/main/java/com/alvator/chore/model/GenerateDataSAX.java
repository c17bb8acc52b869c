/*
 * Parses a generate-data element into a GenerateData. The first start tag that matches the
 * configured tag supplies the datastore attribute. A nested datasource element is parsed by a
 * DataSourceSAX delegate, and all other elements go to the superclass's task parsing, which works
 * on the same object.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

public class GenerateDataSAX extends TaskSAX {
    
    protected GenerateData m_GenerateData;
    private String m_Tag;

    
    
    public GenerateDataSAX() {
        this("generate-data");
    }
    
    public GenerateDataSAX( String tag ) {
        this.m_Tag = tag;
        
        setGenerateData( new GenerateData());
    }
    
    public String getTag() {
        return m_Tag;
    }
    
    protected void setGenerateData(GenerateData generateData) {
        this.m_GenerateData = generateData;
        // Registering through setTask lets the superclass fill the task fields on this same
        // object.
        setTask(generateData);
    }
    
    @Override
    public Object getObject() {
        return m_GenerateData;
    }

    @Override
    protected void doStart(String name, Attributes attrs ) {
                
        if( ! m_AttributesInitialized && name.equals( m_Tag )) {
            initAttributes(attrs);
        }
        else if( name.equals( "datasource" )) {
            m_Delegate = new DataSourceSAX("datasource");
        }
        else {
            super.doStart(name,attrs);
        }
    }
    
    @Override
    protected void initAttributes( Attributes attrs ) {

        // An absent datastore attribute stores null, which GenerateDataSAXOut then omits on
        // output.
        m_GenerateData.setDataStore(attrs.getValue("datastore"));
        super.initAttributes(attrs);
    }
    
    @Override
    protected void doEnd( String name ) {
        if( name.equals( "datasource" )) {
            DataSource dataSource = (DataSource)m_Delegate.getObject();
            // Replaces the default DataSource that the GenerateData was constructed with.
            m_GenerateData.setDataSource(dataSource);
        }
        else {
            super.doEnd(name);
        }
    }
}
