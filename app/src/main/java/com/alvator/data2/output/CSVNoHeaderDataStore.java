/*
 * Writes CSV output like its parent but without a header row, and opens the writer only when the
 * first record arrives. As a result, no output is opened when no records are pushed. It uses the
 * parent's protected URL, writer and schema fields.
 */
package com.alvator.data2.output;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;

import java.io.IOException;

public class CSVNoHeaderDataStore extends CSVDataStore
{
	/**
	 * Only caches the schema used to format fields; the parent's writer opening and header writing
	 * are skipped.
	 */
	public void startData (IDataSource ds)
	  {
		m_Schema = ds.getSchema ();
	  }	

	public boolean processRecord (DataRecord record)
	  {
		// The value returned by initWriter is ignored because there is no header to suppress.
		if (m_Writer == null)
			initWriter ();
		return (super.processRecord (record));
	  }
	
	public void endData (IDataSource ds)
	  {
		if (m_URL != null)
		  {
			try
			  {
				// The writer is null here when no record was ever processed.
				if (m_Writer != null)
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
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger (CSVNoHeaderDataStore.class);
}
