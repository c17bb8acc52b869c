/*
 * Identifies a table by optional type, catalog, schema and table name, with field-by-field
 * equality and hashing so identifiers can serve as map keys, and converts to and from an "id" XML
 * element.
 */
package com.alvator.data2;

import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;

public class TableIdentifier
{
	public TableIdentifier ()
	{
	}

	public TableIdentifier (TableIdentifier other)
	{
		this.type = other.type;
		this.catalog = other.catalog;
		this.schema = other.schema;
		this.table = other.table;
	}

	public TableIdentifier (Element element)
	{
		this.type = element.getAttributeValue("type");
		this.catalog = element.getAttributeValue("catalog");
		this.schema = element.getAttributeValue("schema");
		this.table = element.getAttributeValue("table");
	}

	public Element toXML ()
	{
		// Null fields are left out as attributes.
		Element output = new Element("id");
		if (type != null)
			output.setAttribute("type", type);
		if (catalog != null)
			output.setAttribute("catalog", catalog);
		if (schema != null)
			output.setAttribute("schema", schema);
		if (table != null)
			output.setAttribute("table", table);
		return output;
	}

	public String toString ()
	{
		StringBuilder tok = new StringBuilder();

		if (StringUtil.notEmpty(catalog))
			tok.append(catalog).append(".");
		if (StringUtil.notEmpty(schema))
			tok.append(schema).append(".");
		// For catalog c, no schema and table t this gives "c.t[" plus the hash and "]"; a null
		// table prints as "null".
		tok.append(table);

		tok.append("[").append(hashCode()).append("]");
		return tok.toString();
	}

	public int hashCode()
	{
		// Null fields contribute 0. Since the fields are public and mutable, changing one alters
		// the hash of an identifier already used as a key.
		return hash(type) ^ hash(catalog) ^ hash(schema) ^ hash(table);
	}

	public boolean equals (Object other)
	{
		if (!(other instanceof TableIdentifier))
			return false;

		TableIdentifier that = (TableIdentifier)other;
		return equals(this.type, that.type) &&
			equals(this.catalog, that.catalog) &&
			equals(this.schema, that.schema) &&
			equals(this.table, that.table);
	}

	/**
	 * Null-safe comparison, matching how hash treats null as 0.
	 */
	private boolean equals (String s1, String s2)
	{
		if (s1 == null)
			return s2 == null;
		return s1.equals(s2);
	}

	private int hash (String name)
	{
		if (name == null)
			return 0;
		return name.hashCode();
	}

	public String type;
	public String catalog;
	public String schema;
	public String table;
}
