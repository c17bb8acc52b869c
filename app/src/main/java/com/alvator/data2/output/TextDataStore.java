/*
 * Renders pushed records as text through five template scripts, one each for the start of data,
 * the start of a group, every record, the end of a group and the end of data. startData
 * substitutes the filename, opens the output in UTF-8 and builds a RecordScope over the source
 * schema. processRecord loads each record into that scope and runs any pending start scripts
 * before the record script. endGroup and endData run their own scripts, and endData also closes
 * the writer. Each script is expanded by the context's substitute while the scope is pushed on the
 * shared JavaScriptEngine.
 */
package com.alvator.data2.output;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.arch.job.JobLogging;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.RecordScope;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.js.JavaScriptEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TextDataStore implements IDataStore2
{
    /**
     * Pairs a template with a label for the event it belongs to; only the code is read by this
     * class.
     */
    private static class Script
    {
        public Script(String src,String code)
        {
            this.src = src;
            this.code  = code;
        }
        @SuppressWarnings("unused")
        public String src;
        public String code;
    }

    /**
     * A shared counter gives each instance its own number, which appears in the open and close log
     * messages to tell the messages of different instances apart.
     */
    private static AtomicInteger m_SerialIds = new AtomicInteger(0);
    private int m_Serial = m_SerialIds.incrementAndGet();
    
    private String      m_Name;
    private DataStore   m_DataStore;
    private PushContext m_Context;

    private String      m_Filename;
    private boolean     m_Append;
    /**
     * Read once per instance at construction; every "\n" in rendered output is replaced with this
     * separator.
     */
    private String      m_LineSeparator = System.getProperty("line.separator");

    private String      m_URLString;

    private PrintWriter m_Writer;
    private RecordScope m_Scope;

    private Script      m_StartData;
    private Script      m_StartGroup;
    private Script      m_Record;
    private Script      m_EndGroup;
    private Script      m_EndData;

    /**
     * Start scripts wait for the first record so that their scope already holds data. With no
     * records at all, neither start script runs, but the end scripts still do.
     */
    private boolean     m_IsStartData  = false;
    private boolean     m_IsStartGroup = false;
    
    @Override
    public <T> T getAdapter(Class<T> classObject) 
    {
        if (classObject == IDataSource.class) {
            return classObject.cast(new DSWrapper(this));
        }
        return null;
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
    
    public void setContext(PushContext context) 
    {
        m_Context = context;
    }

    @Override
    public List<Parameter> getParameters() 
    {
        ArgumentMap map = new ArgumentMap();

        map.extractParameters(m_Filename);
        
        // All five scripts must be set before this is called, since the code of each one is read
        // directly.
        map.extractParameters(m_StartData.code);
        map.extractParameters(m_StartGroup.code);
        map.extractParameters(m_Record.code);
        map.extractParameters(m_EndGroup.code);
        map.extractParameters(m_EndData.code);

        return map.getParameters();
    }

    public void setFilename(String filename) 
    {
        m_Filename = filename;
    }

    public void setAppend(boolean append) 
    {
        m_Append = append;
    }

    public void setStartData(String scr)
    {
        m_StartData = new Script("startData",scr);
    }

    public void setStartGroup(String scr)
    {
        m_StartGroup = new Script("startGroup",scr);
    }

    public void setProcessRecord(String scr)
    {
        m_Record = new Script("processRecord",scr);
    }

    public void setEndGroup(String scr)
    {
        m_EndGroup = new Script("endGroup",scr);
    }

    public void setEndData(String scr)
    {
        m_EndData = new Script("endData",scr);
    }
    
    public void startData(IDataSource ds) 
    {
        m_URLString = m_Context.substitute(m_Filename);

        String url = m_URLString;
        // OutputHandler decides whether an extension is present, and ".txt" is added when there is
        // none. For example, "out" is opened as "out.txt", while the log messages show the name
        // without the suffix.
        if (!OutputHandler.hasExtension(url)) {
            url += ".txt";
        }
        try {
            OutputStream st = OutputHandler.getOutputStream(url, m_Append);
            String message = "[" + m_Serial + "] Opening " + m_URLString + " for output (append=" + m_Append + ")";
            m_Log.info(message);
            JobLogging.logInfo("TextDataStore", message);
            m_Writer = new PrintWriter(new OutputStreamWriter(st,"UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException("Error opening url \"" + url + "\" : " + e,e);
        }
        
        // One scope serves the whole run, and processRecord replaces its data for each record, so
        // the end scripts see the values of the last record.
        m_Scope = new RecordScope(ds.getSchema());
        m_Scope.setContext(m_Context);
        m_IsStartData = true;
    }
    
    public void startGroup(DataGroup grp) 
    {
        m_IsStartGroup = true;
    }
    
    public boolean processRecord(DataRecord rec) 
    {
        m_Scope.setData(rec.getData());

        if (m_IsStartData) {
            m_IsStartData = false;
            process(m_StartData);
        }

        // On the first record of a run, the group-start script runs after the data-start script,
        // which keeps their output in that order.
        if (m_IsStartGroup) {
            m_IsStartGroup = false;
            process(m_StartGroup);
        }

        process(m_Record);

        // Returns false once the context reports an abort, telling the caller to stop pushing
        // records.
        return (m_Context == null) ? true : !m_Context.isAborted();
    }
    
    public void endGroup(DataGroup grp) 
    {
        process(m_EndGroup);
    }
    
    public void endData(IDataSource ds) 
    {
        process(m_EndData);
        String message = "[" + m_Serial + "] Closing " + m_URLString;
        m_Log.info(message);
        JobLogging.logInfo("TextDataStore", message);
        // Closing the PrintWriter flushes it and closes the stream opened in startData.
        m_Writer.close();
    }
    
    protected void process(Script scr)
    {
        JavaScriptEngine eng = JavaScriptEngine.getInstance();
        
        // The scope is pushed onto the shared engine only for the substitution and is popped in
        // finally, so a failing template does not leave it on the engine's stack.
        eng.pushScope(m_Scope);
        try {
            // Worked example: with a "\r\n" separator, a template "a\nb" is expanded and printed
            // as "a\r\nb"; no newline is added after the fragment.
            String fragment = StringUtil.findAndReplace(m_Context.substitute(scr.code),"\n",m_LineSeparator);
            m_Writer.print(fragment);
        } finally {
            eng.popScope();
        }
    }
    
    static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(TextDataStore.class);
}
