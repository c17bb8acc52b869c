/*
 * Builds a ProcessorDataSource for a processor node from the one flow on its "data" port. The
 * processor object is created by ProcessorRegistry from the node's processor type and given the
 * node itself. The source gets that processor and the parent data source and is registered under
 * the node's id.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.processor.IProcessor;
import com.alvator.data2.datasource.processor.ProcessorDataSource;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.data2.datasource.processor.ProcessorRegistry;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.ProcessorGO;

import java.util.List;

public class ProcessorBuilder {

    public void build(BuildContext context, InOutGO diagramGO) {
        ProcessorGO processorGO = (ProcessorGO)diagramGO;
        String parentKeyType = null;
        DataSchema parentSchema = null;
        List flowList = processorGO.getFlowGOs(processorGO.getIn("data"));
        if (flowList.size() == 1) {
            DataFlowGO dataFlowGO = (DataFlowGO)flowList.get(0);
            InOutGO parentGO = (InOutGO)dataFlowGO.getStartGO();
            // The schema is read from the flow before the parent is handed to the context; only
            // whether it is null is checked.
            parentSchema = dataFlowGO.getSchema();
            context.addGO(parentGO);
            parentKeyType = context.getNodeId(parentGO);
        } 
        // Without exactly one incoming flow, a parent id and a schema, nothing is registered.
        if (parentKeyType == null || parentSchema == null)
            return;
        String keyType = context.getNodeId(processorGO);
        ProcessorDataSource processorDataSource = new ProcessorDataSource(keyType); 
        ProcessorNode node = processorGO.getProcessorNode();
        // The registry picks the processor implementation from the type stored in the node; the
        // same node object is then passed to the processor.
        IProcessor processor = ProcessorRegistry.newProcessor(node.getProcessorType());
        processor.setProcessorNode(node);
        processorDataSource.setProcessor(processor);
        processorDataSource.setParent(context.getDataSource(parentKeyType));
        context.addDataSource(processorGO, keyType, processorDataSource);                
    }    
}
