/*
 * Streams parent records while renaming fields and converting values to the output schema's types,
 * and reads or writes its settings as a map-field XML element. loadFrom builds a MapFieldNode from
 * the ref-ds attribute, the map children and an optional schema child; setProcessorNode can supply
 * the node instead. pushTo needs one of the two first, since it reads the node's map and the
 * cached schema. Conversions are worked out once per push, then applied to every record, which is
 * passed to the listener until the listener returns false.
 */
package com.alvator.data2.datasource.processor.map;

import com.alvator.arch.IAdaptable;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFieldProcessor extends BasicProcessor 
{
	private MapFieldNode m_Node;
	private DataSchema m_Schema;
	
    /**
     * Returns the node built by loadFrom or given to setProcessorNode.
     */
    public ProcessorNode getProcessorNode()
    {
        return m_Node;
    }	

    
	/**
	 * Rejects an element whose type attribute differs from NAME with an IOException. The node is
	 * filled with reference name and map before the schema is attached, and the same schema object
	 * is kept here and on the node.
	 */
	public void loadFrom(Element source) throws IOException
	{
		String type = source.getAttributeValue("type");
		if(!getType().equals(type))
		{
			throw new IOException("Type " + getType() + " expected. Got " + type);
		}
		Element mapfield = source.getChild("map-field",Data2Constants.NS_DATASOURCE);
		String refDs = mapfield.getAttributeValue("ref-ds");
		List<Element> maps = mapfield.getChildren("map",Data2Constants.NS_DATASOURCE);
		HashMap<String,String> fieldMap = new HashMap<String,String>();
		for(Element map:maps)
		{
			String name = map.getAttributeValue("from");
			String mapName = map.getAttributeValue("to");
			fieldMap.put(name,mapName);
		}
		m_Node = new MapFieldNode();
		m_Node.setReferenceDataSource(refDs);
		m_Node.setMap(fieldMap);
		m_Schema = readSchema(mapfield);
		m_Node.setSchema(m_Schema);
	}
	
	/**
	 * Writes the type attribute, then a map-field element carrying ref-ds when set, one map child
	 * per from-to pair, and the schema when present.
	 */
	public void saveTo(Element parent)
	{
		parent.setAttribute("type",getType());
		Element root = new Element("map-field",Data2Constants.NS_DATASOURCE);
		if(m_Node != null)
		{
			String refDS = m_Node.getReferenceDataSource();
			if(refDS != null)
			{
				root.setAttribute("ref-ds",refDS);
			}
			root.removeChildren("map",Data2Constants.NS_DATASOURCE);
			Map<String,String> maps = m_Node.getMap();
			for(String from:maps.keySet())
			{
				Element mapChild = new Element("map",Data2Constants.NS_DATASOURCE);
				mapChild.setAttribute("from",from);
				String to = maps.get(from);
				mapChild.setAttribute("to",to);
				root.addContent(mapChild);
			}
		}
		if(m_Schema != null)
		{
			writeSchema(root,m_Schema);
		}
		parent.addContent(root);
	}
	

    /**
     * Keeps the processor's schema in step with the node's attached schema.
     */
    public void setProcessorNode(ProcessorNode node)
    {
        m_Node = (MapFieldNode) node;
        m_Schema = m_Node.getSchema();
    }

    
    public String getDescription()
    {
        return "Map field name";
    }
    
    public String getName()
    {
        return NAME;
    }

    public DataSchema getSchema()
    {
        return m_Schema;
    }
    
    public String getType()
    {
        return NAME;
    }

    
    /**
     * Loads the parent's records into a table, works out per output column whether a conversion is
     * needed, then streams converted copies.
     */
    public void pushTo(PushContext context, DataListener listener)
    {
    	DataTable table = DataTable.build(context,m_Parent,m_Owner);
    	DataSchema parentSchema = table.getSchema();
    	DataSchema outputSchema = m_Schema;
    	
    	// Both arrays are indexed by output column; a null entry means copy the value unchanged,
    	// which is also the case for every column with no mapping.
    	DataType[] toTypes = new DataType[outputSchema.getColumnCount()];
    	DataType[] fromTypes = new DataType[outputSchema.getColumnCount()];
    	Map<String,String> mapFields = m_Node.getMap();
    	for(String input:mapFields.keySet())
    	{
    		String output = mapFields.get(input);
    		int pIndex = parentSchema.getColumnIndex(input);
    		int cIndex = outputSchema.getColumnIndex(output);
    		
    		toTypes[cIndex] = outputSchema.getColumnType(cIndex);
    		fromTypes[cIndex] = parentSchema.getColumnType(pIndex);
    		
    		// Matching type ids need no conversion, so both entries are cleared. For example input
    		// "age" as text mapped to output "years" as integer at position 1 keeps both types and
    		// converts position 1 of every record.
    		if(toTypes[cIndex].getTypeId() == fromTypes[cIndex].getTypeId())
    		{
    			toTypes[cIndex] = null;
    			fromTypes[cIndex] = null;
    		}
    	}
    	DataRecord[] records = table.getRecords();    	
    	listener.startData(this);
    	for(int i = 0;i < records.length;i++)
    	{
    		Object[] source = records[i].getData();
    		// The new record has the input record's length, and position t of the input uses the
    		// types recorded for output column t.
    		Object[] data = new Object[source.length];
    		// convert each element
    		for(int t = 0;t < data.length;t++)
    		{
    			if(toTypes[t] == null)
    			{
    				data[t] = source[t];
    			}
    			else
    			{
    				data[t] = outputSchema.convert(fromTypes[t],source[t],toTypes[t]);
    			}
    		}
    		DataRecord record = new DataRecord(outputSchema,data);
    		// A false return from the listener stops the stream early; endData is still sent.
    		if(!listener.processRecord(record)){break;}
    	}
    	listener.endData(this);
    }

    /**
     * Gives this processor as IAdaptable and the owner as IDataSource; any other class gives null.
     */
    public <T> T getAdapter(Class<T> classz)
    {
        if (classz == IAdaptable.class)
        {
            return classz.cast(this);
        }
        if (classz == IDataSource.class)
        {
            return classz.cast(m_Owner);
        }
        return null;
    }
    
	private void writeSchema(Element parent,DataSchema schema)
	{
		DataSourceDefinition.saveSchema(schema,parent);
	}

	/**
	 * Gives null when the element has no schema child.
	 */
	private DataSchema readSchema(Element elem)
	{
		DataSchema schema = null;
		Element child = elem.getChild("schema",Data2Constants.NS_DATASOURCE);
		if(child != null)
		{
			schema = DataSourceDefinition.loadSchema(child);
		}
		return schema;
	}	
    
	/**
	 * Serves as both name and type; loadFrom compares the type attribute against it.
	 */
	public static String NAME = "MapField";	
}
