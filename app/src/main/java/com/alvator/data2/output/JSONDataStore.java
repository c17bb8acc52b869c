/*
 * Writes the rows pushed into it as one JSON object with a "schema" entry and a "data" array of
 * records. startData writes the schema and opens the array, processRecord appends each record with
 * comma separators, and endData closes the array and the object, so they must be called in that
 * order. The writer comes either from a constructor or, when none was given, is opened by
 * startData from the substituted URL, in the repository or as a file. endData closes only a writer
 * opened that way. Group boundaries produce no output.
 */
package com.alvator.data2.output;

import com.alvator.arch.Elixir;
import com.alvator.data.JSONSerializers;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;

public class JSONDataStore implements IDataStore2
{
    static final boolean isRepositoryExplorer = false;
    
    /**
     * Supplies parameter substitution and the abort flag. It must be set before startData when no
     * writer was passed in, because initWriter calls substitute on it.
     */
    private PushContext m_Context;
    private String m_Name;
    private DataStore m_DataStore;
    /**
     * Counts records written since the last startData, so the first record, which gets no leading
     * comma, can be told from the rest.
     */
    private int m_Rows;
    
    public JSONDataStore() 
    {        
    }
    
    public JSONDataStore(OutputStream stream) 
    throws IOException
    {
        // UTF-8 is fixed for stream output, and the caller keeps ownership of the stream because
        // m_NeedsAutoClose stays false.
        m_Writer = new OutputStreamWriter(stream,"UTF-8");
    }
    
    public JSONDataStore(Writer writer)
    {
        m_Writer = writer;
    }
    
    @Override
    public <T> T getAdapter(Class<T> classObject) 
    {
        if (classObject == IDataSource.class) {
            return classObject.cast(new DSWrapper(this));
        }
        return null;
    }
    
    public void setContext(PushContext context) 
    {
        m_Context = context;
    }

    public String getName() 
    {
        return m_Name;
    }

    public void setName(String name) 
    {
        m_Name = name;
    }
    
    public DataStore getDataStore() 
    {
        return m_DataStore;
    }

    public void setDataStore(DataStore dataStore) 
    {
        m_DataStore = dataStore;
    }
    
    public void setMaxRows(int maxRows)
    {
        m_MaxRows = maxRows;
    }

    public int getMaxRows() 
    {
        return m_MaxRows;
    }
    
    public void setKeepRowCount(boolean set) 
    {
        m_KeepRowCount = set;
    }
    
    public boolean isKeepRowCount()
    {
        return m_KeepRowCount;
    }

    @Override
    public List<Parameter> getParameters() 
    {
        ArgumentMap map = new ArgumentMap();
        map.extractParameters(m_URL);
        return map.getParameters();
    }

    private String m_URL;
    
    /**
     * Specifies the URL the JSON output is written to.
     * @param url the output URL
     */
    public void setURL        (String url) 
    {
        m_URL = url;
    }

    public void startData(IDataSource source) 
    {
        String schemaJsonString = JSONSerializers.schemaJsonString(source.getSchema());
        
        m_Rows = 0;
        
        try {
            // A writer is opened only when none exists, which covers the no-argument constructor
            // and a repeat run after endData has closed and cleared an auto-opened writer.
            if (m_Writer == null) {
                initWriter();
            }
            m_Writer.append("{");
            m_Writer.append("\"schema\": " + schemaJsonString);
            m_Writer.append(",\n");
            m_Writer.append("\"data\": [");
        } catch (IOException ex) {
            throw new RuntimeException("Error in startData: " + ex,ex);
        }
    }
    
    public void startGroup(DataGroup grp) 
    {
    }
    
    public boolean processRecord(DataRecord rec) 
    {
        String jsonString = JSONSerializers.dataRecordJsonString(rec);
        
        
        m_Rows++;
        
        try {
            // Worked example: two records produce "[\n r1,\n r2", and endData then adds "\n]\n}",
            // giving a JSON array with no trailing comma.
            if (m_Rows == 1) {
                m_Writer.append("\n ");
            } else {
               m_Writer.append(",\n ");
            }
            m_Writer.append(jsonString);
            // Returns false once the context reports an abort, which tells the caller to stop
            // pushing; without a context the store never asks to stop.
            return (m_Context != null) ? !m_Context.isAborted() : true;
        } catch (Exception e) {
            throw new RuntimeException("Error in processRecord: " + e,e);
        }
    }
    
    public void endGroup(DataGroup grp) 
    {
    }
    
    public void endData(IDataSource source) 
    {
        try {
            m_Writer.append("\n]\n");
            m_Writer.append("}");
        } catch (IOException ex) {
            throw new RuntimeException("Error in endData: " + ex,ex);
        } finally {
            // Only a writer opened by initWriter is closed and cleared, and this runs in finally
            // so the writer is released even when the closing brackets fail to write.
            if (m_NeedsAutoClose) {
                Runnable runnable = new Runnable() 
                {
                    public void run() 
                    {
                       FileUtil.close(m_Writer);
                    }
                };
                runnable.run();
                m_Writer = null;
            }
        }
    }
    
    private void initWriter() 
    throws IOException
    {
        m_NeedsAutoClose = true;
        
        String url = m_Context.substitute(m_URL);
        
        // The extension check looks for a dot anywhere, not only in the last path segment. For
        // example, "file:/tmp/out" becomes "file:/tmp/out.json", while "file:/tmp.d/out" is left
        // as it is.
        if (url.indexOf('.') < 0) {
            url = url + ".json";
        }
        
        // A "repository:" prefix is stripped, and the remainder is passed to RepositoryOutput
        // together with the false flag as given.
        if (url.startsWith("repository:")) {
            String uri = url.substring("repository:".length());
            
            OutputStream stream = Elixir.get(RepositoryOutput.class).getOutputStream(uri,false);
            
            m_Writer =  new OutputStreamWriter(stream,"UTF-8");
        } else {
            // Any other value must parse as a java.net.URL. Only its getFile part is used, missing
            // parent directories are created, and the file is opened without append, so existing
            // content is replaced.
            File file = new File((new URL(url)).getFile());
            file.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(file);
            m_Writer =  new OutputStreamWriter(stream,"UTF-8");
        }
    }

    /**
     * Defaults to -1; the accessors store and return it.
     */
    private int m_MaxRows = -1;
    private boolean m_KeepRowCount;
    private Writer m_Writer;
    private boolean m_NeedsAutoClose = false;
}
