/*
 * Holds the settings of a field-renaming step: a from-to name map and a reference data source
 * name, both stored as user properties, plus an output schema kept in a SchemaNode attached by an
 * Owns relation and cached in a field. The output schema does not depend on the input, so
 * getSchema(source) ignores its argument. inferSchema derives a schema by renaming source columns
 * and taking each renamed column's type from the reference schema.
 */
package com.alvator.data2.datasource.processor.map;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.ensemble.canvas.SchemaNode;

import java.util.HashMap;
import java.util.Map;

public class MapFieldNode extends ProcessorNode
{
    @Override
    public String getProcessorType()
    {
        return "MapField";
    }
    
    @Override
    public DataSchema getSchema(DataSchema source)
    {
        return getSchema();
    }
    
	/**
	 * Stores the map flattened to one string, which getMap parses back.
	 */
	public void setMap(Map<String,String> map)
	{
		setUserProperty("map-fields",StringUtil.toString(map));
	}
	
	/**
	 * Splits the stored string on commas and each piece into key and value; a repeated key keeps
	 * its last value. An unset property gives an empty map rather than null.
	 */
	public Map<String,String> getMap()
	{
		String str = getUserProperty("map-fields");
		Map<String,String> map = new HashMap<String,String>();
		if(str == null)
		{
			return map;
		}
		String[] pairs = StringUtil.arrayOfSubstrings(str,',');
		for(int i = 0; i < pairs.length; i++)
		{
			String[] keyValue = StringUtil.keyAndValue(pairs[i]);
			map.put(keyValue[0],keyValue[1]);
		}
		return map;
	}
	
	public void setReferenceDataSource(String name)
	{
		setUserProperty("ref-ds",name);
	}
	
	public String getReferenceDataSource()
	{
		return getUserProperty("ref-ds");
	}
	
    /**
     * Loads the schema lazily from the attached SchemaNode; if there is none, the result stays
     * null and the lookup is retried on each call.
     */
    public DataSchema getSchema()
    {
        if (m_CachedSchema == null)
        {
            extractCachedSchema();
        }
        return m_CachedSchema;
    }

    /**
     * Replaces any attached SchemaNode so at most one is owned; passing null detaches it and
     * clears the cache.
     */
    public void setSchema(DataSchema schema)
    {
    	SchemaNode schemaNode =(SchemaNode)getNode(SchemaNode.class);
    	if(schemaNode != null)
    	{    		
    		schemaNode.disconnect();
    	}
    	if(schema != null)
    	{    		
    		schemaNode = new SchemaNode(schema);
    		connectTo(schemaNode,RelType.Owns);
    	}
        m_CachedSchema = schema;
    }

    private void extractCachedSchema()
    {
    	SchemaNode schemaNode = (SchemaNode)getNode(SchemaNode.class);
    	if(schemaNode != null)
    	{
    		m_CachedSchema = schemaNode.getSchema();
    	}
    }

    /**
     * Matches the exact class only, so a subclass of SchemaNode is not found; the first match
     * wins.
     */
    private Node getNode(Class<SchemaNode> classz)
    {
        for (Node node : getOutRelCol(RelType.Owns).getTargetElements())
        {
            if (node.getClass().equals(classz))
            {
                return node;
            }
        }
        return null;
    }    
    
	/**
	 * For each mapping the source column is renamed and its type is taken from the reference
	 * column with the new name. For example {"cust" -> "customerId"} renames source column cust
	 * and gives it the type of the reference schema's customerId column.
	 */
	public static DataSchema inferSchema(MapFieldNode node,
										 DataSchema source,
										 DataSchema refSchema)
	{
		SchemaBuilder builder = new SchemaBuilder(source);
		Map<String,String> nameMap = node.getMap();
		for(String name:nameMap.keySet())
		{
			String mapName = nameMap.get(name);
			builder.rename(name,mapName);
			// set datatype here
			builder.setDataType(source.getColumnIndex(name),refSchema.getColumnType(refSchema.getColumnIndex(mapName)));
		}
		return builder.getSchema();		
	}

    protected IDataSource m_SourceDataSource;
    private DataSchema m_CachedSchema;
}
