/*
 * Holds per-column DataAttributes keyed by column name and overlays them on an upstream schema.
 * getSchema walks the parent's columns in order and swaps in the stored attributes for any column
 * whose name has an entry, leaving the others untouched. loadFrom and saveTo mirror each other
 * over child "attributes" elements that carry the column name in a "name" attribute, so a saved
 * node reloads to the same map, minus entries whose attributes were empty.
 */
package com.alvator.data2.datasource.processor.attributes;

import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataSchema;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.SchemaItem;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributesNode extends ProcessorNode
{

/*****************************************************************************/
/*** CONSTRUCTION ************************************************************/
/*****************************************************************************/

public AttributesNode()
{
}

public AttributesNode(Element elem)
{
	loadFrom(elem);
}


/*****************************************************************************/
/*** ACCESSING ***************************************************************/
/*****************************************************************************/

public String getProcessorType()
{
	return "Attributes";
}

@Override
public DataSchema getSchema(DataSchema parentSchema)
{
	// The rebuilt schema keeps the parent's case sensitivity, while the map lookup below matches
	// names exactly as stored.
	SchemaBuilder builder = new SchemaBuilder(parentSchema.isCaseSensitive());

	int sz = parentSchema.getColumnCount();
	for (int i = 0; i < sz; ++i) {
		SchemaItem item = parentSchema.getColumn(i);
		// Entries whose names are not in the parent schema are ignored; for example, an entry for
		// "Price" only takes effect if the parent has a column named exactly "Price".
		DataAttributes attributes = m_Attributes.get(item.name);
		if (attributes != null)
			builder.add(new SchemaItem(item.name, item.type, attributes));
		else
			builder.add(item);
	}

	return builder.getSchema();
}


/*****************************************************************************/
/*** MODIFYING ***************************************************************/
/*****************************************************************************/

public void putAttributes(String name, DataAttributes attributes)
{
	// A later call for the same name replaces the earlier attributes, and the change shows up in
	// the next getSchema call.
	m_Attributes.put(name, attributes);
}

@Override
public void readXMLAnnotations(Element elem)
{
	loadFrom(elem);
}

@Override
public void writeXMLAnnotations(Element elem)
{
	saveTo(elem);
}

public void saveTo(Element elem)
{
	for (Map.Entry<String, DataAttributes> ent : m_Attributes.entrySet()) {
		// Empty attribute sets are skipped, so they are not written and are gone after a save and
		// reload.
		if (!ent.getValue().isEmpty()) {
			Element attrElem = ent.getValue().getElement();
			attrElem.setAttribute("name", ent.getKey());
			elem.addContent(attrElem);
		}
	}
}

public void loadFrom(Element elem)
{
	// Clearing first makes a load replace the whole map rather than merge with what was there.
	m_Attributes.clear();

	List<Element> curs = elem.getChildren("attributes", Data2Constants.NS_DATASOURCE);
	for (Element cur : curs) {
		String name = cur.getAttributeValue("name");
		DataAttributes attrs = new DataAttributes(cur);
		// If two elements share a name, the later one wins.
		m_Attributes.put(name, attrs);
	}
}


/*****************************************************************************/
/*** DATA ********************************************************************/
/*****************************************************************************/

private Map<String, DataAttributes> m_Attributes = new HashMap<>();

}
