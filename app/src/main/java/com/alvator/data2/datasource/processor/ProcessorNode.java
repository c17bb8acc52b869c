/*
 * A graph canvas node that stands for a processor. Subclasses derive the output schema from a
 * parent schema and name their processor type. Unless overridden, building parameters does nothing
 * and the node has no sub-nodes.
 */
package com.alvator.data2.datasource.processor;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;

abstract public class ProcessorNode extends Node
{
    
    abstract public DataSchema getSchema(DataSchema parentSchema);
    abstract public String    getProcessorType();
        
    public void buildParameters(ArgumentMap argMap)
    {
        // default to do nothing
    }
    
    /**
     * Returns a new empty array on each call.
     */
    public Node[] getSubNodes()
    {
        return new Node[0];
    }
    
}
