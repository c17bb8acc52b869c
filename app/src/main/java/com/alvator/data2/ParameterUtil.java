/*
 * Helpers for report parameters. They filter out parameters that need no user input and strip the
 * date(, choice( and lookup( wrappers from type arguments. They also turn a lookup specification
 * into sorted, distinct column values from a named data source, against which getValue resolves
 * [first], [last] and [n] selectors.
 */
package com.alvator.data2;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ParameterUtil
{
	public static int getParamCount(List<Parameter> allParams)
	{
		int count = 0;
		for (Parameter param : allParams)
			if (! ignoreParam(param)) count++;
		return count;
	}

	public static List<Parameter> getParams(List<Parameter> allParams)
	{
		List<Parameter> params = new ArrayList<Parameter>();
		for (Parameter param : allParams)
			if (! ignoreParam(param)) params.add(param);
		return params;
	}
	
	public static boolean ignoreParam(Parameter param)
	{
		boolean ignore = false;
		String name = param.getName();
		// A parameter is skipped if its name has the elixir.report.ds. prefix, its type is data in
		// any case, or a JVM system property of the same name is set. Checking stops at the first
		// hit.
		ignore |= name.startsWith("elixir.report.ds.");
		if (! ignore) ignore |= "data".equalsIgnoreCase(param.getType());
		if (! ignore) ignore = System.getProperty(name) != null;
		return ignore;
	}

	public static String getFormat(String arg)
	{
		String format = arg.trim();
		
		String prefix = "date(";
		// For example, " date(HH:mm) " yields HH:mm, and input without the wrapper comes back only
		// trimmed.
		if (format.startsWith(prefix)) format = format.substring(prefix.length());

		if (format.endsWith(")")) format = format.substring(0, format.length() - 1);
		
		return format;
	}

	public static String[] getChoices(String arg)
	{
		String choices = arg.trim();

		String prefix = "choice(";
		if (choices.startsWith(prefix)) choices = choices.substring(prefix.length());

		if (choices.endsWith(")")) choices = choices.substring(0, choices.length() - 1);
		
		// note, need to capture backslashes for argument splitting
		String[] values = choices.split("(?<=[^\\\\])[\\,]");

		// second step, remove backslashes
		for (int i = 0; i < values.length; i++)
			 values[i] = values[i].replaceAll("[\\\\](.)", "$1");
		
		// Commas preceded by a backslash do not split, and the escaping backslashes are then
		// dropped, so choice(a,b\,c) gives a and b,c. String.split drops trailing empty pieces, so
		// a trailing comma adds no value.
		return values;
	}

	public static String[] getLookup(String arg)
	{
		String args = arg.trim();

		String prefix = "lookup(";
		if (args.startsWith(prefix)) args = args.substring(prefix.length());

		if (args.endsWith(")")) args = args.substring(0, args.length() - 1);

		// note, need to capture backslashes for argument splitting
		String[] values = args.split("(?<=[^\\\\])[\\,]");

		// second step, remove backslashes
		for (int i = 0; i < values.length; i++)
			 values[i] = values[i].replaceAll("[\\\\](.)", "$1");
		
		// Splitting works as in getChoices. lookupChoices reads the parts as data source name,
		// column name, then key=value pairs.
		return values;
	}
	
	public static Object[] lookupChoices(DSLookup dsLookup, String[] lookup)
	{
		// Without both a data source name and a column there are no choices.
		if (lookup == null || lookup.length < 2) return new Object[0];
		
		String dataSourceName = lookup[0];
		String column = lookup[1];
		
		// default params
		Map<String,String> params = new HashMap<String,String>();
		for (int index = 2; index < lookup.length; index++)
		{
			String[] pair = StringUtil.keyAndValue(lookup[index]);
			params.put(pair[0], pair[1]);
		}

		try
		{
			IDataSource ds = getDataSource(dsLookup, dataSourceName);
			if (ds == null)
			{
				m_Log.warn("Can't access datasource " + dataSourceName);
				return new Object[0];
			}
		
			DefaultPushContext pc = new DefaultPushContext();
			pc.setParameters(params);
			
			// The extra key=value pairs become the parameters of this push.
			DataTable table = DataTable.build(pc, ds);
			DataSchema schema = table.getSchema();
			int columnIndex = schema.getColumnIndex(column);
			if (columnIndex < 0)
			{
				m_Log.warn("Can't access datasource " + dataSourceName + " field " + column);
				return new Object[0];
			}

			DataType columnType = schema.getColumnType(columnIndex);

			// A TreeSet removes duplicates and sorts the formatted text, so 10 sorts before 9.
			Set<String> set = new TreeSet<String>();
			DataRecord[] rs = table.getRecords();
			for (int i = 0; i < rs.length; i++)
				set.add(schema.format(columnType, rs[i].getData(columnIndex)));

			String[] choices = new String[set.size()];
			set.toArray(choices);
			return choices;
		}
		catch (DataException e)
		{
			m_Log.error("Can't lookup values: " + e, e);
		}
		catch (Throwable e)
		{
			m_Log.error("Unexpected error: " + e, e);
		}
		// Every failure path logs and returns an empty array instead of throwing.
		return new Object[0];
	}

	public static Object getValue(String value, Object[] values)
	{
		if (StringUtil.notEmpty(value))
		{
			String trimmed = value.trim();
			if ("[first]".equals(trimmed) && values.length > 0) return values[0];
			if ("[last]".equals(trimmed) && values.length > 0) return values[values.length - 1];
			else if (trimmed.startsWith("[") && trimmed.endsWith("]"))
			{
				try
				{
					String substring = trimmed.substring(1, trimmed.length() - 1);
					int index = Integer.parseInt(substring);
					// Indexes are one-based. With values a, b, c, the selector [2] gives b, while
					// [0], [4] or a non-number returns the original string.
					if (index > 0 && index <= values.length) return values[index - 1];
				}
				catch (NumberFormatException nfe)
				{
					// ignore, as we will return value
				}
			}
		}
		return value;
	}

	
	protected static IDataSource getDataSource(DSLookup dsLookup, String dataSourceName)
		throws DataException
	{
		IDataSource ds = null;
		// The caller's lookup is tried first, and the DataSourceManager from Elixir.get is used
		// only when that lookup is absent or finds nothing.
		if (dsLookup != null) ds = dsLookup.getDataSource(dataSourceName);
		if (ds == null)
		{
			DataSourceManager manager = Elixir.get(DataSourceManager.class);
			ds = manager.getDataSource(manager, dataSourceName);
		}
		return ds;
	}
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ParameterUtil.class);
	
}
