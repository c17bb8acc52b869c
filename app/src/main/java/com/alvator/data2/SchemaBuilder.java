/*
 * Collects an ordered list of column definitions, lets callers edit, filter, reorder and merge
 * them, then produces a DataSchema carrying those columns plus date, time and timestamp format
 * strings. Columns are matched by exact name, because SchemaItem equality compares names only; the
 * case-sensitivity flag is merely handed to the built schema. Merging with another schema widens
 * clashing column types through generalize.
 */
package com.alvator.data2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SchemaBuilder
{
	public SchemaBuilder (boolean isCaseSensitive)
	{
		this(isCaseSensitive, false);
	}

	public SchemaBuilder (boolean isCaseSensitive, boolean duplicates)
	{
		m_IsCaseSensitive = isCaseSensitive;
		// When duplicates are allowed, add appends every item even if its name is already present.
		m_AllowDuplicateNames = duplicates;
		m_DateFormat = "yyyy-MM-dd";
		m_TimeFormat = "HH:mm:ss";
		m_TimestampFormat = "yyyy-MM-dd HH:mm:ss";
	}

	public SchemaBuilder (DataSchema schema)
	{
		m_IsCaseSensitive = schema.isCaseSensitive();
		// Copying an existing schema never allows duplicates, so repeated names in the source
		// collapse into one item: the last definition, placed where the first one was.
		m_AllowDuplicateNames = false;

		m_DateFormat = schema.getDateFormat();
		m_TimeFormat = schema.getTimeFormat();
		m_TimestampFormat = schema.getTimestampFormat();

		add(schema);
	}

	public void add (DataSchema schema)
	{
		int count = schema.getColumnCount();
		for (int i = 0; i < count; i++)
			add(new SchemaItem(schema.getColumnName(i),
				schema.getColumnType(i), schema.getAttributes(i)));
	}

	public void setDateFormat (String format)
	{
		m_DateFormat = format;
	}

	public void setTimeFormat (String format)
	{
		m_TimeFormat = format;
	}

	public void setTimestampFormat (String format)
	{
		m_TimestampFormat = format;
	}

	public void add (String name, DataType type, DataAttributes attrs)
	{
		add(new SchemaItem(name, type, attrs));
	}

	public void add (SchemaItem item)
	{
		// indexOf matches by name only, so adding an existing name replaces that column's type and
		// attributes while keeping its position.
		int index = m_Items.indexOf(item);
		if (index < 0 || m_AllowDuplicateNames)
			m_Items.add(item);
		else m_Items.set(index, item);
	}

	public void setDataType(int index, DataType type)
	{
		SchemaItem item = m_Items.get(index);
		// Keeps the name and attributes and swaps only the type.
		m_Items.set(index, new SchemaItem(item.name, type, item.attrs));	
	}

	public boolean contains (String name)
	{
		Iterator<SchemaItem> iter = m_Items.iterator();
		while (iter.hasNext())
		{
			SchemaItem item = iter.next();
			if (name.equals(item.name))
				return true;
		}
		return false;
	}

	public void rename (String oldName, String newName)
	{
		// Renames every matching item, not just the first, which matters when duplicates were
		// allowed.
		for (int i = 0; i < m_Items.size(); i++)
		{
			SchemaItem item = m_Items.get(i);
			if (oldName.equals(item.name))
				m_Items.set(i, new SchemaItem(newName, item.type, item.attrs));
		}
	}

	public void discard (Set<String> names)
	{
		Iterator<SchemaItem> iter = m_Items.iterator();
		while (iter.hasNext())
		{
			SchemaItem item = iter.next();
			if (names.contains(item.name))
				iter.remove();
		}
	}

	public void discard (String name)
	{
		// Removes only the first item with this name, unlike discard(Set), which removes every
		// match.
		Iterator<SchemaItem> iter = m_Items.iterator();
		while (iter.hasNext())
		{
			SchemaItem item = iter.next();
			if (name.equals(item.name))
			{
				iter.remove();
				break;
			}
		}
	}

	public void retain (Set<String> names)
	{
		// Keeps only listed names; listed names with no column are ignored.
		Iterator<SchemaItem> iter = m_Items.iterator();
		while (iter.hasNext())
		{
			SchemaItem item = iter.next();
			if (!names.contains(item.name))
				iter.remove();
		}
	}

	public void order (List<String> names)
	{
		// Listed names come first in list order, then the unlisted items in their current order;
		// unknown names are skipped. For items a, b, c and names [c, x, a] the result is c, a, b.
		// An empty list leaves the order alone.
		if (!names.isEmpty())
		{
			// construct list of names from existing items
			List itemNames = new ArrayList<String>();
			Iterator<SchemaItem> iter = m_Items.iterator();
			while (iter.hasNext())
			{
				SchemaItem item = iter.next();
				itemNames.add(item.name);
			}

			List<SchemaItem> otherItems = new ArrayList<SchemaItem>(m_Items);
			List<SchemaItem> orderedItems = new ArrayList<SchemaItem>();
	
			// first order the items according to specified names in list
			Iterator<String> more = names.iterator();
			while (more.hasNext())
			{
				String name = more.next();
				// indexOf on the name list finds the first item with that name.
				int index = itemNames.indexOf(name);
				if (index >= 0)
				{
					SchemaItem item = m_Items.get(index);
					orderedItems.add(item);
					otherItems.remove(item);
				}
			}

			// then add any remaining items not specified in the list
			orderedItems.addAll(otherItems);

			m_Items.clear();
			m_Items.addAll(orderedItems);
		}
	}

	public void union (DataSchema schema)
	{
		int count = schema.getColumnCount();
		for (int i = 0; i < count; i++)
		{
			String name = schema.getColumnName(i);
			DataType type = schema.getColumnType(i);

			SchemaItem item = getItem(name);
			// New columns get empty attributes; an existing column keeps its name and position but
			// takes the widened type and loses its attributes.
			if (item == null)
				add(name, type, new DataAttributes());
			else
			{
				DataAttributes attr = new DataAttributes();
				type = generalize(item.type, type);
				replace(item, new SchemaItem(item.name, type, attr));
			}
		}
	}

	public void intersect (DataSchema schema)
	{
		int count = schema.getColumnCount();
		List<SchemaItem> items = new ArrayList<SchemaItem>();
		for (int i = 0; i < count; i++)
		{
			String name = schema.getColumnName(i);
			DataType type = schema.getColumnType(i);

			SchemaItem item = getItem(name);
			if (item != null)
			{
				DataAttributes attr = new DataAttributes();
				type = generalize(item.type, type);
				items.add(new SchemaItem(item.name, type, attr));
			}
		}
		// The result keeps only names present in both, ordered as in the given schema, with
		// widened types and empty attributes.
		m_Items.clear();
		m_Items.addAll(items);
	}

	private void replace (SchemaItem item, SchemaItem newItem)
	{
		// Looks up by name, so it throws only if no item has that name.
		int index = m_Items.indexOf(item);
		if (index >= 0)
			m_Items.set(index, newItem);
		else throw new IllegalArgumentException("item not found in schema");
	}

	public int size()
	{
		return m_Items.size();
	}

	public DataSchema getSchema ()
	{
		// Each call builds a new schema from the current items, then applies the three format
		// strings.
		DataSchema schema = new DataSchema(m_IsCaseSensitive, m_Items);
		schema.setDateFormat(m_DateFormat);
		schema.setTimeFormat(m_TimeFormat);
		schema.setTimestampFormat(m_TimestampFormat);
		return schema;
	}

	public SchemaItem getItem (String name)
	{
		Iterator<SchemaItem> iter = m_Items.iterator();
		while (iter.hasNext())
		{
			SchemaItem item = iter.next();
			// Exact, case-sensitive match; returns the first item with the name, or null.
			if (name.equals(item.name))
				return item;
		}
		return null;
	}

	public SchemaItem getItem (int index)
	{
		return m_Items.get(index);
	}

	protected DataType generalize (DataType type1, DataType type2)
	{
		// If either type is STRING, DOUBLE, LONG or TIMESTAMP, the first of these in that order
		// wins, so LONG with DOUBLE gives DOUBLE and LONG with TIMESTAMP gives LONG. Any other
		// mismatched pair falls back to STRING.
		if (type1 == type2)
			return type1;
		else if (DataType.STRING == type1 || DataType.STRING == type2)
			return DataType.STRING;
		else if (DataType.DOUBLE == type1 || DataType.DOUBLE == type2)
			return DataType.DOUBLE;
		else if (DataType.LONG == type1 || DataType.LONG == type2)
			return DataType.LONG;
		else if (DataType.TIMESTAMP == type1 || DataType.TIMESTAMP == type2)
			return DataType.TIMESTAMP;
		else return DataType.STRING;
	}

	protected final boolean m_IsCaseSensitive;
	protected final boolean m_AllowDuplicateNames;
	protected final List<SchemaItem> m_Items = new ArrayList<SchemaItem>();
	protected String m_DateFormat, m_TimeFormat, m_TimestampFormat;
}
