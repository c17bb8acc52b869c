/*
 * Holds the configuration of an SQL processing step: five SQL scripts kept as user properties, one
 * per data event, and a single connector node owned through an Owns relationship. setConnectorNode
 * drops any existing owned nodes before linking the new one, and getConnectorNode relies on there
 * being at most one. The step leaves the record schema unchanged and reports only its connector's
 * parameters here.
 */
package com.alvator.data2.datasource.processor.sql;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.canvas.graph.Relationship;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.processor.ProcessorNode;

import java.util.List;

public class SQLNode
    extends ProcessorNode
{
    
// ******************************************** public interface ********************************************
    
    public String getStartData()
    {
        return getUserProperty(START_DATA);
    }

    public void setStartData(String startData)
    {
        setUserProperty(START_DATA, startData);
    }

    public String getStartGroup()
    {
        return getUserProperty(START_GROUP);
    }

    public void setStartGroup(String startGroup)
    {
        setUserProperty(START_GROUP, startGroup);
    }

    public String getProcessRecord()
    {
        return getUserProperty(PROCESS_RECORD);
    }

    public void setProcessRecord(String processRecord)
    {
        setUserProperty(PROCESS_RECORD, processRecord);
    }

    public String getEndGroup()
    {
        return getUserProperty(END_GROUP);
    }

    public void setEndGroup(String endGroup)
    {
        setUserProperty(END_GROUP, endGroup);
    }

    public String getEndData()
    {
        return getUserProperty(END_DATA);
    }

    public void setEndData(String endData)
    {
        setUserProperty(END_DATA, endData);
    }

    // implementation
    
    @Override
    public Node[] getSubNodes()
    {
        // The array always has one slot, holding whatever getConnectorNode returns, which may be
        // null.
        return new Node[] { getConnectorNode() };
    }

    @Override
    public void buildParameters(ArgumentMap amap)
    {
        // Only the connector's parameters are added; parameters used in the scripts are collected
        // by SQLProcessor.getParameters.
        ConnectorNode node = getConnectorNode();
        if (node != null)
            node.buildParameters(amap);
    }

    public void setConnectorNode(ConnectorNode connectorNode)
    {
        // Every outgoing Owns link is removed first so the node never owns two children.
        for (Relationship relationship : getOutRelCol(RelType.Owns).elements())
            relationship.remove();
        
        connectTo(connectorNode, RelType.Owns);
    }
    
    public ConnectorNode getConnectorNode()
    {
        List<?> list = getOutRelCol(RelType.Owns).getTargetElements();
        // No owned node gives null, one gives that node, and more than one throws.
        if (list.size() == 1)
            return (ConnectorNode)list.get(0);
        if (list.size() > 1)
            throw new IllegalStateException("SQLNode owns multiple children");
        return null;
    }

    @Override
    public String getProcessorType()
    {
        return "SQL";
    }

    @Override
    public DataSchema getSchema(DataSchema inputSchema)
    {
        // Records pass through the SQL step unchanged, so the output schema is the input schema.
        return inputSchema;
    }

// ******************************************** Property Keys ********************************************
  
    public static final String START_DATA      = "startData";
    /**
     * These strings match the rule names SQLDataListener uses in its debug and error logs.
     */
    public static final String START_GROUP     = "startGroup";
    public static final String PROCESS_RECORD  = "processRecord";
    public static final String END_GROUP       = "endGroup";
    public static final String END_DATA        = "endData";
    
}
