/*
 * Holds an immutable name, type and value, and serialises them as a UTF name, an int type id, and
 * then the value in the type's own format.
 */
package com.alvator.data2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GroupAttribute
{
	private final String m_Name;
	private final DataType m_Type;
	private final Object m_Value;


	public GroupAttribute(String name, DataType type, Object value)
	{
		m_Name = name;
		m_Type = type;
		m_Value = value;
	}

	public String getName()
	{
		return m_Name;
	}

	public DataType getType()
	{
		return m_Type;
	}

	public Object getValue()
	{
		return m_Value;
	}
	
	public void write(DataOutputStream dos) throws IOException
	{
		dos.writeUTF(m_Name);
		dos.writeInt(m_Type.getTypeId());
		m_Type.write(dos, m_Value);
	}
	
	public static GroupAttribute read(DataInputStream dos) throws IOException
	{
		// Fields are read in exactly the order write emits them. The type id chooses which
		// DataType decodes the value.
		String name = dos.readUTF();
		DataType type = DataType.getInstance(dos.readInt());
		Object value = type.read(dos);
		return new GroupAttribute(name, type, value);
	}
}
