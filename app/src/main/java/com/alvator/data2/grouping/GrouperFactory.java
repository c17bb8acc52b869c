/*
 * Turns a textual grouping choice and a field type into a Grouper that maps each data value to a
 * group key; NamedGrouper implementations also turn keys into display names.
 * getGroupOnNames(DataType) lists the choices offered for a type, getGroupType predicts the key
 * type for a choice, and getInstance builds the matching grouper. getInstance runs the interval
 * parameter through context.substitute and then parses it. The equality, all and quarter groupers
 * are shared singletons. The quarter and date groupers keep one Calendar that every getGroup and
 * getGroupName call overwrites before reading. Null values map to NULL_GROUP, and null group ids
 * are named "null".
 */
package com.alvator.data2.grouping;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.NullGroup;
import com.alvator.data2.PushContext;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * A factory for creating Grouper objects.
 */
public class GrouperFactory {

	/**
	 * Returns every possible grouping name.
	 * 
	 * @return Every possible grouping name.
	 */
	public static String[] getGroupOnNames() {
		// Returns the internal array itself, so any change a caller makes to it is seen by every
		// later caller.
		return GROUP_ON_NAMES;
	}
		
	/**
	 * Returns all possible grouping names for a field of the provided type.
	 * 
	 * @param type the type of the data field to group on
	 * @return an array of all possible group names for the field
	 */
	public static String[] getGroupOnNames(DataType type) {
		// Type ids not listed here, such as UNKNOWN, reach the minimal list at the end. DECIMAL
		// and BOOLEAN are offered here, but getInstance's type switch has no case for them, so any
		// choice except Range, Count, All, None and Quarter gives them the equality grouper.
		switch (type.getTypeId()) {
			case DataType.DOUBLE_ID:
			case DataType.LONG_ID:
			case DataType.DECIMAL_ID:
				return new String[] { GROUP_NONE, GROUP_EACH_VALUE, 
						GROUP_RANGE, GROUP_ALL, GROUP_COUNT };
			case DataType.BOOLEAN_ID:
				return new String[] { GROUP_NONE, GROUP_EACH_VALUE, 
						GROUP_ALL, GROUP_COUNT };
			case DataType.STRING_ID:
				return new String[] {
					GROUP_NONE,
					GROUP_EACH_VALUE,
					GROUP_SUBSTRING,
					GROUP_RANGE,
					GROUP_ALL,
					GROUP_COUNT,
				};
			case DataType.DATE_ID:
				return new String[]{ 
						GROUP_NONE,
						GROUP_EACH_VALUE,
						GROUP_DATE_YEAR,
						GROUP_DATE_QUARTER,
						GROUP_DATE_MONTH,
						GROUP_DATE_MONTH_NAME,
						GROUP_DATE_MONTH_SHORT_NAME,
						GROUP_DATE_WEEK_OF_YEAR,
						GROUP_DATE_WEEK_OF_MONTH,
						GROUP_DATE_DAY_OF_YEAR,
						GROUP_DATE_DAY_OF_MONTH,
						GROUP_DATE_DAY_OF_WEEK,
						GROUP_DATE_DAY_OF_WEEK_NAME,
						GROUP_DATE_DAY_OF_WEEK_SHORT_NAME,
						GROUP_RANGE,
						GROUP_ALL,
						GROUP_COUNT,
				};	
			case DataType.TIMESTAMP_ID:
				return new String[]{ 
						GROUP_NONE,
						GROUP_EACH_VALUE,
						GROUP_DATE_YEAR,
						GROUP_DATE_QUARTER,
						GROUP_DATE_MONTH,
						GROUP_DATE_MONTH_NAME,
						GROUP_DATE_MONTH_SHORT_NAME,
						GROUP_DATE_WEEK_OF_YEAR,
						GROUP_DATE_WEEK_OF_MONTH,
						GROUP_DATE_DAY_OF_YEAR,
						GROUP_DATE_DAY_OF_MONTH,
						GROUP_DATE_DAY_OF_WEEK,
						GROUP_DATE_DAY_OF_WEEK_NAME,
						GROUP_DATE_DAY_OF_WEEK_SHORT_NAME,
						GROUP_DATE_HOUR,
						GROUP_DATE_MINUTE,
						GROUP_DATE_SECOND,
						GROUP_RANGE,
						GROUP_ALL,
						GROUP_COUNT,
				};	
			case DataType.TIME_ID:
				return new String[]{ 
						GROUP_NONE,
						GROUP_EACH_VALUE,
						GROUP_DATE_HOUR,
						GROUP_DATE_MINUTE,
						GROUP_DATE_SECOND,
						GROUP_RANGE,
						GROUP_ALL,
						GROUP_COUNT,
				};	
		}
		
		// The fallback offers only no grouping, a single group, or counting.
		return new String[] { GROUP_NONE, GROUP_ALL, GROUP_COUNT, };
	}
	
	/**
	 * Returns the data type of the grouped field.
	 * 
	 * @param groupOn the grouping type
	 * @param type the type of the data field to group on
	 * @return the data type of the grouping field
	 */
	public static DataType getGroupType(String groupOn, DataType type) {
		// Calendar-part choices give LONG keys, while the name variants give STRING labels. "Each
		// Value" keeps the field's own type, and any unrecognised name gives UNKNOWN.
		if (GROUP_DATE_YEAR.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_QUARTER.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_MONTH.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_MONTH_NAME.equals(groupOn)) {
			return DataType.STRING;
		}
		if (GROUP_DATE_MONTH_SHORT_NAME.equals(groupOn)) {
			return DataType.STRING;
		}
		if (GROUP_DATE_WEEK_OF_YEAR.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_WEEK_OF_MONTH.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_DAY_OF_YEAR.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_DAY_OF_MONTH.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_DAY_OF_WEEK.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_DAY_OF_WEEK_NAME.equals(groupOn)) {
			return DataType.STRING;
		}
		if (GROUP_DATE_DAY_OF_WEEK_SHORT_NAME.equals(groupOn)) {
			return DataType.STRING;
		}
		if (GROUP_DATE_HOUR.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_MINUTE.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_DATE_SECOND.equals(groupOn)) {
			return DataType.LONG;
		}
		if (GROUP_EACH_VALUE.equals(groupOn)) {
			return type;
		}
		if (GROUP_SUBSTRING.equals(groupOn)) {
			return DataType.STRING;
		}
		if (GROUP_NONE.equals(groupOn)) {
			return DataType.UNKNOWN;
		}
		if (GROUP_ALL.equals(groupOn)) {
			return DataType.STRING;
		}
		if (GROUP_RANGE.equals(groupOn)) {
			return DataType.STRING;
		}
		if (GROUP_COUNT.equals(groupOn)) {
			return DataType.LONG;
		}
		return DataType.UNKNOWN;
	}
	
	/**
	 * Returns the grouper with the provided parameter specification.
	 * 
	 * @param type the data field type
	 * @param groupOn the grouping type to apply
	 * @param groupingParameter a parameter for calculating the grouping value
	 * @return a grouper for calculating grouping values
	 */
	public static Grouper getInstance(PushContext context, DataSchema schema, DataType type,
			String groupOn, String groupingParameter) {
		// A null or empty choice is checked first and means grouping on each value. "None" returns
		// null, so callers must treat a null grouper as no grouping.
		if (groupOn == null || groupOn.length() == 0) {
			return EQUALITY_GROUPER;
		}
		if (GROUP_NONE.equals(groupOn)) {
			return null;
		}
		if (GROUP_ALL.equals(groupOn)) {
			return ALL_GROUPER;
		}
		if (GROUP_COUNT.equals(groupOn)) {
			return new CountGrouper(context.substitute(groupingParameter));
		}
		if (GROUP_EACH_VALUE.equals(groupOn)) {
			return EQUALITY_GROUPER;
		}
		// Quarter is matched before the type switch because DateGrouper's name-to-field mapping
		// has no quarter entry.
		if (GROUP_DATE_QUARTER.equals(groupOn)) {
			return QUARTER_GROUPER;
		}
		// Range is matched before the type switch, so it applies to every field type with the
		// substituted parameter.
		if (GROUP_RANGE.equals(groupOn)) {
			return new RangeGrouper(schema, type, context.substitute(groupingParameter));
		}
		
		// Reached only for Substring, Each-Value-like date or number parts, and interval choices.
		switch (type.getTypeId()) {
			case DataType.STRING_ID:
				// Substring grouping is always built case sensitive here. Any other choice on a
				// string field falls back to equality.
				if (GROUP_SUBSTRING.equals(groupOn)) {
					SubstringRange subRange = new SubstringRange(groupingParameter);
					return new StringGrouper(subRange, true);
				}
				return EQUALITY_GROUPER;
			case DataType.DOUBLE_ID:
			case DataType.LONG_ID:
				{
					// The default of 1 makes NumberGrouper divide by 1, so each whole number
					// becomes its own group.
					int numberInterval = 1;
					String nParam = context.substitute(groupingParameter);
					try {
						// If parsing fails the interval stays 1 and a warning is logged. A literal
						// 0 falls back to grouping on each value.
						numberInterval = Integer.parseInt(nParam);
					} catch (NumberFormatException e) {
						m_Log.warn("Unable to parse " + nParam + " as an integer");
					}
					if (numberInterval == 0) {
						return EQUALITY_GROUPER;
					}
					// With interval 10, value 37 gives key 3. Division truncates toward zero, so
					// -7 and 7 both give key 0.
					return new NumberGrouper(numberInterval);
				}
			case DataType.DATE_ID:
			case DataType.TIMESTAMP_ID:
			case DataType.TIME_ID:
				{
					int interval = 1;
					// An empty parameter is not substituted and leaves the interval at 1. An
					// unparsable one also leaves it at 1, but logs a warning.
					if (StringUtil.notEmpty(groupingParameter)) {
						String iParam = context.substitute(groupingParameter);
						try {
							interval = Integer.parseInt(iParam);
						} catch (NumberFormatException e) {
							m_Log.warn("Unable to parse " + iParam + " as an integer");
						}
					}
					if (interval == 0) {
						return EQUALITY_GROUPER;
					}
					// With interval 1, DateGrouper names each group by the single field value.
					// With larger intervals it names the span, for example "1-3" for months.
					return new DateGrouper(groupOn, interval);
				}
		}
		
		// Types without a case in the switch above, such as DECIMAL and BOOLEAN, end here.
		return EQUALITY_GROUPER;
	}
	
	/**
	 * Returns an equality grouper.
	 * 
	 * @return an equality grouper.
	 */
	public static Grouper getEqualityInstance() {
		return EQUALITY_GROUPER;
	}

	/**
	 * Returns a string grouper.
	 * 
	 * @param range the characters to group on
	 * @param caseSensitive whether the grouped data is compared case sensitively
	 * @return a string grouper
	 */
	public static Grouper getStringInstance(SubstringRange range, boolean caseSensitive) {
		return new StringGrouper(range, caseSensitive);
	}

	/**
	 * Returns a number grouper.
	 * 
	 * @param numberInterval the interval width for grouping
	 * @return a number grouper
	 */
	public static Grouper getNumberInstance(int numberInterval) {
		return new NumberGrouper(numberInterval);
	}
	
	/**
	 * Returns a new range grouper for the provided values.
	 * 
	 * @param rangeSchema the range schema to use
	 * @param type the type of the field that will be grouped
	 * @param rangeValues the values that define the range
	 * @return a new range grouper for the provided values
	 */
	public static Grouper getRangeInstance(DataSchema rangeSchema, DataType type, String rangeValues) {
		return new RangeGrouper(rangeSchema, type, rangeValues);
	}

	/**
	 * Returns a range grouper for the provided values.
	 * 
	 * @param rangeValues the values that define the ranges
	 * @return a range grouper for the provided values
	 */
	public static Grouper getRangeInstance(Comparable[] rangeValues) {
		// SimpleRangeGrouper sorts the passed array in place, so the caller's array is reordered.
		return new SimpleRangeGrouper(rangeValues);
	}
	
	/**
	 * Returns a date grouper.
	 * 
	 * @param field the calendar field to group on
	 * @param groupOn the textual name of the calendar field to group on
	 * @param groupInterval the grouping interval width
	 * @return a date grouper
	 */
	public static Grouper getDateInstance(int field, String groupOn, int groupInterval) {
		// The caller supplies the Calendar field constant directly, which skips the name mapping.
		// The groupOn text still decides how getName labels values.
		return new DateGrouper(field, groupOn, groupInterval);
	}

	/**
	 * Returns a quarter grouper.
	 * 
	 * @return a quarter grouper
	 */	
	public static Grouper getQuarterInstance() {
		// Returns the shared instance, so every caller uses its one Calendar.
		return QUARTER_GROUPER;
	}
	
	/**
	 * Takes the value's longValue first, which drops any fraction (3.9 becomes 3). It then divides
	 * by the interval. Values must be Numbers.
	 */
	private static class NumberGrouper implements Grouper {
		private int m_GroupInterval;
		
		public NumberGrouper(int groupInterval) {
			m_GroupInterval = groupInterval;
		}

		@Override
		public Object getGroup(Object value) {
			if (value == null) {
				return NULL_GROUP;
			}
			long longValue = ((Number) value).longValue();
			return Long.valueOf(longValue / m_GroupInterval);
		}

		@Override
		public DataType getGroupType(DataType type) {
			return DataType.LONG;
		}
	}
	
	/**
	 * The value itself is the key. Names are formatted with the default-locale DateFormat for DATE
	 * and TIME types, and with toString for everything else, including TIMESTAMP.
	 */
	private static class EqualityGrouper implements NamedGrouper {
		@Override
		public Object getGroup(Object value) {
			if (value == null) {
				return NULL_GROUP;
			}
			return value;
		}
		@Override
		public DataType getGroupType(DataType type) {
			return type;
		}
		@Override
		public String getGroupName(Object groupId, DataType type) {
			if (groupId == null) {
				return NULL_GROUP_NAME;
			}
			int typeId = type.getTypeId();
			if (typeId == DataType.DATE_ID) {
				return DateFormat.getDateInstance().format(groupId);
			}
			if (typeId == DataType.TIME_ID) {
				return DateFormat.getTimeInstance().format(groupId);
			}

			return groupId.toString();
		}
	}
	
	/**
	 * Every value, null included, lands in the single group keyed and named "All".
	 */
	private static class AllGrouper implements NamedGrouper {
		@Override
		public Object getGroup(Object value) {
			return GROUP_ALL;
		}
		@Override
		public DataType getGroupType(DataType type) {
			return DataType.STRING;
		}
		@Override
		public String getGroupName(Object groupId, DataType type) {
			return GROUP_ALL;
		}
	}

	/**
	 * The key is the SubstringRange's slice of the value. When comparison is case-insensitive, the
	 * slice is upper-cased with the default locale, so "abc" and "ABC" share the key "ABC".
	 */
	private static class StringGrouper implements NamedGrouper {
		private final SubstringRange m_Range;
		private final boolean m_CaseSensitive;
		
		public StringGrouper(SubstringRange range, boolean caseSensitive) {
			m_Range = range;
			m_CaseSensitive = caseSensitive;
		}

		@Override
		public Object getGroup(Object value) {
			if (value == null) {
				return NULL_GROUP;
			}
			String asString = m_Range.substring((String) value);
			if (!m_CaseSensitive) {
				asString = asString.toUpperCase(Locale.getDefault());
			}
			return asString;
		}
		@Override
		public DataType getGroupType(DataType type) {
			return DataType.STRING;
		}
		
		@Override
		public String getGroupName(Object groupId, DataType type) {
			if (groupId == null) {
				return NULL_GROUP_NAME;
			}

			String value = (String) groupId;
			String asString = m_Range.substring(value);
			if (!m_CaseSensitive) {
				asString = asString.toUpperCase(Locale.getDefault());
			}
			return asString;
		}
	}

	/**
	 * Calendar.MONTH runs 0 to 11, so dividing by 3 gives keys 0 to 3. For example, August (MONTH
	 * 7) gives key 2.
	 */
	private static class QuarterGrouper implements NamedGrouper {
		private final Calendar m_Calendar = Calendar.getInstance();

		public QuarterGrouper() {
		}
		
		@Override
		public Object getGroup(Object value) {
			if (value == null) {
				return NULL_GROUP;
			}

			m_Calendar.setTime((java.util.Date) value);
			return Integer.valueOf(m_Calendar.get(Calendar.MONTH) / 3);
		}
		
		@Override
		public DataType getGroupType(DataType type) {
			return DataType.LONG;
		}
		
		@Override
		public String getGroupName(Object groupId, DataType type) {
			if (groupId == null) {
				return NULL_GROUP_NAME;
			}

			// groupId is cast to java.util.Date and its month is recomputed, so August again
			// yields "Q" + (2 + 1), which is "Q3".
			m_Calendar.setTime((java.util.Date) groupId);
			return "Q" + (m_Calendar.get(Calendar.MONTH) / 3 + 1);
		}
	}
	
	private static class DateGrouper implements NamedGrouper {
		private final String m_GroupOn;
		private final Calendar m_Calendar = Calendar.getInstance();
		private final DateFormatSymbols m_Symbols = new DateFormatSymbols();
		private final int m_GroupInterval;
		private final int m_Field;

		/**
		 * Maps the choice name to a Calendar field. The name and short-name variants share the
		 * numeric field and differ only in getName. Unrecognised names leave the field at -1.
		 */
		public DateGrouper(String groupOn, int groupInterval) {
			m_GroupOn = groupOn;
			if (GROUP_DATE_YEAR.equals(m_GroupOn)) {
				m_Field = Calendar.YEAR;
			} else if (GROUP_DATE_MONTH.equals(m_GroupOn)) {
				m_Field = Calendar.MONTH;
			} else if (GROUP_DATE_MONTH_NAME.equals(m_GroupOn)) {
				m_Field = Calendar.MONTH;
			} else if (GROUP_DATE_MONTH_SHORT_NAME.equals(m_GroupOn)) {
				m_Field = Calendar.MONTH;
			} else if (GROUP_DATE_WEEK_OF_YEAR.equals(m_GroupOn)) {
				m_Field = Calendar.WEEK_OF_YEAR;
			} else if (GROUP_DATE_WEEK_OF_MONTH.equals(m_GroupOn)) {
				m_Field = Calendar.WEEK_OF_MONTH;
			} else if (GROUP_DATE_DAY_OF_YEAR.equals(m_GroupOn)) {
				m_Field = Calendar.DAY_OF_YEAR;
			} else if (GROUP_DATE_DAY_OF_MONTH.equals(m_GroupOn)) {
				m_Field = Calendar.DAY_OF_MONTH;
			} else if (GROUP_DATE_DAY_OF_WEEK.equals(m_GroupOn)) {
				m_Field = Calendar.DAY_OF_WEEK;
			} else if (GROUP_DATE_DAY_OF_WEEK_NAME.equals(m_GroupOn)) {
				m_Field = Calendar.DAY_OF_WEEK;
			} else if (GROUP_DATE_DAY_OF_WEEK_SHORT_NAME.equals(m_GroupOn)) {
				m_Field = Calendar.DAY_OF_WEEK;
			} else if (GROUP_DATE_HOUR.equals(m_GroupOn)) {
				m_Field = Calendar.HOUR_OF_DAY;
			} else if (GROUP_DATE_MINUTE.equals(m_GroupOn)) {
				m_Field = Calendar.MINUTE;
			} else if (GROUP_DATE_SECOND.equals(m_GroupOn)) {
				m_Field = Calendar.SECOND;
			} else {
				m_Field = -1;
			}
			m_GroupInterval = groupInterval;
		}	
		
		public DateGrouper(int field, String groupOn, int groupInterval) {
			m_Field = field;
			m_GroupOn = groupOn;
			m_GroupInterval = groupInterval;
		}
		
		@Override
		public Object getGroup(Object value) {
			if (value == null) {
				return NULL_GROUP;
			}
			
			m_Calendar.setTime((java.util.Date) value);
			// The key is the field value divided by the interval. For Month with interval 3, March
			// (MONTH 2) gives key 0.
			return Integer.valueOf(m_Calendar.get(m_Field) / m_GroupInterval);
		}
		
		@Override
		public DataType getGroupType(DataType type) {
			return DataType.LONG;
		}
		
		@Override
		public String getGroupName(Object groupId, DataType type) {
			if (groupId == null) {
				return NULL_GROUP_NAME;
			}
			
			m_Calendar.setTime((java.util.Date) groupId);
			int fieldValue = m_Calendar.get(m_Field);
			if (m_GroupInterval == 1) {
				return getName(fieldValue);
			}
			
			// Rounds down to the start of the interval. For Month with interval 3, March gives
			// start 0 and end 2, which getName turns into "1-3".
			int start = fieldValue / m_GroupInterval * m_GroupInterval;
			int end = start + m_GroupInterval - 1;
			return getName(start) + "-" + getName(end);
		}

		/**
		 * Month names are indexed by the 0-based MONTH value and clamped to 11, because the end of
		 * an interval can run past December. With interval 5, December gives start 10 and end 14,
		 * which is clamped to "November-December". Weekday arrays are indexed by DAY_OF_WEEK 1 to
		 * 7 and clamped to 7.
		 */
		protected String getName(int fieldValue) {
			if (GROUP_DATE_MONTH_NAME.equals(m_GroupOn)) {
				return m_Symbols.getMonths()[Math.min(fieldValue, 11)];
			} else if (GROUP_DATE_MONTH_SHORT_NAME.equals(m_GroupOn)) {
				return m_Symbols.getShortMonths()[Math.min(fieldValue, 11)];
			} else if (GROUP_DATE_DAY_OF_WEEK_NAME.equals(m_GroupOn)) {
				return m_Symbols.getWeekdays()[Math.min(fieldValue, 7)];
			} else if (GROUP_DATE_DAY_OF_WEEK_SHORT_NAME.equals(m_GroupOn)) {
				return m_Symbols.getShortWeekdays()[Math.min(fieldValue, 7)];
			} else if (GROUP_DATE_MONTH.equals(m_GroupOn)) {
				// Adds 1 because Calendar.MONTH is 0-based, so numeric month labels read 1 to 12.
				return Integer.toString(fieldValue + 1);
			} else {
				return Integer.toString(fieldValue);
			}
		}
	}
	
	/**
	 * Groups values by sorted bounds. The key is the index of the first bound greater than the
	 * value, or the number of bounds if none is greater. With bounds {10, 20}, 5 gives 0, 10 and
	 * 15 give 1, and 20 and 25 give 2.
	 */
	private static class SimpleRangeGrouper implements Grouper {
		private final Comparable[] m_Comparables;

		public SimpleRangeGrouper(Comparable[] comparables) {
			m_Comparables = comparables;
			Arrays.sort(m_Comparables);
		}

		@Override
		public Object getGroup(Object value) {
			if (value == null) {
				return NULL_GROUP;
			}
			
			// With no bounds, the value itself is the key.
			if (m_Comparables.length == 0) {
				return value;
			}
			
			if (m_Comparables[0].compareTo(value) > 0) {
				return Integer.valueOf(0);
			}
			
			for (int x=1; x<m_Comparables.length; x++) {
				if (m_Comparables[x].compareTo(value) > 0) {
					return Integer.valueOf(x);
				}
			}
			return Integer.valueOf(m_Comparables.length);
		}

		@Override
		public DataType getGroupType(DataType type) {
			return DataType.LONG;
		}
	}
	
	// Constants
	private static final Grouper EQUALITY_GROUPER = new EqualityGrouper();
	private static final Grouper ALL_GROUPER = new AllGrouper();
	/**
	 * Shared instance, so its Calendar is shared by every caller of getInstance and
	 * getQuarterInstance.
	 */
	private static final Grouper QUARTER_GROUPER = new QuarterGrouper();

	/**
	 * getInstance, getGroupType and DateGrouper compare choices against these exact strings with
	 * equals, so callers must pass identical text. The strings also serve as the display labels.
	 */
	public static final String GROUP_DATE_YEAR = "Year";
	public static final String GROUP_DATE_QUARTER = "Quarter";
	public static final String GROUP_DATE_MONTH = "Month";
	public static final String GROUP_DATE_MONTH_NAME = "Month (Name)";
	public static final String GROUP_DATE_MONTH_SHORT_NAME = "Month (Short Name)";
	public static final String GROUP_DATE_WEEK_OF_YEAR = "Week of Year";
	public static final String GROUP_DATE_WEEK_OF_MONTH = "Week of Month";
	public static final String GROUP_DATE_DAY_OF_YEAR = "Day of Year";
	public static final String GROUP_DATE_DAY_OF_MONTH = "Day of Month";
	public static final String GROUP_DATE_DAY_OF_WEEK = "Day of Week";
	public static final String GROUP_DATE_DAY_OF_WEEK_NAME = "Day of Week (Name)";
	public static final String GROUP_DATE_DAY_OF_WEEK_SHORT_NAME = "Day of Week (Short Name)";
	public static final String GROUP_DATE_HOUR = "Hour";
	public static final String GROUP_DATE_MINUTE = "Minute";
	public static final String GROUP_DATE_SECOND = "Second";
	public static final String GROUP_EACH_VALUE = "Each Value";
	public static final String GROUP_SUBSTRING = "Substring";
	public static final String GROUP_NONE = "None";
	public static final String GROUP_ALL = "All";
	public static final String GROUP_RANGE = "Range";
	public static final String GROUP_COUNT = "Count";
	public static final NullGroup NULL_GROUP = NullGroup.INSTANCE;
	/**
	 * Lists every choice, in the order getGroupOnNames() exposes them.
	 */
	private static final String GROUP_ON_NAMES[] = {
		GROUP_DATE_YEAR,
		GROUP_DATE_QUARTER,
		GROUP_DATE_MONTH,
		GROUP_DATE_MONTH_NAME,
		GROUP_DATE_MONTH_SHORT_NAME,
		GROUP_DATE_WEEK_OF_YEAR,
		GROUP_DATE_WEEK_OF_MONTH,
		GROUP_DATE_DAY_OF_YEAR,
		GROUP_DATE_DAY_OF_MONTH,
		GROUP_DATE_DAY_OF_WEEK,
		GROUP_DATE_DAY_OF_WEEK_NAME,
		GROUP_DATE_DAY_OF_WEEK_SHORT_NAME,
		GROUP_DATE_HOUR,
		GROUP_DATE_MINUTE,
		GROUP_DATE_SECOND,
		GROUP_EACH_VALUE,
		GROUP_SUBSTRING,
		GROUP_NONE,
		GROUP_ALL,
		GROUP_RANGE,
		GROUP_COUNT,
	};
	private static final String NULL_GROUP_NAME = "null";
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GrouperFactory.class);
}
