/*
 * Processor step that runs SQL scripts as data flows through it. loadFrom and saveTo map the five
 * scripts of its SQLNode to and from child elements of an "sql" element, and getParameters
 * collects the parameters used in those scripts. pushTo wraps the next listener in a new
 * SQLDataListener and has the parent source push through it, so each push gets its own connection.
 * If that push throws, pushTo closes the listener's connection itself and rethrows.
 */
package com.alvator.data2.datasource.processor.sql;

import com.alvator.arch.IAdaptable;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class SQLProcessor
    extends BasicProcessor
{

// ******************************************** public interface ********************************************
    
    @Override
    public ProcessorNode getProcessorNode()
    {
        return m_Node;
    }

    @Override
    public void loadFrom(Element root) throws IOException
    {
        String field = root.getAttributeValue("type");
        // Loading is refused unless the type attribute is exactly "SQL", the value getType
        // returns.
        if (!getType().equals(field))
            throw new IOException("Type " + getType() + " expected. Got " + field);
        
        Element sqlNode = root.getChild(SQL, Data2Constants.NS_DATASOURCE);
        
        // Each load replaces the node with a new SQLNode.
        m_Node = new SQLNode();
        // A missing script element gives a null script.
        m_Node.setStartData(getScript(sqlNode, "start-data"));
        m_Node.setStartGroup(getScript(sqlNode, "start-group"));
        m_Node.setProcessRecord(getScript(sqlNode, "process-record"));
        m_Node.setEndGroup(getScript(sqlNode, "end-group"));
        m_Node.setEndData(getScript(sqlNode, "end-data"));
    }

    @Override
    public void saveTo(Element root)
    {
        root.setAttribute("type", getType());
        
        Element sqlNode = new Element(SQL, Data2Constants.NS_DATASOURCE);
        // With no node an empty "sql" element is still written.
        if (m_Node != null) {
            setScript(sqlNode, "start-data", m_Node.getStartData());
            setScript(sqlNode, "start-group", m_Node.getStartGroup());
            setScript(sqlNode, "process-record", m_Node.getProcessRecord());
            setScript(sqlNode, "end-group", m_Node.getEndGroup());
            setScript(sqlNode, "end-data", m_Node.getEndData());
        }
        root.addContent(sqlNode);
    }

    @Override
    public void setProcessorNode(ProcessorNode processorNode)
    {
        m_Node = (SQLNode)processorNode;
    }
    
    // implementation
    
    @Override
    public String getName()
    {
        return "SQL";
    }
    
    @Override
    public String getDescription()
    {
        return null;
    }
    
    @Override
    public String getType()
    {
        return "SQL";
    }
    
    @Override
    public DataSchema getSchema()
    {
        return getInputSchema();
    }
    
    @Override
    public List<Parameter> getParameters()
    {
        // Parameters are gathered from all five scripts into one ArgumentMap.
        if (m_Node != null) {
            ArgumentMap amap = new ArgumentMap();
            amap.extractParameters(m_Node.getStartData());
            amap.extractParameters(m_Node.getStartGroup());
            amap.extractParameters(m_Node.getProcessRecord());
            amap.extractParameters(m_Node.getEndGroup());
            amap.extractParameters(m_Node.getEndData());
            return amap.getParameters();
        }
        // Without a node the step reports no parameters.
        return Collections.emptyList();
    }
    
    @Override
    public void pushTo(PushContext context, DataListener next)
    {
        // A new listener per push keeps each push's connection and record scope separate.
        SQLDataListener sqlNext = new SQLDataListener(this, context, next);
        try {
            // The parent pushes its data into sqlNext, which runs the scripts and forwards each
            // event to next.
            m_Parent.pushTo(context, sqlNext);
        } catch (RuntimeException exception) {
            // endData closes the connection; a push that fails before it closes it here.
            try {
                // close does nothing if endData already closed, so calling it here is harmless in
                // that case.
                sqlNext.close();
            } catch (SQLException closeException) {
                // A failure while closing is attached to the original exception, which is then
                // rethrown.
                exception.addSuppressed(closeException);
            }
            throw exception;
        }
    }
    
    @Override
    public <T> T getAdapter(Class<T> clazz)
    {
        // IAdaptable gives this processor, IDataSource gives the owner, and any other class gives
        // null.
        if (clazz == IAdaptable.class) {
            return clazz.cast(this);
        } else if (clazz == IDataSource.class) {
            return clazz.cast(m_Owner);
        }
        return null;
    }

// ******************************************** Private Methods ********************************************
    
    private String getScript(Element parent, String eleName)
    {
        Element ele = parent.getChild(eleName, Data2Constants.NS_DATASOURCE);
        if (ele == null)
            return null;
        return ele.getText();
    }

    private void setScript(Element parent, String eleName, String script)
    {
        // Empty scripts are not written, so after saving and loading they come back as null.
        if (StringUtil.notEmpty(script)) {
            Element ele = new Element(eleName, Data2Constants.NS_DATASOURCE);
            ele.setText(script);
            parent.addContent(ele);
        }
    }

    /**
     * Null until loadFrom or setProcessorNode sets it.
     */
    private SQLNode m_Node;
    
// ******************************************** constants ********************************************
    
    private static final String SQL             = "sql";
    
}
