/*
 * Holds per-column settings for reading XML into records (name, data type, XPath and merge rule)
 * plus one root XPath for the schema. Both constructors give every column an empty XPath and SPACE
 * merge. The first uses an empty name and UNKNOWN type; the second copies names and types from an
 * existing DataSchema.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;

public class XMLDataSchema {

    public XMLDataSchema(int columnCount) {
        m_Columns = new Column[columnCount];
        for (int i = 0; i < m_Columns.length; ++i) {
            m_Columns[i] = new Column();
            m_Columns[i].name = "";
            m_Columns[i].type = DataType.UNKNOWN;
            m_Columns[i].xpath = "";
            m_Columns[i].merge = Merge.SPACE;
        }
    }
    
    public XMLDataSchema(DataSchema schema) {
        m_Columns = new Column[schema.getColumnCount()];
        for (int i = 0; i < m_Columns.length; ++i) {
            m_Columns[i] = new Column();
            m_Columns[i].name = schema.getColumnName(i);
            m_Columns[i].type = schema.getColumnType(i);
            m_Columns[i].xpath = "";
            m_Columns[i].merge = Merge.SPACE;
        }
    }
    
    public int getColumn(String name) {
        // Linear search returning the first column with that name, or -1; name must not be null.
        for (int i = 0; i < m_Columns.length; ++i) {
            if (name.equals(m_Columns[i].name)) {
                return i;
            }
        }
        return -1;
    }
    
    public String getColumnName(int index) {
        return m_Columns[index].name;
    }
    
    public DataType getColumnType(int index) {
        return m_Columns[index].type;
    }
        
    public int getColumnCount() {
        return m_Columns.length;
    }
    
    public Column getColumn(int index) {
        return m_Columns[index];
    }
    
    public String getRootXPath() {
        return m_RootXPath;
    }
    
    public void setRootXPath(String xpath) {
        m_RootXPath = xpath;
    }
    
    public static class Column {
        public String name;
        public DataType type;
        public String xpath;
        public Merge merge;
    }
    
    /**
     * Stays null until setRootXPath is called.
     */
    private String m_RootXPath;
    private Column[] m_Columns;
}
