/*
 * Describes one group in the data, with its level, its name and optional attributes keyed by name.
 * The attribute map is allocated on first add, so groups without attributes hold none. write and
 * read use one binary layout: an int level, a UTF name, an int attribute count, then each
 * attribute through GroupAttribute, so the two must change together.
 */
package com.alvator.data2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents the data that applies to a Group.
 *
 */
public class DataGroup
{
	public DataGroup(int level, String name)
	{
		m_Level = level;
		m_Name= name;
	}

    public int getLevel()
    {
        return m_Level;
    }
    
	public String getName()
	{
		return m_Name;
	}
	
    public GroupAttribute getAttribute(String name)
    {
        // The map stays null until an attribute is added.
        if (m_Attributes == null) {
            return null;
        }
        return m_Attributes.get(name);
    }

    public void addAttribute(GroupAttribute attr)
    {
        if (m_Attributes == null) {
            m_Attributes = new HashMap<String, GroupAttribute>();
        }
        // An attribute with the same name replaces the earlier one.
        m_Attributes.put(attr.getName(), attr);
    }
    
    public Set<String> getAttributeNames()
    {
        return m_Attributes == null ? Collections.<String> emptySet()
                : Collections.unmodifiableSet(m_Attributes.keySet());
    }

    public void write(DataOutputStream out) throws IOException
    {
        out.writeInt(m_Level);
        out.writeUTF(m_Name);
        // With no attributes a count of zero is written, so read builds a group whose map is still
        // null.
        if (m_Attributes == null) {
            out.writeInt(0);
        } else {
            out.writeInt(m_Attributes.size());
            // HashMap order is unspecified, but read re-keys each attribute by name, so the order
            // on the stream does not matter.
            for (GroupAttribute attr : m_Attributes.values()) {
                attr.write(out);
            }
        }
    }
    
    public static DataGroup read(DataInputStream in) throws IOException
    {
        int level = in.readInt();
        String name = in.readUTF();
        DataGroup group = new DataGroup(level, name);
        int numberOfAttributes = in.readInt();
        for (int count = 0; count < numberOfAttributes; ++count) {
            group.addAttribute(GroupAttribute.read(in));
        }
        return group;
    }

	/**
	 * The name can change after construction, while the level is final.
	 */
	protected void setName(String name)
	{
		m_Name = name;

	}

	protected final int m_Level;
	protected String m_Name;
	protected Map<String, GroupAttribute> m_Attributes;
}
