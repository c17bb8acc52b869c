/*
 * Streams a data source into a compact XML form through SAX events. The root datasource element
 * carries the name, schema lists each column's name and type, and data holds g elements for
 * groups, r for records and f for fields. Events go to a ContentHandler that is either passed to a
 * constructor or built lazily in startData from the URL and XSLT templates, producing plain UTF-8
 * XML or output passed through a stylesheet. Calls must run startData, then any nesting of
 * startGroup, processRecord and endGroup, then endData. endData closes the output and drops a
 * lazily built handler, so the next startData builds a fresh one.
 */
package com.alvator.data2.output;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.arch.xml.XMLWriter;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.repository.RMLFileObject;
import com.alvator.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLCompressedDataStore implements IDataStore2
	{
	static final boolean	isRepositoryExplorer = false;

	/**
	 * Wraps the writer in an XMLWriter that is asked to declare URI with the empty prefix,
	 * matching the unprefixed qualified names this class uses for every element.
	 */
	public static XMLWriter buildXMLWriter(Writer writer)

		{
		XMLWriter xmlWriter = new XMLWriter(writer);

		xmlWriter.forceNSDecl(URI, "");

		return xmlWriter;
		}

	public XMLCompressedDataStore()
		{
		}

	public XMLCompressedDataStore(Writer writer)
		{
		this(buildXMLWriter(writer));
		}

	/**
	 * Events pass through the stylesheet named by sXSLT into outputstream. A stylesheet
	 * configuration failure is rethrown as an IOException with the original as its cause. The
	 * stream is kept so that endData closes it.
	 */
	public XMLCompressedDataStore(String sXSLT, OutputStream outputstream)
			throws IOException
		{
		m_XSLT = sXSLT;
		m_OutputStream = outputstream;

		try
			{
			ContentHandler contenthandler = (new XMLTransformer(
				m_XSLT, m_OutputStream)).getContentHandler();

			m_Handler = contenthandler;
			}
		catch (TransformerConfigurationException _ex)
			{
			IOException ioexception = new IOException("XSLT error: "
					+ _ex);
			ioexception.initCause(_ex);
			throw ioexception;
			}
		}

	@Override
	public <T> T getAdapter(Class<T> cls)
		{
		if (cls == IDataSource.class)
			{
			// Only IDataSource is supported, with a new wrapper built on each call; every other
			// class yields null.
			return cls.cast(new DSWrapper(this));
			}
		else
			{
			return null;
			}
		}

	public XMLCompressedDataStore(ContentHandler contenthandler)
		{
		m_Handler = contenthandler;
		}

	@Override
	public void setContext(PushContext pushcontext)
		{
		m_Context = pushcontext;
		}

	@Override
	public String getName()
		{
		return m_Name;
		}

	@Override
	public void setName(String value)
		{
		m_Name = value;
		}

	@Override
	public DataStore getDataStore()
		{
		return m_DataStore;
		}

	@Override
	public void setDataStore(DataStore impl)
		{
		m_DataStore = impl;
		}

	/**
	 * A negative value, including the default -1, means no limit; processRecord applies it.
	 */
	public void setMaxRows(int value)
		{
		m_MaxRows = value;
		}

	public int getMaxRows()
		{
		return m_MaxRows;
		}

	/**
	 * Sets the value processRecord returns for each record that arrives after the limit is
	 * reached.
	 */
	public void setKeepRowCount(boolean value)
		{
		m_KeepRowCount = value;
		}

	public boolean isKeepRowCount()
		{
		return m_KeepRowCount;
		}

	@Override
	public List<Parameter> getParameters()
		{
		// Gathers the parameters found in the URL template and then in the XSLT template into one
		// list.
		ArgumentMap argumentmap = new ArgumentMap();

		argumentmap.extractParameters(m_URL);
		argumentmap.extractParameters(m_XSLT);

		return argumentmap.getParameters();
		}

	public void setURL(String value)
		{
		m_URL = value;
		}

	public void setXSLT(String value)
		{
		m_XSLT = value;
		}

	public void setIndent(boolean value)
		{
		m_Indent = value;
		}

	@Override
	public void startData(IDataSource idatasource)
		{
		// Resets the counter so the row limit applies to each run separately.
		m_Rows = 0;

		// A null handler means none was supplied and none survives from a previous run.
		// initHandler then builds one, and any failure from it becomes a RuntimeException.
		if (m_Handler == null)
			{
			try
				{
				initHandler();
				}
			catch (Exception exception)
				{
				throw new RuntimeException("Error initializing handler: "
						+ exception, exception);
				}
			}

		try
			{
			m_Handler.startDocument();

			// Binds URI to the empty prefix, so the unprefixed qualified names below fall in that
			// namespace.
			m_Handler.startPrefixMapping("", URI);

			AttributesImpl attributesimpl = new AttributesImpl();
			// The name falls back from the configured name to the source's own name, and then to
			// "data".
			String s = m_Name;

			if (s == null)
				{
				s = idatasource.getName();
				}

			if (s == null)
				{
				s = "data";
				}

			setAttr(attributesimpl, "name", s);
			setAttr(attributesimpl, "type", "Data");

			m_Handler.startElement(URI, "datasource",
				"datasource", attributesimpl);

			DataSchema schema = idatasource.getSchema();

			AttributesImpl attr2 = new AttributesImpl();

			setAttr(attr2, "case-sensitive", schema.isCaseSensitive() ? "Yes"
					: "No");
			setAttr(attr2, "date-format", schema.getDateFormat());
			setAttr(attr2, "time-format", schema.getTimeFormat());
			setAttr(attr2, "timestamp-format",
					schema.getTimestampFormat());

			m_Handler.startElement(URI, "schema", "schema", attr2);

			int cols = schema.getColumnCount();

			for (int i = 0; i < cols; i++)
				{
				AttributesImpl attrc = new AttributesImpl();

				setAttr(attrc, "name", schema
						.getColumnName(i));

				setAttr(attrc, "type", schema.getColumnType(i)
						.getTypeName());

				m_Handler.startElement(URI, "column",
					"column", attrc);

				m_Handler.endElement(URI, "column",
					"column");
				}

			m_Handler.endElement(URI, "schema", "schema");

			// The data element stays open until endData; groups and records are nested inside it.
			m_Handler.startElement(URI, "data", "data",
					EMPTY_ATTRS);
			}
		catch (SAXException saxexception)
			{
			throw new RuntimeException("Error in startData: "
					+ saxexception);
			}
		}

	@Override
	public void startGroup(DataGroup dg)
		{
		try
			{
			AttributesImpl attr = new AttributesImpl();

			setAttr(attr, "level", Integer.toString(dg.getLevel()));

			String name = dg.getName();

			// An empty group name is written as "unknown", so the name attribute always has text.
			if (StringUtil.isEmpty(name))
				{
				name = "unknown";
				}

			setAttr(attr, "name", name);

			m_Handler.startElement(URI, "g", "g", attr);
			}
		catch (SAXException saxexception)
			{
			throw new RuntimeException("Error in startGroup: "
					+ saxexception);
			}
		}

	@Override
	public boolean processRecord(DataRecord datarecord)
		{
		// A negative m_MaxRows disables the limit. With a limit of 2, the first two records raise
		// m_Rows to 2 and are written. The third and every later record return m_KeepRowCount
		// without writing anything.
		if (m_MaxRows >= 0)
			{
			if (m_Rows >= m_MaxRows)
				return m_KeepRowCount;
			m_Rows++;
			}

		// Catches Exception rather than only SAXException because getData can also throw
		// IOException.
		try
			{
			m_Handler.startElement(URI, "r", "r",
					EMPTY_ATTRS);

			// The field count comes from the record's own schema, not from the schema written in
			// startData.
			int cols = datarecord.getSchema().getColumnCount();

			for (int i = 0; i < cols; i++)
				{
				String s = getData(datarecord, i);

				m_Handler.startElement(URI, "f", "f",
						EMPTY_ATTRS);

				m_Handler.characters(s.toCharArray(), 0, s.length());

				m_Handler.endElement(URI, "f", "f");
				}

			m_Handler.endElement(URI, "r", "r");

			// Returns false once the push context reports an abort, and true when no context is
			// set.
			return (m_Context != null ? !m_Context.isAborted() : true);
			}
		catch (Exception saxexception)
			{
			saxexception.printStackTrace();
			throw new RuntimeException("Error in processRecord: "
					+ saxexception);
			}
		}

	@Override
	public void endGroup(DataGroup dg)
		{
		try
			{
			m_Handler.endElement(URI, "g", "g");
			}
		catch (SAXException saxexception)
			{
			throw new RuntimeException("Error in endGroup: "
					+ saxexception);
			}
		}

	@Override
	public void endData(IDataSource src)
		{
		try
			{
			// Closes data and then datasource, the reverse of the order in which startData opened
			// them.
			m_Handler.endElement(URI, "data", "data");

			m_Handler.endElement(URI, "datasource",
				"datasource");
			m_Handler.endDocument();
			}
		catch (SAXException saxexception)
			{
			throw new RuntimeException("Error in endData: "
					+ saxexception, saxexception);
			}
		finally
			{
			// Runs even when ending the document fails, so the output is released either way.
			closeOutput();
			}
		}

	private void closeOutput()
		{
		// In plain mode, closing m_Writer also closes the stream it wraps. That is why initHandler
		// clears m_OutputStream in that mode.
		FileUtil.close(m_Writer);
		FileUtil.close(m_OutputStream);
		// Only a handler built by initHandler is discarded; a handler given to a constructor is
		// kept across runs.
		if (m_LazyHandler)
			{
			m_Handler = null;
			m_Writer = null;
			m_OutputStream = null;
			m_LazyHandler = false;
			}
		}

	private String getData(DataRecord datarecord, int i) throws IOException
		{
		DataSchema dg = datarecord.getSchema();
		Object obj = datarecord.getData(i);

		// The schema turns the raw value into text according to the column's type.
		return dg.format(dg.getColumnType(i), obj);
		}

	private void setAttr(AttributesImpl attr, String name, String value)

		{
		// Attributes carry no namespace and use the CDATA type.
		attr.addAttribute("", name, name, "CDATA", value);
		}

	private void initHandler() throws IOException,
			TransformerConfigurationException

		{
		// Requires setContext first, because the context's substitute fills in the URL and XSLT
		// templates.
		String datastore = m_Context.substitute(m_URL);
		String xslt = m_Context.substitute(m_XSLT);

		// Ensure extension (if none is provided)
		if (datastore.indexOf('.') < 0)
			{
			// A dot anywhere in the string counts as an extension. For example, "out/report"
			// becomes "out/report.xml", but "out.d/report" stays unchanged.
			datastore = datastore + ".xml";
			}

		// Drops the first 11 characters of the substituted location before opening it. A shorter
		// string throws StringIndexOutOfBoundsException, which startData wraps.
		m_OutputStream = OutputHandler.getOutputStream(datastore
				.substring(11), false);

		if (StringUtil.isEmpty(xslt))
			{
			m_Log.debug("Simple XML output to " + datastore);
			// Plain mode writes UTF-8 through an XMLWriter. m_OutputStream is then cleared, so
			// closeOutput closes the stream only once, through the writer.
			m_Writer = new OutputStreamWriter(m_OutputStream, "UTF-8");
			m_Handler = new XMLWriter(m_Writer);
			m_OutputStream = null;
			m_LazyHandler = true;
			}
		else
			{
			m_Log.debug("Transformed XML output using " + xslt + " to "
					+ datastore);
			try
				{
				// The transformer writes straight to m_OutputStream, which closeOutput closes at
				// endData.
				m_Handler = new XMLTransformer(xslt, m_OutputStream)
						.getContentHandler();
				}
			catch (TransformerConfigurationException tce)
				{
				// Closes the stream just opened so that a failed stylesheet does not leave it
				// open.
				FileUtil.close(m_OutputStream);
				m_OutputStream = null;
				throw tce;
				}
			m_LazyHandler = true;
			}
		}

	private PushContext m_Context;
	private String m_Name;
	private DataStore m_DataStore;
	private String m_URL;
	private String m_XSLT;
	private boolean m_Indent;
	private int m_Rows;
	/**
	 * -1 means no row limit.
	 */
	private int m_MaxRows = -1;
	private boolean m_KeepRowCount;
	/**
	 * Receives every SAX event. It is null until a constructor supplies it or initHandler builds
	 * it, and closeOutput resets it to null after a lazy run.
	 */
	private ContentHandler m_Handler;
	private Writer m_Writer;
	private OutputStream m_OutputStream;
	/**
	 * True only while the current handler came from initHandler; it tells closeOutput to discard
	 * it.
	 */
	private boolean m_LazyHandler;
	private RMLFileObject m_FileObject;
	private static final String URI = Data2Constants.NS_DATASOURCE.getURI();
	/**
	 * Shared by all instances as the attribute list for elements without attributes, so adding to
	 * it would change every such element.
	 */
	private static final Attributes EMPTY_ATTRS = new AttributesImpl();
	private static final ElxLoggerJ m_Log = ElxLoggerJ
			.getLogger(XMLCompressedDataStore.class);
	}
