/*
 * Exposes a fixed, ordered list of named and typed property values as a data source that pushes
 * exactly one record per push. Adding or clearing properties drops the cached schema, so getSchema
 * or pushTo rebuilds it lazily with one column per property, in list order. At push time each
 * property's value text has context parameters substituted and is parsed to its declared type,
 * filling the matching column of the single record.
 */
package com.alvator.data2.datasource.properties;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.FileBasedDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;

import java.util.ArrayList;
import java.util.List;

public class PropertiesDataSource extends FileBasedDataSource
{
	@Override
	public String getName()
	{
		return m_Name;
	}
	
	@Override
	public String getDescription()
	{
		return m_Description;
	}

	@Override
	public String getType()
	{
		return "Properties";
	}

	@Override
	public DataSchema getSchema()
	{
		// A null schema means the property list changed since the last build, so it is rebuilt
		// here before being returned.
		if (m_Schema == null)
			buildSchema();
		return m_Schema;
	}

	public void setName (String value)
	{
		m_Name = value;
	}
	
	public void setDescription (String value)
	{
		m_Description = value;
	}
	
	public void addProperty (Property property)
	{
		m_Properties.add(property);
		
		// schema needs to be rebuilt
		m_Schema = null;
	}

	public void addProperty (String name, DataType type, String value)
	{
		addProperty(new Property(name, type, value));
	}

	public int getPropertyCount()
	{
		return m_Properties.size();
	}
	
	public Property getProperty (int i)
	{
		return m_Properties.get(i);
	}

	public void clearProperties()
	{
		m_Properties.clear();
		
		// schema needs to be rebuilt
		m_Schema = null;
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 *
	 * The parameters used by this datasource are the union of the
	 * parameters used by each property
	 */
	@Override
	public List<Parameter> getParameters()
	{
		// Each property value is scanned for parameter references into one map, so a parameter
		// used by several properties is collected into a single result.
		ArgumentMap argumentMap = new ArgumentMap();

		for (Property property : m_Properties)
		{
			argumentMap.extractParameters(property.value);
		}
		return argumentMap.getParameters();
	}

	@Override
	public void pushTo (PushContext context, DataListener listener)
	{
		if (m_Schema == null)
			buildSchema();
		
        listener.startData (this);
		
		// buildSchema adds the properties as columns in list order, so slot i is filled from
		// property i.
		Object [] values = new Object [m_Schema.getColumnCount()];
		
		for (int i = 0; i < values.length; i++)
		{
			Property property = m_Properties.get(i);
			
			// Substitution runs before parsing, so placeholders in the value text are replaced
			// with push arguments and the result is then converted to the property's type.
			values [i] = m_Schema.parse(property.type, context.substitute(property.value));
		}
		
		DataRecord record = new DataRecord (m_Schema, values);
		// Only one record is ever produced, so the listener's return value has nothing further to
		// stop.
		listener.processRecord(record);
		
		listener.endData (this);
	}
	
	protected void buildSchema()
	{
		SchemaBuilder schemaBuilder = new SchemaBuilder (true);
		
		for (Property property : m_Properties)
		{
			// Each property becomes a column named after it, with its type and empty attributes.
			schemaBuilder.add(property.name, property.type, new DataAttributes());
		}

		m_Schema = schemaBuilder.getSchema();
	}

	/**
	 * Insertion order here fixes both the column order of the schema and the order in which values
	 * are parsed.
	 */
	private List<Property> m_Properties = new ArrayList<>();
	
	private String m_Name;
	private String m_Description;
	/**
	 * Cached schema: null until first built and reset to null by addProperty and clearProperties.
	 */
	private DataSchema m_Schema;

	/**
	 * Holds a property's raw value text, which may contain parameters and is parsed to the given
	 * type only when the source is pushed.
	 */
	public static class Property
	{
		public Property (String name, DataType type, String value)
		{
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public String name;
		public DataType type;
		public String value;
	}
}
