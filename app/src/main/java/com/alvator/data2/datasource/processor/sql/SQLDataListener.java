/*
 * Sits between an upstream source and the next DataListener, running the SQL node's scripts on one
 * JDBC connection while passing every event on. startData opens the connection and a single
 * Statement; then each event first runs its script and then forwards to m_Next. processRecord adds
 * the record's fields to a JavaScript scope and a sub-context, so that lines of its script are
 * substituted with that record's values. Scripts are split into separately executed blocks by
 * lines starting with "#", which also name the block in logs; lines starting with "##" are
 * skipped. endData and SQLProcessor.pushTo both call close, which closes only once.
 */
package com.alvator.data2.datasource.processor.sql;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.RecordScope;
import com.alvator.data2.datasource.jdbc.JDBCConnector;
import com.alvator.js.JavaScriptEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLDataListener
    implements DataListener
{
                
// ******************************************** Constructor ********************************************
    
    public SQLDataListener(SQLProcessor processor, PushContext context, DataListener next)
    {
        m_Processor = processor;
        // The processor's node must be an SQLNode or this cast throws.
        m_Node = (SQLNode)m_Processor.getProcessorNode();
        m_Context = context;
        // Substitution uses the plain push context except while one record's script runs.
        m_Substitution = m_Context;
        m_Next = next;
        
        // Scripts are read once here, so changes to the node during a push are not seen by this
        // listener.
        m_StartData = m_Node.getStartData();
        m_StartGroup = m_Node.getStartGroup();
        m_ProcessRecord = m_Node.getProcessRecord();
        m_EndGroup = m_Node.getEndGroup();
        m_EndData = m_Node.getEndData();
    }
    
// ******************************************** Public Methods ********************************************
    
    @Override
    public void startData(IDataSource dataSource)
    {
        // One scope is built from the input schema and refilled for each record.
        m_Scope = new RecordScope(dataSource.getSchema());
        
        JDBCConnector connector = m_Node.getConnectorNode().getConnector(m_Context);
        try {
            // The connection is held in a field before the statement is created, so close can
            // still release it if a later step fails.
            m_Connection = connector.getConnection(m_Context);
            m_Statement = m_Connection.createStatement();
            
            execute("startData", m_StartData);
            
            // Downstream listeners receive the SQL processor as their data source, not the
            // upstream one.
            m_Next.startData(m_Processor);
        } catch (SQLException exception) {
            throw new RuntimeException("Error in startData: " + exception, exception);
        }
    }
    
    @Override
    public void startGroup(DataGroup dataGroup)
    {
        try {
            execute("startGroup", m_StartGroup);
            
            m_Next.startGroup(dataGroup);
        } catch (SQLException exception) {
            throw new RuntimeException("Error in startGroup: " + exception, exception);
        }
    }
    
    @Override
    public boolean processRecord(DataRecord dataRecord)
    {
        try {
            // With no record script, records pass straight through without touching the scope or
            // the JavaScript engine.
            if (StringUtil.notEmpty(m_ProcessRecord)) {
                JavaScriptEngine engine = JavaScriptEngine.getInstance();
                m_Scope.setData(dataRecord.getData());
                engine.pushScope(m_Scope);
                // The sub-context adds this record's field values to what substitute can replace;
                // the finally block pops the scope and restores the plain context even when the
                // SQL fails.
                m_Substitution = m_Context.subContext(m_Scope.getSubstitutionMap());
                try {
                    execute("processRecord", m_ProcessRecord);
                } finally {
                    engine.popScope();
                    m_Substitution = m_Context;
                }
            }
            // The SQL for a record always runs before the next listener sees it, and that
            // listener's return value is passed back unchanged.
            return m_Next.processRecord(dataRecord);
        } catch (SQLException exception) {
            throw new RuntimeException("Error in processRecord: " + exception, exception);
        }
    }
    
    @Override
    public void endGroup(DataGroup dataGroup)
    {
        try {
            execute("endGroup", m_EndGroup);
            
            m_Next.endGroup(dataGroup);
        } catch (SQLException exception) {
            throw new RuntimeException("Error in endGroup: " + exception, exception);
        }
    }
    
    @Override
    public void endData(IDataSource dataSource)
    {
        try {
            // The inner finally closes the connection even when the end script or a downstream
            // listener throws; a failure in close itself is wrapped by the outer catch.
            try {
                execute("endData", m_EndData);
                
                m_Next.endData(m_Processor);
            } finally {
                close();
            }
        } catch (SQLException exception) {
            throw new RuntimeException("Error in endData: " + exception, exception);
        }
    }
    
    /**
     * Closes the statement and connection once; SQLProcessor calls it as well when the push fails
     * before endData.
     */
    void close() throws SQLException
    {
        // Taking the values and nulling the fields first makes a second call do nothing, e.g. when
        // endData already closed and pushTo's catch calls again.
        Statement statement = m_Statement;
        Connection connection = m_Connection;
        m_Statement = null;
        m_Connection = null;
        try {
            if (statement != null)
                statement.close();
        } finally {
            if (connection != null)
                connection.close();
        }
    }
    
// ******************************************** Private Methods ********************************************

    private void execute(String ruleName, String rule) throws SQLException
    {
        if (StringUtil.notEmpty(rule)) {
            StringBuilder buffer = new StringBuilder();
            
            BufferedReader reader = new BufferedReader(new StringReader(rule));
            // Statements before the first "#" line are logged under the event name, e.g.
            // "startData".
            String name = ruleName;
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    
                    line = line.trim();
                    if (line.length() == 0) {
                        // ignore empty lines
                    } else if (line.startsWith("##")) {
                        // ignore comments
                    } else if (line.startsWith("#")) {
                        // A "#" line ends the block so far; for "insert a", "# second", "update b"
                        // this runs "insert a" under startData, then "update b" under "second".
                        execBuffer(name, buffer);
                        name = line.substring(1).trim();
                    } else {
                        // Each trimmed line is substituted on its own with the current context and
                        // joined to the block with a newline.
                        buffer.append(m_Substitution.substitute(line));
                        buffer.append('\n');
                    }
                }
                // Runs the last block, which has no "#" line after it.
                execBuffer(name, buffer);
            } catch (IOException exception) {
                // can't happen in this context
            }
        }
    }
    
    private void execBuffer(String ruleName, StringBuilder buffer) throws SQLException
    {
        // An empty block, such as two "#" lines in a row or a script of only comments, runs
        // nothing.
        if (buffer.length() > 0) {
            try {
                String sql = buffer.toString();
                if (m_Log.isDebugEnabled())
                    m_Log.debug(ruleName + ": " + sql);
                    
                
                // The whole block goes to the database as one executeUpdate call.
                m_Statement.executeUpdate(buffer.toString());
            } catch (SQLException exception) {
                m_Log.error("Can't execute sql (#" + ruleName + "): " + exception);
                // Rethrown after logging so the calling event wraps it in a RuntimeException
                // naming that event.
                throw exception;
            }
            // The buffer is cleared only after a block succeeds; a failure leaves the method
            // before this.
            buffer.setLength(0);
        }
    }
    
// ******************************************** instance data ********************************************
    
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SQLDataListener.class);
    
    private final SQLProcessor m_Processor;

    private final SQLNode m_Node;
    
    private final PushContext m_Context;
    
    private final DataListener m_Next;

    private String m_StartData;

    private String m_StartGroup;

    private String m_ProcessRecord;

    private String m_EndGroup;

    private String m_EndData;
    
    /**
     * Created in startData, so processRecord with a record script needs startData first.
     */
    private RecordScope m_Scope;
    
    /**
     * Null before startData and after close.
     */
    private Connection m_Connection;
    
    private Statement m_Statement;
    
    /**
     * Either m_Context or, during a record script, a sub-context holding that record's values.
     */
    private PushContext m_Substitution;


    
}
