/*
 * Turns a report control's source description into a value by dispatching on its type string to a
 * field read, an aggregate operation, a script evaluation, a URL fetch or literal text. Field and
 * operation sources read the current render stack's data unless a data source is named. In that
 * case a cache is taken from the data cache manager, or loaded there on first use. Operations
 * choose a function by column type and operation name and apply it over the whole group tree or
 * the current group, cut at the current record for running values. Failures are logged and give
 * null.
 */
package com.alvator.report2.data;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLLoader;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.Data;
import com.alvator.data2.DataException;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.GroupNode;
import com.alvator.data2.function.Function;
import com.alvator.data2.function.IFunctionFactory;
import com.alvator.data2.function.RangedFunction;
import com.alvator.glint.EyeReader;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.logical.DataHolder;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.script.ScriptEngine;
import com.alvator.util.CharUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

public class ControlSourceProcessor
{
	/**
	 * Matching is exact and case-sensitive; a null or unmatched type gives null rather than an
	 * exception.
	 */
	public static Object getData(ControlSource cs)
	{
		String cst = cs.getType();
		if ("Field".equals(cst))
		{
			return getFieldData(cs);
		}
		if ("Operation".equals(cst))
		{
			return getOperationData(cs);
		}
		if ("Script".equals(cst))
		{
			return getScriptData(cs);
		}
		if ("URL".equals(cst))
		{
			return getURLData(cs);
		}
		if ("Literal".equals(cst))
		{
			return getLiteralData(cs);
		}
		return null;
	}

	/**
	 * With no data source the field comes from the current record of the render context's data;
	 * otherwise it comes from the current record of the named cache.
	 */
	protected static Object getFieldData(ControlSource cs)
	{
		Data data = RenderStack.current().getContext().getData();
		String dataSource = cs.getDataSource();
		if (dataSource == null)
		{
			return data.getObject(cs.getField());
		}
		IDataCacheManager dcm = RenderContainer.get(IDataCacheManager.class);
		try
		{
			// The name is resolved to a cache key first, so with DataCacheManager a name starting
			// with "=" is evaluated as script before the lookup.
			Object iname = dcm.getCacheName(dataSource);
			IDataCache dc;
			if (dcm.hasCache(iname))
			{
				dc = dcm.getCache(iname);
			}
			else
			{
				// A missing cache is loaded under the unresolved data source name, with properties
				// taken from a DataHolder built for the resolved name.
				DataHolder dh = new DataHolder((String)iname);
				dc = dcm.loadCache(dataSource, dh.getProperties());
			}
			return dc.getObject(cs.getField());
		}
		catch (DataException ex)
		{
			m_Log.error("Can't access cache named " + dataSource);
			return null;
		}
	}

	protected static Object getOperationData(ControlSource cs)
	{
		Data data = RenderStack.current().getContext().getData();
		String dataSource = cs.getDataSource();
		if (dataSource == null)
		{
			DataTable dt = data.getDataTable();
			int column = dt.getColumnIndex(cs.getField());
			if (column < 0)
			{
				m_Log.warn("getObject: No object found: " + cs.getField());
				return null;
			}

			// "Group" aggregates over the current group only; any other range, including null,
			// covers the table's whole group tree.
			GroupNode g = null;
			String range = cs.getRange();
			if ("Group".equals(range))
			{
				g = data.getGroup();
			}
			else
			{
				g = dt.getGroups();
			}

			if (cs.isRunningValue())
			{
				// The copy keeps setStop from changing the node shared with the data. For example,
				// a group spanning records 10 to 19 with current record 14 becomes a new node
				// 10..14, so a running sum covers five records.
				g = copyGroup(g);
				g.setStop(data.getRecordIndex());
			}
			IFunctionFactory fFactory = Elixir.get(IFunctionFactory.class);
			Function f = fFactory.getFunction(dt.getSchema().getColumnType(column), cs.getOperation());
			// A ranged function is first given the full group range through setRange. The apply
			// below is then narrowed to the single current record.
			if (f instanceof RangedFunction)
			{
				RangedFunction rf = (RangedFunction)f;
				dt.setRange(rf, g, column);
				int rix = data.getRecordIndex();
				g = new GroupNode(rix, rix);
			}
			return dt.apply(f, g, column);
		}
		else
		{
			// Same steps as above, but the group and record index come from the named cache
			// instead of the main data.
			IDataCacheManager dcm = RenderContainer.get(IDataCacheManager.class);
			try
			{
				Object iname = dcm.getCacheName(dataSource);
				IDataCache dc;
				if (dcm.hasCache(iname))
				{
					dc = dcm.getCache(iname);
				}
				else
				{
					DataHolder dh = new DataHolder((String)iname);
					dc = dcm.loadCache(dataSource, dh.getProperties());
				}
				DataTable dt = dc.getDataTable();
				int column = dt.getColumnIndex(cs.getField());
				if (column < 0)
				{
					m_Log.warn("getObject: No object found: " + cs.getField());
					return null;
				}

				GroupNode g = null;
				String range = cs.getRange();
				if ("Group".equals(range))
				{
					g = dc.getGroup();
				}
				else
				{
					g = dt.getGroups();
				}

				if (cs.isRunningValue())
				{
					g = copyGroup(g);
					g.setStop(dc.getRecordIndex());
				}
				IFunctionFactory fFactory = Elixir.get(IFunctionFactory.class);
				Function f = fFactory.getFunction(dt.getSchema().getColumnType(column), cs.getOperation());
				if (f instanceof RangedFunction)
				{
					RangedFunction rf = (RangedFunction)f;
					dt.setRange(rf, g, column);
					// The single-record range uses the cache's record index, not the main data's.
					int rix = dc.getRecordIndex();
					g = new GroupNode(rix, rix);
				}
				return dt.apply(f, g, column);
			}
			catch (DataException ex)
			{
				m_Log.error("Can't access cache named " + dataSource);
				return null;
			}
		}
	}

	/**
	 * Only start and stop are carried into the new node; the original's children are not.
	 */
	private static GroupNode copyGroup(GroupNode g)
	{
		return new GroupNode(g.getStart(), g.getStop());
	}

	/**
	 * A leading "=" is stripped, and the rest is evaluated as JavaScript with "ControlSource"
	 * passed as the second argument.
	 */
	protected static Object getScriptData(ControlSource cs)
	{
		ScriptEngine se = RenderStack.current().getScriptEngine();
		String text = cs.getText();
		if (text.startsWith("="))
		{
			text = text.substring(1);
		}
		return se.evaluate("javascript", "ControlSource", text);
	}

	protected static Object getURLData(ControlSource cs)
	{
		// Placeholders in the URL are substituted with report values before the stream is opened;
		// the log message below shows the unsubstituted URL.
		String url = ArgumentMap.substitute(cs.getURL(), new ReportSubstitution());
		InputStream is = null;
		try
		{
			is = URLLoader.getInputStream(url);
			// Each line is followed by the platform line separator, so non-empty text always ends
			// with one. Bytes are decoded with InputStreamReader's default charset.
			if ("Text".equals(cs.getURLType()))
			{
				String newLine = System.getProperty("line.separator");
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder result = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
				{
					result.append(line);
					result.append(newLine);
				}
				return result.toString();
			}
			if ("Image".equals(cs.getURLType()))
			{
				// ImageIO.read gives null when no installed reader recognises the stream.
				return ImageIO.read(is);
			}
			if ("Glint".equals(cs.getURLType()))
			{
				return new EyeReader(is);
			}
		}
		catch (Exception ex)
		{
			m_Log.error("Can't process ControlSource URL: " + cs.getURL() + " type=" + cs.getURLType());
		}
		finally
		{
			// The stream is closed on every path, and errors from close are ignored.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
		}
		return null;
	}

	protected static Object getLiteralData(ControlSource cs)
	{
		String result = cs.getText();
		if (result.trim().startsWith("{\\rtf1"))
		{
			return result;
		}
		// Escapes are decoded before substitution, so decoded text that forms placeholder syntax
		// is substituted too.
		result = CharUtil.decodeSlashU(result);
		return ArgumentMap.substitute(result, new ReportSubstitution());
	}

	public static final DataType SCRIPT_DATA_TYPE = DataType.DOUBLE;

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(
		ControlSourceProcessor.class);
}
