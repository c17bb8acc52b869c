package com.alvator.opc.docprocessor;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.mozilla.javascript.Scriptable;

/**
 * Implements the execution context for the document template,
 * particularly the interactions with Javascript.
 */

public class DocRenderContext {
    /**
     * Constructor, obtains the script engine and resets it.
     */
    public DocRenderContext() {
        m_JSEngine = JavaScriptEngine.getInstance();
        m_JSEngine.reset();
    }

    /**
     * This declares the given bean under the given name
     * in the script engine
     * @param className the name to declare the bean under
     * @param bean the object to use in the script engine
     */
    public void declareBean(String className, Object bean) {
        m_JSEngine.declareBean(className,bean);
    }
    
    /**
     * Push a variable scope onto the scope stack. The scope may be
     * used to map record fields to JavaScript variables.
     */
    public void pushScope(Scriptable scope) {
        m_JSEngine.pushScope(scope);
    }

    /**
     * Evaluate a JavaScript expression in the current context.
     *
     * @param purpose the human-readable description of the expression purpose
     * @param jsExpression a JavaScript expression to evaluate
     *
     * @return the result of evaluating the expression
     */
    public Object evaluate(String purpose, String jsExpression)
        throws ScriptException
    {
        return m_JSEngine.evaluate(purpose, jsExpression);
    }
    
    /**
     * Removed the top variable scope from the scope stack
     */
    
    public void popScope() {
        m_JSEngine.popScope();
    }
    
    /**
     * Get rid of this context, its evaluation stack, etc.
     */
    public void dispose() {
        JavaScriptEngine.disposeInstance();
    }

    /**
     * This returns true if we are currently within a 'table scope'. This
     * can be tried while processing a document, e.g. within spans of
     * text surrounded by the 'elxTable' and 'elxEnd' script functions.
     * @return true if we are in a table scope
     */
    public boolean hasTable() {
        return m_CurrentStackFrame != null;
    }
    
    /**
     * This returns the current position of the table iteration as well as (among
     * other things) information about available table columns. It is used while
     * iterating over table rows.
     * @return the current table position
     */
    public TablePos getTablePos() {
        return m_CurrentStackFrame.tablePos;
    }

    /**
     * The following series of methods are used to cause a
     * table iteration to 'backtrack', i.e. return to an earlier
     * position and try a different choice.
     */
    
    public void pushBacktrack(BTInfo bt) {
        getBacktrack().push(bt);
    }
    
    public BTInfo popBacktrack() {
        return getBacktrack().pop();
    }
    
    public boolean isBacktrackEmpty() {
        return getBacktrack().isEmpty();
    }
    
    /**
     * The peek methods throw EmptyStackException when the stack is empty.
     */
    public Backtrack peekBacktrack() {
        return getBacktrack().peek().bt;
    }
    
    public String peekBacktrackInfo() {
        return getBacktrack().peek().info;
    }
    
    /**
     * These methods are used to manage the tables associated with
     * the loop constructs.
     */
    
    public boolean isTableDefined(String tableName) {
        return m_TableLookup.containsKey(tableName);
    }
    
    public void addTable(String tableName, DataTable table) {
        m_TableLookup.put(tableName, table);
    }

    /**
     * This starts a table iteration, explicitly pushing the new stack frame
     * onto the stack when iterations are actually nested. It is called
     * in response to a call to the 'elxTable' method.
     * @param tableName name of the table to use
     * @param table the table to use
     */
    
    public void elxTable(String tableName, DataTable table) {
        addTable(tableName, table);
        
        // The pending end is handled only here, so hasTable() stays true after a top-level end
        // until the next table starts.
        if (m_Ended) {
            
            // An 'end' at top level left the previous table's frame
            // and scope in place; drop them before starting this one.

            m_Ended = false;
            m_CurrentStackFrame = null;
            popScope();
        }
        StackFrame newFrame = new StackFrame(new TablePos(tableName, table));
        // Only enclosing frames go on the stack, and the current frame is held apart from it.
        if (m_CurrentStackFrame != null)
            m_StackFrames.push(m_CurrentStackFrame);
        m_CurrentStackFrame = newFrame;
        pushScope(m_CurrentStackFrame.tablePos.getScope());
    }

    /**
     * This retrieves a table by name
     * @return the table
     */
    public DataTable getTable(String name) {
        return m_TableLookup.get(name);
    }
    
    /**
     * This returns the name of the current table. This is mainly used to
     * help substitions manage nested tables.
     * @return the current table name
     */
    public String getCurrentTableName() {
        return m_CurrentStackFrame == null
                ? null
                : m_CurrentStackFrame.getTableName();
    }
    
    /**
     * This looks up the value of a column in the named table, using the
     * current record of a stacked iteration over that table if there is
     * one, otherwise the table's first record.
     * @param format the format to apply to the value
     * @param table name of the table
     * @param column name of the column
     */
    
    public String getValue(String format, String table, String column) {
        StackFrame topFrame = getStackFrame(table);
        DataRecord row = null;
        if (topFrame != null) {
            row = topFrame.tablePos.getRecord();
        } else {
            DataTable t = getTable(table);
            if (t != null && t.getRecordCount() > 0) {
                row = t.getRecord(0);
            }
        }
        if (row != null) {
            DataSchema schema = row.getSchema();
            int col = schema.getColumnIndex(column);
            if (col < 0) {
                m_Log.warn("No substitution field for "+table+":"+column);
                return "";
            }
            DataType type   = schema.getColumnType(col);
            Object   object = row.getData(col);
            if ("%s".equals(format))
                return schema.format(type,object);
            return String.format(format,object);
        } else {
            m_Log.warn("No substitution value for "+table+":"+column);
            return "";
        }
    }

    private StackFrame getStackFrame(String table) {
        // Stack iteration goes from bottom to top, so the outermost frame with this name is found.
        Iterator<StackFrame> ite = m_StackFrames.iterator();
        while (ite.hasNext()) {
            StackFrame f = ite.next();
            if (f.getTableName().equals(table))
                return f;
        }
        return null;
    }
    
    /**
     * This is called when we've run all of the iterations
     * for a table. It restores the enclosing stack frame, or
     * flags the end if there is none.
     */
    public void elxEnd() {
        if (!m_StackFrames.isEmpty()) {
            m_CurrentStackFrame = m_StackFrames.pop();
            popScope();
        } else {
            
            // At top level: flag it so the next declared table
            // pops the current frame and scope first.
            
            m_Ended = true;
        }
    }
    
    public void error(String message) {
        m_Log.error(message);
    }
    
    public void error(String message, Throwable t) {
        m_Log.error(message, t);
    }
    
    public void info(String message) {
        m_Log.info(message);
    }
    
    public void warn(String message) {
        m_Log.warn(message);
    }
    
    public void debug(String message) {
        m_Log.debug(message);
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator<StackFrame> ite = m_StackFrames.iterator(); ite.hasNext(); )
            sb.append("Stack {"+ite.next()+"}\n");
        return sb.toString();
    }
    
    private Stack<BTInfo> getBacktrack() {
        return m_LocalStack;
    }
    
    private JavaScriptEngine m_JSEngine;
    private Stack<StackFrame> m_StackFrames = new Stack<StackFrame>();
    private StackFrame m_CurrentStackFrame;
    private Stack<BTInfo> m_LocalStack = new Stack<BTInfo>();
    private Map<String, DataTable> m_TableLookup = new HashMap<String, DataTable>();
    private boolean m_Ended;

    private static final ElxLoggerJ m_Log =
        ElxLoggerJ.getLogger("com.alvator.opc.DocProcessor");
}
