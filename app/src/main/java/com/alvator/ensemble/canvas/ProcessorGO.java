/*
 * Shows a canvas shape with one "data" input and one "data" output whose output schema comes from
 * passing the schema of the single upstream shape through a ProcessorNode it owns by an Owns
 * relation. Schema and parameter lookups all start from the flows entering the input, then defer
 * to that owned processor. The processor type is kept as a user property, apart from the node.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.processor.ProcessorNode;

import java.util.List;

/**
 * Applies a single owned ProcessorNode to the schema and data of its one input flow.
 */
public class ProcessorGO extends InOutGO {

    public static final String PROCESSOR_TYPE = "ProcessorType";

    public ProcessorGO() {
        m_Ins.add(new In("data", 0.5));
        m_Outs.add(new Out("data", 0.5));
        m_Text = InitialText.ProcessorGO();
    }

    public DataSchema getInputSchema() {
        // A result comes only when exactly one flow enters "data"; zero or several flows give
        // null.
        List<DataFlowGO> flows = getFlowGOs(getIn("data"));
        if (flows.size() == 1)
            return ((InOutGO)flows.get(0).getStartGO()).getSchema();
        return null;
    }

    public InOutGO getInput() {
        List<DataFlowGO> flows = getFlowGOs(getIn("data"));
        if (flows.size() == 1)
            return ((InOutGO)flows.get(0).getStartGO());
        return null;
    }

    @Override
    public DataSchema getSchema() {
        // Each step can end the chain with null: no single input, an input with no schema, or no
        // attached processor.
        InOutGO goInput = getInput();
        if (goInput == null)
            return null;
        DataSchema schemaInput = goInput.getSchema();
        if (schemaInput == null)
            return null;
        ProcessorNode procNode = getProcessorNode();
        if (procNode != null)
            return procNode.getSchema(schemaInput);
        return null;
    }

    public String getProcessorType() {
        return getUserProperty(PROCESSOR_TYPE);
    }

    public void setProcessorType(String type) {
        setUserProperty(PROCESSOR_TYPE, type);
    }

    /**
     * Any existing processor is disconnected first so at most one ProcessorNode is owned.
     */
    public void setProcessorNode(ProcessorNode processorNode) {
        ProcessorNode oldNode = getProcessorNode();
        if (oldNode != null)
            oldNode.disconnect();
        connectTo(processorNode, RelType.Owns);
    }

    public ProcessorNode getProcessorNode() {
        // The first ProcessorNode among the Owns targets is returned, and other owned nodes are
        // skipped.
        RelCol relCol = getOutRelCol(RelType.Owns);
        List<Node> nodeList = relCol.getTargetElements();
        for (Node node: nodeList) {
            if (node instanceof ProcessorNode)
                return (ProcessorNode) node;
        }
        return null;
    }

    @Override
    public void buildParameters(ArgumentMap paramMap) {
        // The input flow's parameters go in before the processor's; with zero or several flows
        // only the processor adds any.
        List<DataFlowGO> flows = getFlowGOs(getIn("data"));
        if (flows.size() == 1)
            flows.get(0).buildParameters(paramMap);
        // A processor adds its parameters only when one is attached.
        ProcessorNode procNode = getProcessorNode();
        if (procNode != null)
            procNode.buildParameters(paramMap);
    }

}
