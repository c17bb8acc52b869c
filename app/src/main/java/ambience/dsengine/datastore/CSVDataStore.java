/*
 * Writes records pushed through the DataListener calls as delimited text to the Writer given at
 * construction. startData keeps the source's schema and writes a header row of column names.
 * processRecord then formats each value with that schema and writes one line per record, so
 * startData must run first. The separator defaults to a comma and the qualifier starts off. Lines
 * end in CRLF. I/O failures while writing a record are rethrown unchecked, while header failures
 * are only logged.
 */
package ambience.dsengine.datastore;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.repository.RMLFileObject;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;

public class CSVDataStore implements DataListener
{   
    public CSVDataStore (Writer writer) {  m_Writer = writer;  }
    
    public void setContext (PushContext context) { m_Context = context; }
    
    //=================================================================================================

    void setSeparatorChar (char separatorChar)  {  m_SeparatorChar = separatorChar;  }
    char getSeparatorChar()  {  return m_SeparatorChar;  }
    
    void setQualifierChar (char qualifierChar)  {  m_QualifierChar = qualifierChar;  }
    char getQualifierChar()  {  return m_QualifierChar;  }
    
    public void setSeparator (String separator)
    {
    	// The four known names map to their characters, and any other non-empty string uses its
    	// first character, e.g. "|x" gives '|'; an empty string leaves the current separator
    	// unchanged.
    	if ("Tab".equals(separator))
    		setSeparatorChar('\t');
    	else if ("Semicolon".equals(separator))
    		setSeparatorChar(';');
    	else if ("Comma".equals(separator))
    		setSeparatorChar(',');
    	else if ("Space".equals(separator))
    		setSeparatorChar(' ');
    	else if (separator.length() > 0)
    		setSeparatorChar(separator.charAt(0));
    }
    
    /**
     * Reverses setSeparator for the four named characters, so their names round-trip; any other
     * character comes back as a one-character string.
     */
    public String getSeparator()
    {
    	if (m_SeparatorChar == '\t')
			return "Tab";
    	if (m_SeparatorChar == ';')
			return "Semicolon";
    	if (m_SeparatorChar == ',')
			return "Comma";
    	if (m_SeparatorChar == ' ')
			return "Space";
    	
    	return String.valueOf(m_SeparatorChar);
    }

    public void setQualifier (String qualifier)
    {
    	// Null, empty or "None" all store char 0, which every other method reads as "no
    	// qualifier".
    	if ((qualifier == null) || (qualifier.length() == 0) || "None".equals(qualifier))
    		setQualifierChar((char) 0);
    	else
    		setQualifierChar(qualifier.charAt(0));
    }

    public String getQualifier()
    {
    	// Char 0 is reported as an empty string, which setQualifier maps back to 0.
    	if (m_QualifierChar == (char) 0)
    		return "";
    	
    	return String.valueOf(m_QualifierChar);
    }

    public void setAppend (boolean append)  {  m_Append = append;  }
    public boolean getAppend()  {  return m_Append;  }
    
    //=================================================================================================

    @Override
    public void startData (IDataSource directory) 
    {
        // The schema is kept because processRecord formats each value by its column type.
        m_Schema = directory.getSchema();
        int width = m_Schema.getColumnCount();
        
        try
        {
            int col = 0;
            while (col < width)
            {
                m_Writer.write(m_Schema.getColumnName(col));
                // A separator goes only between names, so three columns give a,b,c with no
                // trailing separator; header names are written without escaping.
                if (col < (width - 1))
                    m_Writer.write(m_SeparatorChar);
                
                col++;
            }
            
            m_Writer.write(m_LineSeparator);
        }
        catch (IOException e) {  m_Log.error("IOException in startData", e);  }
    }
    
    @Override
    public void startGroup (DataGroup group) { }
    
    @Override
    public boolean processRecord (DataRecord rec)
    {
        // Values are matched to schema columns by their position n in the record.
        Object[] data = rec.getData();
        try
        {
            for (int n = 0; n < data.length; n++)
            {
                // With a qualifier set, every field is wrapped in it, even an empty field or one
                // that failed to format.
                if (m_QualifierChar != (char) 0)
                    m_Writer.write(m_QualifierChar);
                
                // Any exception while formatting or writing this one value, including a write
                // error, is logged and the value skipped, so the remaining fields keep their
                // positions.
                try
                {
                    String value = m_Schema.format(m_Schema.getColumnType(n), data[n]);
                    // With a qualifier, only an embedded qualifier needs escaping; without one, an
                    // embedded double quote does.
                    boolean escape = value.indexOf((m_QualifierChar != (char) 0)  ?  m_QualifierChar  :  '\"') >= 0;
                    // The separator or a line break only matters when unqualified, since a
                    // qualified field is already wrapped, e.g. "a,b" with ';' qualifier stays a,b
                    // inside the qualifiers.
                    escape = escape || ((m_QualifierChar == (char) 0) && ((value.indexOf(m_SeparatorChar) >= 0) || (value.indexOf('\n') >= 0) || (value.indexOf('\r') >= 0)));
                    
                    if (escape)
                    {
                    	// Unqualified values that need escaping fall back to double-quote wrapping
                    	// with doubled quotes, e.g. say "x" becomes "say ""x""".
                    	if (m_QualifierChar == (char) 0)
                        {
                            m_Writer.write('\"');
                            m_Writer.write(value.replace("\"", "\"\""));
                            m_Writer.write('\"');
                        }
                    	else
                    	{
                    		// The field is already wrapped, so only embedded qualifiers are
                    		// doubled, e.g. with a ' qualifier, it's becomes it''s.
                    		String qualifier = "" + m_QualifierChar;
                    		m_Writer.write(value.replace(qualifier, qualifier + qualifier));
                    	}
                    }
                    else
                        m_Writer.write(value);
                }
                catch (Exception x) {  m_Log.error("Can't write field " + n + " with data " + data[n], x);  }
                
                if (m_QualifierChar != (char) 0)
                    m_Writer.write(m_QualifierChar);
                
                if (n < (data.length - 1))
                    m_Writer.write(m_SeparatorChar);
            }

            m_Writer.write(m_LineSeparator);
        }
        catch (IOException e) 
        {  
            // I/O errors outside the per-value block, on qualifiers, separators or the line end,
            // are rethrown so the push stops instead of writing a broken row.
            m_Log.error("IOException in processRecord", e);
            throw new RuntimeException("IOException in processRecord", e);
        }
        
        // Returning false asks the push to stop; the abort state is checked on every record, and
        // with no context the store always continues.
        return ((m_Context != null)  ?  !m_Context.isAborted()  :  true);
    }
    
    @Override
    public void endGroup (DataGroup group) {  }
    
    @Override
    public void endData (IDataSource directory) {  }
    
    //=================================================================================================
    
    private int m_Serial = m_SerialIds.incrementAndGet();
    private static AtomicInteger m_SerialIds = new AtomicInteger(0);
    
    protected Writer m_Writer;
    private RMLFileObject m_FileObject;
    
    protected DataSchema m_Schema;
    private char m_SeparatorChar = ',';
    /**
     * Char 0 means no qualifier.
     */
    private char m_QualifierChar = 0;
    private boolean  m_Append;
    
    /**
     * Written after the header and after every record.
     */
    private String m_LineSeparator = "\r\n";
    
    private PushContext m_Context;
    
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CSVDataStore.class);
}
