package com.alvator.data2.output;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.job.JobLogging;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.composite.DataStore;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

//------------------------------------------------------------------------------

public class CSVDataStore implements IDataStore2
{
	public CSVDataStore () {}
	
	/**
	  * Writes data to a given Writer instance
	  * @param writer
	 */
	
	public CSVDataStore (Writer writer)
	  {
		m_Writer = writer;
	  }

	public <T> T getAdapter (Class<T> clazz)
	{
		if (clazz == IDataSource.class)
			return (clazz.cast (new DSWrapper (this)));
		else
			return (null);
	}
	
	public void setContext (PushContext context)
	{
		m_Context = context;
	}

	public String getName ()
	 {
	 	return (m_Name);
	  }

	public void setName (String name)
	  {
		m_Name = name;
	  }

	public DataStore getDataStore ()
	 {
	 	return (m_DataStore);
	  }

	public void setDataStore (DataStore store)
	 {	m_DataStore = store;
	  }

	public List<Parameter> getParameters ()
	 {
		ArgumentMap pomap = new ArgumentMap ();
		pomap.extractParameters (m_URL);
		return (pomap.getParameters ());
      }

	//--------------------------------------------------------------------------
	
	public void setURL (String url)
	  {
		m_URL = url;
	  }
	
	public String getURL () {return (m_URL);}

	//--------------------------------------------------------------------------
	
	protected void setSeparatorChar (char sc)
	 {
	 	m_SeparatorChar = sc;
	  }

	protected char getSeparatorChar ()
	 {
        return (m_SeparatorChar);
	  }
	
	//--------------------------------------------------------------------------
	
	protected void setQualifierChar (char qc)
	 {
	 	m_QualifierChar = qc;
	  }

	protected char getQualifierChar ()
	 {
        return (m_QualifierChar);
	  }
	
	//--------------------------------------------------------------------------
	
	public void setSeparator (String s)
	 {
		if ("Tab".equals (s))
			setSeparatorChar ('\t');
		else if ("Semicolon".equals (s))
			setSeparatorChar (';');
		else if ("Comma".equals (s))
			setSeparatorChar (',');
		else if ("Space".equals (s))
			setSeparatorChar (' ');
		else if (s.length () > 0)
			setSeparatorChar (s.charAt (0));
	  }
	 
	public String getSeparator ()
	{
		if (m_SeparatorChar == '\t')
			return ("Tab");
		else if (m_SeparatorChar == ';')
			return ("Semicolon");
		else if (m_SeparatorChar == ',')
			return ("Comma");
		else if (m_SeparatorChar == ' ')
			return ("Space");
		else
			return (String.valueOf (m_SeparatorChar));
	}
	
	//--------------------------------------------------------------------------
	
	public void setQualifier (String q)
	 {
		if (q == null || q.length () == 0 || "None".equals (q))
			setQualifierChar ('\u0000');
		else
			setQualifierChar (q.charAt (0));
	  }
	 
	public String getQualifier ()
	{
		if (m_QualifierChar == '\u0000')
			return ("");
		else
			return (String.valueOf (m_QualifierChar));
	}
	
	//--------------------------------------------------------------------------
	
	public void setAppend (boolean append) {m_Append = append;}
	
	public boolean getAppend () {return (m_Append);}
	
	//--------------------------------------------------------------------------
		
	public void startData (IDataSource ds)
	  {
		m_Schema = ds.getSchema ();
		boolean exists = false;
		if (m_Writer == null)
			exists = initWriter ();
		if (!m_Append || !exists)
		  {
			int cc = m_Schema.getColumnCount ();
			try
			  {
				for (int cx = 0; cx < cc; cx++)
				  {
					m_Writer.write (m_Schema.getColumnName (cx));
					if (cx < cc - 1)
						m_Writer.write (m_SeparatorChar);
				  }
				m_Writer.write (m_LineSeparator);
			  }
			catch (IOException iox)
			  {
				m_Log.error ("IOException in startData", iox);
			  }
		  }
	  }	
	
	public void startGroup (DataGroup group) {}
	
	public boolean processRecord (DataRecord record)
	  {
		Object[] data = record.getData ();
		try
		  {
			for (int dx = 0; dx < data.length; dx++)
			  {
				if (m_QualifierChar != '\u0000')
					m_Writer.write (m_QualifierChar);
				try
				  {
					String field = m_Schema.format (m_Schema.getColumnType (dx), data[dx]);
					// Determine whether the field contains characters that need to be
					// escaped with a qualifier
					boolean escape = (field.indexOf (m_QualifierChar != '\u0000' ? m_QualifierChar : '"') >= 0) || (m_QualifierChar == '\u0000' && (field.indexOf (m_SeparatorChar) >= 0 || field.indexOf ('\n') >= 0 || field.indexOf ('\r') >= 0));
					if (escape)
					  {
						if (m_QualifierChar == '\u0000')
						  {
							m_Writer.write ('"');
							field = field.replace ("\"", "\"\"");
							m_Writer.write (field);
							m_Writer.write ('"');
						  }
						else
						  {
							String qstr = m_QualifierChar + "";
							m_Writer.write (field.replace (qstr, qstr + qstr));
						  }
					  }
					else
						m_Writer.write (field);
				  }
				catch (Exception e)
				  {
					m_Log.error ("Can't write field " + dx + " with data " + data[dx], e);
				  }
				if (m_QualifierChar != '\u0000')
					m_Writer.write (m_QualifierChar);
				if (dx < data.length - 1)
					m_Writer.write (m_SeparatorChar);
			  }
			m_Writer.write (m_LineSeparator);
			return (m_Context != null ? !m_Context.isAborted () : true);
		  }
		catch (IOException iox)
		  {
			m_Log.error ("IOException in processRecord", iox);
			throw (new RuntimeException ("IOException in processRecord", iox));
		  }
	  }
	
	public void endGroup (DataGroup group) {}
	
	public void endData (IDataSource ds)
	  {
		if (m_URL != null)
		  {
			try
			  {
				String msg = "[" + m_Serial + "] Closing " + m_URLString;
				m_Log.info (msg);
				JobLogging.logInfo ("CSVDataStore", msg);
				m_Writer.close ();
				m_Writer = null;
				m_URL = null;
			  }
			catch (IOException iox)
			  {
				m_Log.error ("IOException in endData", iox);
				throw (new RuntimeException ("IOException in endData", iox));
			  }
		  }
	  }
	
	protected boolean initWriter ()
	  {
		m_URLString = m_Context.substitute (m_URL);
		String urlstr = m_URLString;
		boolean csv = OutputHandler.hasExtension (urlstr);
		if (!csv)
			urlstr += ".csv";
		try
		  {
			boolean exists = OutputHandler.exists (urlstr);
	  		OutputStream os = OutputHandler.getOutputStream (urlstr, m_Append);
		  	String msg = "[" + m_Serial + "] Opening " + m_URLString + " for output (append=" + m_Append + ")";
	  		m_Log.info (msg);
			JobLogging.logInfo ("CSVDataStore", msg);
			m_Writer = new BufferedWriter (new OutputStreamWriter (os, "UTF-8"));
			return (exists);
		  }
		catch (IOException iox)
		  {
			m_Log.error ("IOException in initWriter", iox);
			throw (new RuntimeException ("IOException in initWriter", iox));
		  }
	  }
	
	private int m_Serial = m_SerialIds.incrementAndGet ();
	private String m_Name;
	private DataStore m_DataStore;
	protected String m_URL;
	private String m_URLString;
	protected Writer m_Writer;
	private PushContext m_Context;
	protected DataSchema m_Schema; // Cached schema from startData
	private char m_SeparatorChar = ',';
	private char m_QualifierChar;
	private boolean m_Append;
	private String m_LineSeparator = "\r\n";
	private static AtomicInteger m_SerialIds = new AtomicInteger (0);
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger (CSVDataStore.class);
}
