/*
 * Describes one grouping step over a named column: how records sort on it and how a value maps to
 * a group key. It also serves as the Comparator used to sort records on that column. The
 * constructors only store settings. resolve must run against a schema before compare, getGroup or
 * the naming methods work, because it finds the column index and builds the sort comparator and
 * the Grouper from factories.
 */
package com.alvator.data2.grouping;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;

import java.util.Comparator;

public class GroupDefinition implements Comparator<DataRecord>
{
	public final static String SORT_ASCENDING				 = "Ascending";
	public final static String SORT_DESCENDING				 = "Descending";
	public final static String SORT_ASCENDING_LEXICOGRAPHIC  = "Ascending-Lexicographic";
	public final static String SORT_DESCENDING_LEXICOGRAPHIC = "Descending-Lexicographic";
	public final static String SORT_NONE					 = "None";

	public static boolean isAscending(String sortOrder) {
		return SORT_ASCENDING.equals(sortOrder) ||
				SORT_ASCENDING_LEXICOGRAPHIC.equals(sortOrder);
	}

	public static boolean isDescending(String sortOrder) {
		return SORT_DESCENDING.equals(sortOrder) ||
				SORT_DESCENDING_LEXICOGRAPHIC.equals(sortOrder);
	}

	/**
	 * The defaults are Ascending sort, "Each Value" grouping, no group data or derived field, and
	 * totals shown.
	 */
	public GroupDefinition(String name) {
		this(name, GroupDefinition.SORT_ASCENDING, "Each Value",
				null, null, true);
	}

	public GroupDefinition(String name, String sortOrder) {
		this(name, sortOrder, "Each Value", null, null, true);
	}

	public GroupDefinition(String name, String sortOrder, String groupOn, String groupData) {
		this(name, sortOrder, groupOn, groupData, null, true);
	}

	public GroupDefinition(String name, String sortOrder, String groupOn, String groupData, String derivedFieldName) {
		this(name, sortOrder, groupOn, groupData, derivedFieldName, true);
	}
	
	public GroupDefinition(String name, String sortOrder, String groupOn, String groupData, String derivedFieldName,
							boolean showTotals) {
		// Only groupOn is checked here; name, sort order and the other settings may be null.
		if (groupOn == null) {
			throw new IllegalArgumentException("groupOn is null");
		}
		m_Name = name;
		m_SortOrder = sortOrder;
		m_GroupOn = groupOn;
		m_GroupData = groupData;
		m_DerivedFieldName = derivedFieldName;
		m_ShowTotals = showTotals;
	}

	public void buildParameters(ArgumentMap args) {
		args.extractParameters(m_GroupData);
	}
	
	public void resolve(PushContext context, DataSchema schema) {
		assert schema != null;
		m_Index = schema.getColumnIndex(m_Name);
		// An unknown column is only logged and leaves the comparator and grouper unset, so on a
		// new definition needsSorting and needsGrouping then report false.
		if (m_Index >= 0) {
			m_SourceType = schema.getColumnType(m_Index);
			m_SortComparator = ComparatorFactory.getSortComparator(m_SourceType, m_SortOrder, m_GroupOn, m_GroupData);
			// Context substitution applies only to the group-data given to the grouper; the sort
			// comparator gets the raw text, and without a context both use it.
			String groupData = context != null ? context.substitute(m_GroupData) : m_GroupData;
			m_Grouper = GrouperFactory.getInstance(context, schema, m_SourceType,
					m_GroupOn, groupData);
			if (m_Grouper != null) {
				m_GroupType = m_Grouper.getGroupType(m_SourceType);
			}
		}
		else {
			m_Log.error("Cannot resolve grouping field " + m_Name);
		}
	}

	public int getIndex() {
		return m_Index;
	}
	
	public String getName() {
		return m_Name;
	}

	public String getSortOrder() {
		return m_SortOrder;
	}

	public String getGroupOn() {
		return m_GroupOn;
	}

	public String getGroupData() {
		return m_GroupData;
	}

	public String getDerivedFieldName() {
		return m_DerivedFieldName;
	}
	
	public String getGroupName(DataRecord record) {
		// With a NamedGrouper the result reads name=group, such as "Region=West"; otherwise it is
		// just the column name.
		if (m_Grouper instanceof NamedGrouper) {
			Object value = record.getData(m_Index);
			return m_Name + '=' + ((NamedGrouper) m_Grouper).getGroupName(value, m_SourceType);
		}
		return m_Name;
	}
	
	public DataType getType() {
		if (m_Grouper != null) {
			return m_GroupType;
		}
		else {
			return m_SourceType;
		}
	}

	public boolean needsSorting() {
		return m_SortComparator != null;
	}

	public boolean needsGrouping() {
		return m_Grouper != null;
	}

	@Override
	public int compare(DataRecord rec1, DataRecord rec2) {
		Object o1 = rec1.getData(m_Index);
		Object o2 = rec2.getData(m_Index);
		// Nulls sort before any value and two nulls compare equal, so the resolved comparator only
		// ever sees non-null values.
		if (o1 == null) {
			return o2 == null ? 0 : -1;
		}
		if (o2 == null) {
			return 1;
		}
		return m_SortComparator.compare(o1, o2);
	}

	public boolean isSameGroup(Object o1, Object o2) {
		// Without a grouper, no two values share a group.
		if (m_Grouper == null) {
			return false;
		}
		Object group1 = m_Grouper.getGroup(o1);
		Object group2 = m_Grouper.getGroup(o2);
		// Two values whose group keys are both null count as the same group.
		if (group1 == null) {
			return group2 == null;
		}
		if (group2 == null) {
			return false;
		}
		return group1.equals(group2);
	}

	public boolean canMerge(Object o1, Object o2) {
		// Unlike isSameGroup, null keys never merge, so null groups stay separate.
		if (o1 == null || o2 == null) {		// Don't merge null groups
			return false;
		}
		return o1.equals(o2);
	}

	public Object getGroup(Object o) {
		if (m_Grouper == null) {
			return null;
		}
		return m_Grouper.getGroup(o);
	}

	public String getGroupName(Object o) {
		if (m_Grouper == null) {
			return null;
		}
		if (m_Grouper instanceof NamedGrouper) {
			return ((NamedGrouper) m_Grouper).getGroupName(o, m_SourceType);
		}
		// String.valueOf turns a null group key into the text "null".
		return String.valueOf(m_Grouper.getGroup(o));
	}
	
	public boolean isShowTotals() {
		return m_ShowTotals;
	}
	
	private final static ElxLoggerJ	m_Log = ElxLoggerJ.getLogger(GroupDefinition.class);	
	protected final String m_Name;
	protected final String m_SortOrder;
	protected final String m_GroupOn;
	protected final String m_GroupData;
	protected final String m_DerivedFieldName;
	protected final boolean m_ShowTotals;
	protected DataType m_SourceType;
	protected DataType m_GroupType;
	protected Comparator m_SortComparator;
	protected int m_Index;
	protected Grouper m_Grouper;
}
