package com.alvator.data2.datasource.xml;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.FileBasedDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.List;

/**
 * Reads records out of an XML document (or HTML, or an EDIFACT message read as XML): one record for
 * each node the root XPath selects, each column taken by its XPath relative to that node. A huge
 * document is streamed instead of loaded whole; its root XPath is then a plain /a/b/c path.
 */
public class XMLDataSource extends FileBasedDataSource
{
	public static final String TYPE = "XML";

	/**
	 * Where a column's value comes from, and how several matching nodes are merged.
	 */
	public static class Column
	{
		private String m_XPath;
		private Merge m_Merge;

		public Column(String xpath, Merge merge)
		{
			m_XPath = xpath;
			m_Merge = merge;
		}

		public String getXPath()
		{
			return m_XPath;
		}

		public Merge getMerge()
		{
			return m_Merge;
		}
	}

	public XMLDataSource()
	{
		this("", new DataSchema());
	}

	public XMLDataSource(String name, DataSchema schema)
	{
		m_Name = name;
		m_Schema = schema;
		m_Columns = blankColumns(schema);
	}

	@Override
	public String getName()
	{
		return m_Name;
	}

	@Override
	public String getDescription()
	{
		return m_Description;
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public DataSchema getSchema()
	{
		return m_Schema;
	}

	public String getURL()
	{
		return m_URL;
	}

	public String getRootXPath()
	{
		return m_RootXPath;
	}

	public boolean isHTML()
	{
		return m_HTML;
	}

	public boolean isEDIFACT()
	{
		return m_EDIFACT;
	}

	public boolean isHuge()
	{
		return m_Huge;
	}

	public int getColumnCount()
	{
		return m_Columns.length;
	}

	public Column getColumn(int index)
	{
		return m_Columns[index];
	}

	public void setName(String value)
	{
		if (changed(m_Name, value))
		{
			m_Name = value;
			setDirty(true);
		}
	}

	public void setDescription(String value)
	{
		if (changed(m_Description, value))
		{
			m_Description = value;
			setDirty(true);
		}
	}

	public void setURL(String value)
	{
		if (changed(m_URL, value))
		{
			m_URL = value;
			setDirty(true);
		}
	}

	public void setRootXPath(String value)
	{
		if (changed(m_RootXPath, value))
		{
			m_RootXPath = value;
			setDirty(true);
		}
	}

	public void setHTML(boolean value)
	{
		if (m_HTML != value)
		{
			m_HTML = value;
			setDirty(true);
		}
	}

	public void setEDIFACT(boolean value)
	{
		if (m_EDIFACT != value)
		{
			m_EDIFACT = value;
			setDirty(true);
		}
	}

	public void setHuge(boolean value)
	{
		if (m_Huge != value)
		{
			m_Huge = value;
			setDirty(true);
		}
	}

	/**
	 * A new schema gets a column for each of its columns, with no XPath and merged by spaces.
	 */
	public void setSchema(DataSchema value)
	{
		if (changed(m_Schema, value))
		{
			m_Schema = value;
			m_Columns = blankColumns(value);
			setDirty(true);
		}
	}

	private static Column[] blankColumns(DataSchema schema)
	{
		Column[] columns = new Column[schema.getColumnCount()];
		for (int i = 0; i < columns.length; i++)
		{
			columns[i] = new Column("", Merge.SPACE);
		}
		return columns;
	}

	public void setColumn(int index, Column column)
	{
		m_Columns[index] = column;
		setDirty(true);
	}

	/**
	 * The parameters of the URL, the root XPath and the column XPaths.
	 */
	@Override
	public List<Parameter> getParameters()
	{
		ArgumentMap map = new ArgumentMap();
		map.extractParameters(m_URL);
		map.extractParameters(m_RootXPath);
		for (Column column : m_Columns)
		{
			map.extractParameters(column.getXPath());
		}
		return map.getParameters();
	}

	@Override
	public void pushTo(PushContext context, DataListener listener)
	{
		if (m_Huge)
		{
			new HugeProcessor(this, context, listener).run();
		}
		else
		{
			new DomProcessor(this, context, listener).run();
		}
	}

	private String m_Name;
	private String m_Description;
	private String m_URL;
	private boolean m_HTML;
	private boolean m_EDIFACT;
	private boolean m_Huge;

	String m_RootXPath = "";
	Column[] m_Columns;
	DataSchema m_Schema;
}
