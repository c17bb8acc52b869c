/*
 * Holds one column's name, type and attributes; equality and hashing use the tidied name alone, so
 * items with the same name count as the same column.
 */
package com.alvator.data2;

public class SchemaItem
{
	public SchemaItem (String name, DataType type)
	{
		this.name = tidy(name);
		this.type = type;
		this.attrs = new DataAttributes();
	}

	public SchemaItem (String name, DataType type, DataAttributes attrs)
	{
		// Only this constructor rejects null attributes.
		if (attrs == null)
			throw new IllegalStateException("attrs cannot be null");
		this.name = tidy(name);
		this.type = type;
		this.attrs = attrs;
	}

	public void addAttribute (DataAttribute attr)
	{
		attrs.addAttribute(attr);
	}

	public int hashCode ()
	{
		return name.hashCode();
	}

	public boolean equals (Object other)
	{
		return other instanceof SchemaItem &&
			name.equals(((SchemaItem)other).name);
	}

	public String toString ()
	{
		return (name + " : " + type.getTypeName());
	}

	private String tidy (String input)
	{
		// "\r\n" is replaced first, so "a\r\nb" becomes "a b" rather than "a  b".
		String output = (input = input.trim());
		output = output.replace("\r\n", " ");
		output = output.replace('\t', ' ');
		output = output.replace('\r', ' ');
		return output.replace('\n', ' ');
	}

	public final String name;
	public final DataType type;
	public final DataAttributes attrs;
}
