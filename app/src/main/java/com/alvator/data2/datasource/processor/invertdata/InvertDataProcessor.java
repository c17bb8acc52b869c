/*
 * Transposes the parent's data: each value of a chosen column becomes an output column, and each
 * listed field becomes an output row holding that field's value from every input record. Settings
 * come from an InvertDataNode; pushTo reads the parent output into a DataTable first, because the
 * output schema depends on every record, then rebuilds m_Schema and emits rows. The value columns
 * all share one type, picked by getMatchingType from the listed fields' types. loadFrom and saveTo
 * share a child "invert-data" element holding the settings, "field" children and an optional saved
 * schema.
 */
package com.alvator.data2.datasource.processor.invertdata;

import com.alvator.arch.IAdaptable;
import com.alvator.arch.StringUtil;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InvertDataProcessor extends BasicProcessor
{

public InvertDataProcessor()
{
}

// IAdaptable //////////////////////////////////////////////////////////

public <T> T getAdapter(Class<T> clazz)
{
	if (clazz == IAdaptable.class) {
		return clazz.cast(this);
	}
	if (clazz == IDataSource.class) {
		// For IDataSource the owner is returned, not this processor.
		return clazz.cast(m_Owner);
	}

	return null;
}


// IProcessor //////////////////////////////////////////////////////////

public void setProcessorNode(ProcessorNode node)
{
	m_Node = (InvertDataNode)node;
	// Takes the node's cached schema, which is null if the node has none.
	m_Schema = m_Node.getSchema();
}

public ProcessorNode getProcessorNode()
{
	return m_Node;
}


// IDataSource /////////////////////////////////////////////////////////

public String getName()
{
	return "Invert Data";
}

public String getType()
{
	return "InvertData";
}

public String getDescription()
{
	return null;
}

public DataSchema getSchema()
{
	// Returns the schema from the node or loadFrom until a push runs, and after that the schema
	// built by the latest pushTo.
	return m_Schema;
}


// Save/Restore ////////////////////////////////////////////////////////

public void loadFrom(Element elem) throws IOException
{
	String type = elem.getAttributeValue("type");
	// The "type" attribute must be "InvertData"; a missing attribute gives null and also fails,
	// raising IOException.
	if (!getType().equals(type))
		throw new IOException("Type " + getType() + " expected. Got " + type);

	elem = elem.getChild("invert-data", Data2Constants.NS_DATASOURCE);

	String invertColumn = elem.getAttributeValue("invert-column");
	String fieldName = elem.getAttributeValue("field-name");

	List<String> fieldList = new ArrayList<>();
	List<Element> curs = elem.getChildren("field", Data2Constants.NS_DATASOURCE);
	for (Element cur : curs) {
		String fieldName2 = cur.getAttributeValue("name");
		// Field elements with a missing or empty name are skipped.
		if (StringUtil.notEmpty(fieldName2))
			fieldList.add(fieldName2);
	}

	String[] fields = new String[fieldList.size()];
	fieldList.toArray(fields);

	m_Node = new InvertDataNode(invertColumn, fieldName, fields);

	// The saved schema, or null if none was written, becomes both this processor's schema and the
	// node's owned SchemaNode.
	m_Schema = readSchema(elem);
	m_Node.setSchema(m_Schema);
}

public void saveTo(Element elem)
{
	elem.setAttribute("type", getType());

	Element inv = new Element("invert-data", Data2Constants.NS_DATASOURCE);
	if (m_Node != null) {
		// attr turns null settings into empty strings, so the element carries both attributes even
		// when a setting is unset.
		inv.setAttribute("invert-column", attr(m_Node.getInvertColumn()));
		inv.setAttribute("field-name", attr(m_Node.getFieldName()));

		String[] fields = m_Node.getFields();
		for (int i = 0; i < fields.length; ++i) {
			Element field = new Element("field", Data2Constants.NS_DATASOURCE);
			field.setAttribute("name", attr(fields[i]));
			inv.addContent(field);
		}
	}

	// The schema is written only when known; readSchema returns null when it is absent.
	if (m_Schema != null)
		writeSchema(inv, m_Schema);

	elem.addContent(inv);
}

private String attr(String s)
{
	return (s == null) ? "" : s;
}

private DataSchema readSchema(Element parent)
{
	Element elem = parent.getChild("schema", Data2Constants.NS_DATASOURCE);
	DataSchema schema = null;
	if (elem != null)
		schema = DataSourceDefinition.loadSchema(elem);
	return schema;
}

private void writeSchema(Element parent, DataSchema schema)
{
	DataSourceDefinition.saveSchema(schema, parent);
}


// Push API ////////////////////////////////////////////////////////////

public void pushTo(PushContext pushContext, DataListener dl)
{
	if (m_Node != null) {
		// The parent output is gathered into a table first because output columns are named after
		// the input records' values, so every record must be seen before any row is sent.
		DataTable dt = DataTable.build(pushContext, m_Parent, m_Owner);

		DataSchema schema = dt.getSchema();
		String invertColumn = m_Node.getInvertColumn();
		int invCol = schema.getColumnIndex(invertColumn);
		// If the invert column is missing, dl receives startData and endData with no records.
		if (invCol >= 0) {
			DataType invType = schema.getColumnType(invCol);

			String fieldName = m_Node.getFieldName();
			String[] fields = m_Node.getFields();

			int[] flds = new int[fields.length];
			DataType[] types = new DataType[fields.length];
			for (int i = 0; i < fields.length; ++i) {
				// A field absent from the input gets index -1 and a null type, which leaves its
				// output row empty past the label and makes getMatchingType fall back to STRING.
				flds[i] = schema.getColumnIndex(fields[i]);
				if (flds[i] >= 0)
					types[i] = schema.getColumnType(flds[i]);
			}

			DataType outType = getMatchingType(types);

			// The built schema is case-sensitive, so "east" and "East" become separate columns.
			SchemaBuilder builder = new SchemaBuilder(true);
			int start = 0;
			// With a field name, column 0 is a STRING label holding each field's name, and the
			// value columns shift right by one.
			if (StringUtil.notEmpty(fieldName)) {
				builder.add(fieldName, DataType.STRING, new DataAttributes());
				++start;
			}

			DataRecord[] recs = dt.getRecords();
			for (int i = 0; i < recs.length; ++i) {
				Object oval = recs[i].getData(invCol);
				// Each input record adds one column named by its invert value formatted as text.
				// Example: invert column Region with records East and West, fields {Sales, Cost}
				// and field name Metric gives columns Metric, East, West.
				String name = schema.format(invType, oval);
				// A repeated value, or one equal to the field name, aborts the push with
				// RuntimeException before startData is sent.
				if (builder.contains(name))
					throw new RuntimeException("InvertData: Duplicate column name: " + name + " in " + m_Node.getInvertColumn());
				builder.add(name, outType, new DataAttributes());
			}

			// Replaces the processor's schema, so getSchema afterwards describes the last push.
			m_Schema = builder.getSchema();

			dl.startData(this);
			// One output row per field; in the example, row Sales holds the Sales value of the
			// East record and of the West record.
			for (int i = 0; i < fields.length; ++i) {
				Object[] data = new Object[m_Schema.getColumnCount()];

				if (start > 0)
					data[0] = fields[i];

				// data holds start + recs.length cells, so j runs over every input record and cell
				// j + start takes record j's value.
				for (int j = 0; j + start < data.length; ++j) {
					if (flds[i] >= 0)
						data[j + start] = recs[j].getData(flds[i]);
				}

				// A false from the listener stops further rows, but endData is still sent.
				if (!dl.processRecord(new DataRecord(m_Schema, data)))
					break;
			}
			dl.endData(this);
		} else {
			dl.startData(this);
			dl.endData(this);
		}

	} else {
		// With no node, the listener still gets startData and endData, with no records between
		// them.
		dl.startData(this);
		dl.endData(this);
	}
}

private static DataSchema invertSchema(DataTable dt, InvertDataNode node)
{
	String invCol = node.getInvertColumn();
	String fieldName = node.getFieldName();
	String[] fields = node.getFields();

	SchemaBuilder builder = new SchemaBuilder(true);
	if (StringUtil.notEmpty(fieldName))
		builder.add(fieldName, DataType.STRING, new DataAttributes());

	if (fields.length > 0) {
		DataSchema schema = dt.getSchema();
		int invColIndex = schema.getColumnIndex(invCol);
		if (invColIndex >= 0) {
			DataType invType = schema.getColumnType(invColIndex);

			DataType[] types = new DataType[fields.length];
			for (int i = 0; i < fields.length; ++i) {
				int index = schema.getColumnIndex(fields[i]);
				if (index >= 0)
					types[i] = schema.getColumnType(index);
			}

			DataType outType = getMatchingType(types);

			DataRecord[] recs = dt.getRecords();
			Set<String> duplicates = new TreeSet<>();
			for (int i = 0; i < recs.length; ++i) {
				Object oval = recs[i].getData(invColIndex);
				String name = schema.format(invType, oval);
				if (builder.contains(name))
					duplicates.add(name);
				else
					builder.add(name, outType, new DataAttributes());
			}

			if (duplicates.size() > 0) {
				StringBuffer sb = new StringBuffer();
				sb.append("Duplicate columns found: ");
				Iterator<String> iter = duplicates.iterator();
				while (iter.hasNext()) {
					sb.append(iter.next());
					if (iter.hasNext()) {
						sb.append(", ");
					}
				}

				System.out.println("InvertDataProcessor: " + sb.toString());
			}
		}
	}

	return builder.getSchema();
}

/**
 * Tries, in order, one shared type, a widened numeric type and TIMESTAMP for date-like mixes, then
 * falls back to STRING. E.g. {LONG, DOUBLE} gives DOUBLE, {LONG, null} gives STRING, and an empty
 * array gives LONG because allNumeric's loop never runs.
 */
private static DataType getMatchingType(DataType[] types)
{
	DataType ret;

	ret = allSame(types);
	if (ret != null)
		return ret;

	ret = allNumeric(types);
	if (ret != null)
		return ret;

	ret = allDate(types);
	if (ret != null)
		return ret;

	return DataType.STRING;
}

private static DataType allSame(DataType[] types)
{
	// A null first entry means that field is missing, so no shared type exists.
	DataType type0 = (types.length > 0) ? types[0] : null;
	if (type0 == null)
		return null;

	for (int i = 1; i < types.length; ++i) {
		if (types[i] == null)
			return null;
		// Compares type ids, so two DataType objects with the same id count as the same type.
		if (type0.getTypeId() != types[i].getTypeId())
			return null;
	}

	return type0;
}

private static DataType allNumeric(DataType[] types)
{
	boolean hasDecimal = false;
	boolean hasDouble = false;
	for (int i = 0; i < types.length; ++i) {
		if (types[i] == null)
			return null;
		if (!types[i].isNumeric())
			return null;

		int id = types[i].getTypeId();
		if (id == DataType.DOUBLE_ID)
			hasDouble = true;
		else if (id == DataType.DECIMAL_ID)
			hasDecimal = true;
	}

	// DECIMAL wins over DOUBLE, and DOUBLE over LONG, whatever order the types come in; any other
	// numeric mix becomes LONG.
	if (hasDecimal)
		return DataType.DECIMAL;
	if (hasDouble)
		return DataType.DOUBLE;
	return DataType.LONG;
}

private static DataType allDate(DataType[] types)
{
	for (int i = 0; i < types.length; ++i) {
		if (types[i] == null)
			return null;
		int id = types[i].getTypeId();
		// Any mix of DATE, TIME and TIMESTAMP widens to TIMESTAMP; a single other type rejects the
		// whole array.
		if (id != DataType.DATE_ID && id != DataType.TIME_ID && id != DataType.TIMESTAMP_ID)
			return null;
	}

	return DataType.TIMESTAMP;
}


/*****************************************************************************/
/*** DATA ********************************************************************/
/*****************************************************************************/

/** operating node containing the params. */
private InvertDataNode m_Node;

/**
 * Output schema, set by loadFrom, taken from the node, or rebuilt on each push; null until one of
 * these happens.
 */
private DataSchema m_Schema;

}
