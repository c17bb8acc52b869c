/*
 * Describes one output target as plain data: a type string, a display name, string properties, an
 * ordered parameter list and the IDataSource it is attached to. The TYPE_ constants are the type
 * strings that DataStoreRegistry matches when it picks a codec or a listener class. The JDBC_
 * constants are property keys. Sorting uses the name alone. Equality and hashing combine the type,
 * the name and the attached data source's name, so a store with the same name under another data
 * source counts as different.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class DataStore implements Comparable<DataStore>
{
	public static final String RESULT = "[Result]";
	
	/**
	 * These strings must match the type attribute of stored elements and the keys used in
	 * DataStoreRegistry, because both lookups are exact string matches.
	 */
	public static final String	TYPE_XML				= "XML File";
	public static final String	TYPE_EXCEL				= "Excel File";
	public static final String	TYPE_XLSX				= "XLSX File";
	public static final String	TYPE_CSV				= "CSV File";
	public static final String	TYPE_TEXT				= "Text File";
	public static final String	TYPE_JDBC				= "JDBC";
	public static final String	TYPE_CONNECTION_POOL	= "Connection Pool";
	public static final String	TYPE_JDBC_JNDI			= "JDBC JNDI";
	public static final String	TYPE_NONE				= "None";
	public static final String	TYPE_JAVA				= "Custom Java DataStore";
	public static final String	TYPE_BINARY				= "Binary";
	public static final String	TYPE_JSON				= "JSON File";
	public static final String	TYPE_STAVE				= "Stave";
	public static final String	TYPE_MONGODB			= "MongoDB";
	
	// Pseudo DataStore for result values
	public static final String	TYPE_RESULT		= "Result";
	
	/**
	 * Keys for setProperty and getProperty when a store holds JDBC settings.
	 */
	public static final String	JDBC_CONTEXTFACTORY	= "JDBC_ContextFactory";
	public static final String	JDBC_RESOURCE		= "JDBC_Resource";
	public static final String	JDBC_FilEURL		= "JDBC_FileURL";
	public static final String	JDBC_APPEND			= "JDBC_Append";
	public static final String	JDBC_DRIVER			= "JDBC_Driver";
	public static final String	JDBC_DIALECT		= "JDBC_Dialect";
	public static final String	JDBC_EXISTS			= "JDBC_Exists";
	public static final String	JDBC_PASSWORD		= "JDBC_Password";
	public static final String	JDBC_TABLE_NAME		= "JDBC_TableName";
	public static final String	JDBC_URL			= "JDBC_URL";
	public static final String	JDBC_USER			= "JDBC_User";
	public static final String	JDBC_AUTO_COMMIT	= "JDBC_AutoCommit";
	public static final String	JDBC_UPDATE_INSERT	= "JDBC_UpdateInsert";
	public static final String	JDBC_RETURN_KEYS	= "JDBC_ReturnKeys";
	public static final String	JDBC_ERROR_STORE_URL	= "JDBC_ErrorStoreURL";
	
	/**
	 * Type, name and data source stay null until they are set.
	 */
	public DataStore()
	{
	}
	
	public DataStore(String type)
	{
		m_Type = type;
	}
	
	/**
	 * Only a store whose type equals TYPE_RESULT counts; a null type gives false rather than an
	 * exception.
	 */
	public boolean isResult()
	{
		return TYPE_RESULT.equals(m_Type);
	}

	public void setName(String name)
	{
		m_Name = name;
	}
	
	public String getName()
	{
		return m_Name;
	}
	
	public void setType(String type)
	{
		m_Type = type;
	}

	public String getType()
	{
		return m_Type;
	}
	
	/**
	 * A repeated key replaces the earlier value.
	 */
	public void setProperty(String key, String value)
	{
		m_Properties.put(key, value);
	}
	
	public String getProperty(String key)
	{
		return m_Properties.get(key);
	}
	
	public void setDataSource(IDataSource dataSource)
	{
		m_DataSource = dataSource;
	}
	
	public IDataSource getDataSource()
	{
		return m_DataSource;
	}
	
	/**
	 * Read-only view of the live list, so parameters added later through addParameter also appear
	 * in a view taken earlier.
	 */
	public List<Parameter> getParameters()
	{
		return Collections.unmodifiableList(m_Parameters);
	}
	
	public void addParameter(Parameter parameter)
	{
		m_Parameters.add(parameter);
	}
	
	public Map<String, String> getProperties()
	{
		return Collections.unmodifiableMap(m_Properties);
	}
	
	/**
	 * No icon at this level; always returns null.
	 */
	public Icon getRenderableIcon()
	{
		return null;
	}
	
	public String getRenderableName()
	{
		return m_Name;
	}
	
	/**
	 * Orders by name only, so two stores with the same name but different types compare as 0 even
	 * when equals is false.
	 */
	@Override
	public int compareTo(DataStore ds)
	{
		return m_Name.compareTo(ds.m_Name);
	}
	
	@Override
    public boolean equals(Object obj)
	{
		// When the other object is a Result, its own equals decides the outcome.
		if (obj instanceof Result)
		{
			return obj.equals(this);
		}
		if (!(obj instanceof DataStore))
		{
			return false;
		}
		DataStore ds = (DataStore)obj;
		
		if (!m_Type.equals(ds.m_Type))
		{
			return false;
		}
		if (!m_Name.equals(ds.m_Name))
		{
			return false;
		}
		if (!m_DataSource.getName().equals(ds.m_DataSource.getName()))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Hashes the same three parts that equals compares, so equal stores get equal hashes; the
	 * parts are simply concatenated, so type "ab" with name "c" hashes like "a" with "bc".
	 */
	@Override
    public int hashCode()
	{
		return (m_Type+m_Name+m_DataSource.getName()).hashCode();
	}

    @Override
    public String toString()
    {
        if (m_DataSource != null)
        {
            return "DataStore: "+m_DataSource.getName()+" ("+m_Type+")";
        }
        if (m_Name != null)
        {
        	Object[] args = null;
        	String label;
        	// Example: type "CSV File" and name "CSV File 1" gives "DataStore: CSV File", while
        	// name "out" gives "DataStore: CSV File (out) ".
        	if (m_Type != null && m_Name.contains(m_Type))
        	{
        		label = m_Type;
        	}
        	else
        	{
        		label = m_Type+" ("+m_Name+") ";
        	}
            return "DataStore: "+label;
        }
        return "DataStore";
    }
    
	private Map<String, String>	m_Properties	= new HashMap<String, String>();
	private List<Parameter>		m_Parameters	= new ArrayList<Parameter>();
	
	private IDataSource			m_DataSource;
	private String				m_Type;
	private String				m_Name;
}
