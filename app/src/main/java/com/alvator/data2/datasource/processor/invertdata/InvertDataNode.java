/*
 * Holds the settings of a data-inversion stage: the column whose values become new column names,
 * an optional name for a label column, and the list of fields to turn into rows. The settings are
 * exposed as string properties, with fields joined by commas. The output schema is kept as a
 * SchemaNode owned by this node in the graph and cached in a field; getSchema ignores the parent
 * schema and reads that cache, loading it lazily from the owned SchemaNode when empty.
 */
package com.alvator.data2.datasource.processor.invertdata;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.ensemble.canvas.SchemaNode;

import java.util.Map;

public class InvertDataNode extends ProcessorNode
{

/*****************************************************************************/
/*** CONSTRUCTION ************************************************************/
/*****************************************************************************/

public InvertDataNode()
{
}

public InvertDataNode(String invertColumn, String fieldName, String[] fields)
{
	m_InvertColumn = invertColumn;
	m_FieldName = fieldName;
	m_Fields = fields;
}


/*****************************************************************************/
/*** ACCESSING ***************************************************************/
/*****************************************************************************/

public String getProcessorType()
{
	return "InvertData";
}

public String getInvertColumn()
{
	return m_InvertColumn;
}

public String getFieldName()
{
	return m_FieldName;
}

public String[] getFields()
{
	return m_Fields;
}


/*****************************************************************************/
/*** MODIFYING ***************************************************************/
/*****************************************************************************/

public Map<String, String> getProperties()
{
	Map<String, String> props = super.getProperties();
	props.put("InvertColumn", m_InvertColumn);
	props.put("FieldName", m_FieldName);
	// Fields are joined with commas, e.g. {"Sales", "Cost"} becomes "Sales,Cost", which
	// setProperty splits back.
	props.put("Fields", StringUtil.concat(m_Fields, ','));
	return props;
}

public void setProperty(String key, String value)
{
	// Keys other than the three handled here fall through to the base class.
	if (key.equals("InvertColumn")) {
		m_InvertColumn = value;
	} else if (key.equals("FieldName")) {
		m_FieldName = value;
	} else if (key.equals("Fields")) {
		// Splitting "Sales,Cost" yields {"Sales", "Cost"}; an empty value yields one empty-string
		// entry.
		m_Fields = value.split(",");
	} else {
		super.setProperty(key, value);
	}
}


/*****************************************************************************/
/*** IMPLEMENTATION **********************************************************/
/*****************************************************************************/

@Override
public DataSchema getSchema(DataSchema parentSchema)
{
	// The output columns come from the input's data values, not its columns, so the parent schema
	// is not used here.
	return getSchema();
}

public DataSchema getSchema()
{
	// When no SchemaNode is owned the cache stays null, and the graph search repeats on each call.
	if (m_CachedSchema == null)
		extractCachedSchema();
	return m_CachedSchema;
}

public void setSchema(DataSchema schema)
{
	// Only one SchemaNode is kept: the old one is disconnected before a new one is attached, and a
	// null schema just removes it.
	SchemaNode node = (SchemaNode)getNode(SchemaNode.class);
	if (node != null) {
		node.disconnect();
	}
	if (schema != null) {
		node = new SchemaNode(schema);
		connectTo(node, RelType.Owns);
	}

	// The cache is updated too, so getSchema returns this schema without searching the graph.
	m_CachedSchema = schema;
}

private void extractCachedSchema()
{
	SchemaNode node = (SchemaNode)getNode(SchemaNode.class);
	if (node != null) {
		m_CachedSchema = node.getSchema();
	}
}

private Node getNode(Class<SchemaNode> clazz)
{
	for (Node node : getOutRelCol(RelType.Owns).getTargetElements()) {
		// Matches the exact class only; a subclass of SchemaNode would not be found.
		if (node.getClass().equals(clazz))
			return node;
	}
	return null;
}


/*****************************************************************************/
/*** DATA ********************************************************************/
/*****************************************************************************/

private String m_InvertColumn;
private String m_FieldName;
private String[] m_Fields;

private DataSchema m_CachedSchema;


}
