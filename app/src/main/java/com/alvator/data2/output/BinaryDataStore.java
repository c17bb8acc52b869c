/*
 * Writes pushed data to a binary stream in a fixed layout. The layout is a header (the four marker
 * bytes, the four version bytes and a 'C' or 'U' compression flag), then the schema, then tagged
 * entries for each group and record, and finally an 'X' terminator. Calls must run in the order
 * startData, then any startGroup/processRecord/endGroup calls, then endData. The output stream is
 * either given to the constructor, which writes the header at once, or opened lazily in startData
 * from the URL after context substitution. Every IOException is logged and rethrown as a
 * RuntimeException.
 */
package com.alvator.data2.output;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.repository.RMLFileObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

//------------------------------------------------------------------------------

public class BinaryDataStore implements IDataStore2
{
	public BinaryDataStore () {}

	/**
	 * The header and the deflater wrapping happen here, so the compress flag must be decided now;
	 * calling setCompress afterwards does not change the stream already built.
	 */
	public BinaryDataStore (OutputStream os, boolean compress) throws IOException
	{
		m_Compress = compress;
		configureOutputStream (os);
	}

	/**
	 * Only IDataSource is supported, answered with a fresh DSWrapper around this store; any other
	 * class yields null.
	 */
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
	 {
		m_DataStore = store;
	  }

	/**
	 * Recomputed on each call from the placeholders in the current URL, so it reflects the latest
	 * setURL.
	 */
	public List<Parameter> getParameters ()
	 {
		ArgumentMap pomap = new ArgumentMap ();
		pomap.extractParameters (m_URL);
		return (pomap.getParameters ());
	  }
	
	//--------------------------------------------------------------------------
	
	/** The URL is a file path that may contain parameters.  If it has no extension, use ".bin".
	  */
	public void setURL (String url)
	  {
		m_URL = url;
	  }
	
	public String getURL () {return (m_URL);}

	//--------------------------------------------------------------------------
	
	public void setCompress (boolean compress) {m_Compress = compress;}
	
	public boolean getCompress () {return (m_Compress);}
	  
	//--------------------------------------------------------------------------
		
	public void startData (IDataSource ds)
	  {
		// The schema is cached first, then written as the first entry after the header.
		m_Schema = ds.getSchema ();

		// A stream supplied through the constructor is used as is; otherwise it is opened from the
		// URL, which needs a context set through setContext.
		if (m_OutputStream == null)
			initOutputStream ();
		
		try
		  {
			m_Schema.write (m_OutputStream);
		  }
		catch (IOException iox)
		  {
			m_Log.error ("IOException in startData", iox);
			throw (new RuntimeException ("IOException in startData", iox));
		  }
	  }	
		
	public void startGroup (DataGroup group)
	  {
		try
		  {
			// The group is serialized into a buffer first because its length must precede its
			// bytes; a 12-byte group gives 'C', 'S', the int 12, then the 12 bytes.
			m_OutputStream.writeByte ('C');
			m_OutputStream.writeByte ('S');
			ByteArrayOutputStream bao = new ByteArrayOutputStream ();
			DataOutputStream dao = new DataOutputStream (bao);
			group.write (dao);
			dao.flush ();
			byte[] grec = bao.toByteArray ();
			m_OutputStream.writeInt (grec.length);
			m_OutputStream.write (grec);
		  }
		catch (IOException iox)
		  {
			m_Log.error ("IOException in startGroup", iox);
			throw (new RuntimeException ("IOException in startGroup", iox));
		  }
	  }
	
	public boolean processRecord (DataRecord record)
	  {
		try
		  {
			m_OutputStream.writeByte ('R');
			record.write (m_OutputStream);
			// Returns false once the context reports an abort, telling the caller to stop pushing;
			// with no context it always continues.
			return (m_Context != null ? !m_Context.isAborted () : true);
		  }
		catch (IOException iox)
		  {
			m_Log.error ("IOException in processRecord", iox);
			throw (new RuntimeException ("IOException in processRecord", iox));
		  }
	  }

	public void endGroup (DataGroup group)
	  {
		try
		  {
			// Same length-prefixed layout as startGroup, tagged 'E' instead of 'S'.
			m_OutputStream.writeByte ('C');
			m_OutputStream.writeByte ('E');
			ByteArrayOutputStream bao = new ByteArrayOutputStream ();
			DataOutputStream dao = new DataOutputStream (bao);
			group.write (dao);
			dao.flush ();
			byte[] grec = bao.toByteArray ();
			m_OutputStream.writeInt (grec.length);
			m_OutputStream.write (grec);
		  }
		catch (IOException iox)
		  {
			m_Log.error ("IOException in endGroup", iox);
			throw (new RuntimeException ("IOException in endGroup", iox));
		  }
	  }
	
	public void endData (IDataSource ds)
	  {
		if (m_OutputStream != null)
		  {
			try
			  {
				// The field is cleared before writing so that a repeated endData does nothing, and
				// the finally block closes the stream even if writing the 'X' fails.
				DataOutputStream out = m_OutputStream;
				m_OutputStream = null;
				try
				  {
					out.writeByte ('X');
				  }
				finally
				  {
					out.close ();
				  }
				// The URL is cleared only after a successful close.
				m_URL = null;
			  }
			catch (IOException iox)
			  {
				m_Log.error ("IOException in endData", iox);
				throw (new RuntimeException ("IOException in endData", iox));
			  }
		  }
	  }
	
	protected void initOutputStream ()
	  {
		OutputStream os = null;
		try
		  {
			// When the substituted path has no extension, ".bin" is appended, so "out/report"
			// becomes "out/report.bin".
			String urlstr = m_Context.substitute (m_URL);
			if (!OutputHandler.hasExtension (urlstr))
				urlstr += ".bin";
			os = OutputHandler.getOutputStream (urlstr, false);
			configureOutputStream (os);
		  }
		catch (IOException iox)
		  {
			// If configuring the stream failed after it was opened, the raw stream is closed; a
			// failure on close is ignored so the original exception is the one rethrown.
			if (os != null)
			  {
				try
				  {
					os.close ();
				  }
				catch (IOException ignore1) {os = null;}
			  }		  	
			m_Log.error ("IOException in initOutputStream", iox);
			throw (new RuntimeException ("IOException in initOutputStream", iox));
		  }
	  }	

	private void configureOutputStream (OutputStream os) throws IOException
	  {
		// The 9 header bytes are written and flushed uncompressed before any deflater wraps the
		// stream, so a reader can see the flag before deciding whether to inflate.
		os.write (BINARY_MARKER);
		os.write (VERSION_MARKER);
		os.write (m_Compress ? 'C' : 'U');
		os.flush ();
		if (m_Compress)
			os = new DeflaterOutputStream (os, new Deflater (Deflater.BEST_COMPRESSION));
		m_OutputStream = new DataOutputStream (os);
	  }

	public static final byte[] BINARY_MARKER = new byte[] {100, 115, 98, 105};
	public static final byte[] VERSION_MARKER = new byte[] {0, 1, 0, 0};
	private String m_Name;
	private DataStore m_DataStore;
	private String m_URL;
	private DataOutputStream m_OutputStream;
	private RMLFileObject m_FileObject;
	private PushContext m_Context;
	private DataSchema m_Schema; // Cached schema from startData
	private boolean m_Compress;
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger (BinaryDataStore.class);
}
