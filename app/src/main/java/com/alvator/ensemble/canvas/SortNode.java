/*
 * SortNode keeps the settings for one grouping and sorting step: a name, sort order, group-on
 * field, group data, derived field, total title and a show-totals flag. It converts to and from
 * GroupDefinition. It also exposes the same values through the Node property map, where
 * setProperty reads back the keys that getProperties writes. Every value is stored as a String
 * except show-totals, which the property map carries as "Yes" or "No".
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.grouping.GroupDefinition;

import java.util.Map;

public class SortNode extends Node
{
	/**
	 * These constants name the accepted sort orders, but nothing in this class checks m_SortOrder
	 * against them, so any string can be stored.
	 */
	public final static String DESCENDING = "Descending";
	public final static String ASCENDING = "Ascending";
	public final static String NONE = "None";
	public final static String DESCENDING_LEXICOGRAPHIC =
		"Descending-Lexicographic";
	public final static String ASCENDING_LEXICOGRAPHIC =
		"Ascending-Lexicographic";
	
	private String m_Name;
	private String m_SortOrder;
	private String m_GroupOn;
	private String m_GroupData;
	private String m_DerivedField;

	private String m_TotalTitle;
	/**
	 * Defaults to true, so a node made with the no-argument constructor shows totals until it is
	 * told otherwise.
	 */
	private boolean m_ShowTotals = true;

	public SortNode()
	{
	}
	public SortNode(
		String name,
		String sortOrder,
		String groupOn,
		String groupData,
		String derivedField,
		String totalTitle,
		boolean showTotals)
	{
		m_Name = name;
		m_SortOrder = sortOrder;
		m_GroupOn = groupOn;
		m_GroupData = groupData;
		m_DerivedField = derivedField;
		m_ShowTotals = showTotals;
		m_TotalTitle = totalTitle;
	}

	/**
	 * Only this class's own fields are copied; the Node base state comes from its no-argument
	 * constructor, not from that.
	 */
	public SortNode(SortNode that)
	{
		m_Name = that.m_Name;
		m_SortOrder = that.m_SortOrder;
		m_GroupOn = that.m_GroupOn;
		m_GroupData = that.m_GroupData;
		m_DerivedField = that.m_DerivedField;
		m_TotalTitle = that.m_TotalTitle;
		m_ShowTotals = that.m_ShowTotals;
	}
	/**
	 * The total title is set to the empty string because none of the GroupDefinition getters used
	 * here supply one.
	 */
	public SortNode(GroupDefinition gDef)
	{
		m_Name = gDef.getName();
		m_SortOrder = gDef.getSortOrder();
		m_GroupOn = gDef.getGroupOn();
		m_GroupData = gDef.getGroupData();
		m_DerivedField = gDef.getDerivedFieldName();
		m_ShowTotals = gDef.isShowTotals();
		m_TotalTitle = "";
	}

	/**
	 * The total title is not passed on, so converting to GroupDefinition and back gives an empty
	 * title.
	 */
	public GroupDefinition getGroupDefinition()
	{
		return new GroupDefinition(m_Name, m_SortOrder, m_GroupOn, m_GroupData,
			m_DerivedField, m_ShowTotals);
	}

	public String getName()
	{
		return m_Name;
	}

	public String getSortOrder()
	{
		return m_SortOrder;
	}

	public String getGroupOn()
	{
		return m_GroupOn;
	}

	public String getGroupData()
	{
		return m_GroupData;
	}

	public String getDerivedField()
	{
		return m_DerivedField;
	}

	public String getTotalTitle()
	{
		return m_TotalTitle;
	}
	public void setName(String name)
	{
		m_Name = name;
	}

	public void setSortOrder(String newVal)
	{
		m_SortOrder = newVal;
	}

	public void setGroupOn(String newVal)
	{
		m_GroupOn = newVal;
	}

	public void setGroupData(String newVal)
	{
		m_GroupData = newVal;
	}

	public void setDerivedField(String newValue)
	{
		m_DerivedField = newValue;
	}

	public void setTotalTitle(String totalTitle)
	{
		m_TotalTitle = totalTitle;
	}

	public Map<String, String> getProperties()
	{
		// The base properties are extended in place with this node's keys, and the same key names
		// are matched in setProperty.
		Map properties = super.getProperties();
		properties.put("Name", m_Name);
		properties.put("SortOrder", m_SortOrder);
		properties.put("GroupOn", m_GroupOn);
		properties.put("GroupData", m_GroupData);
		properties.put("DerivedField", m_DerivedField);
		properties.put("TotalTitle", m_TotalTitle);
		// On the way back, setProperty treats only the exact string "Yes" as true, so "yes",
		// "true" or null all read back as false.
		properties.put("ShowTotals", m_ShowTotals ? "Yes" : "No");
		return properties;
	}

	public void setProperty(String name, String value)
	{
		// Any name not matched here is passed to Node.setProperty.
		if (name.equals("Name"))
			m_Name = value;
		else if (name.equals("SortOrder"))
			m_SortOrder = value;
		else if (name.equals("GroupOn"))
			m_GroupOn = value;
		else if (name.equals("GroupData"))
			m_GroupData = value;
		else if (name.equals("DerivedField"))
			m_DerivedField = value;
		else if (name.equals("ShowTotals"))
			m_ShowTotals = "Yes".equals(value) ? true : false;
		else if (name.equals("TotalTitle"))
			m_TotalTitle = value;
		else
			super.setProperty(name, value);
	}

	public boolean isShowTotals()
	{
		return m_ShowTotals;
	}

	public void setShowTotals(boolean newValue)
	{
		m_ShowTotals = newValue;
	}

}
