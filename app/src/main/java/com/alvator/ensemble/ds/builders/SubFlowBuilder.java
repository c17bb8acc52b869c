/*
 * Builds a SubFlowDataSource for a sub node: its parent is the data source feeding the node's "in"
 * port, and its output is the data source of the output node inside the sub diagram. Both the
 * outer parent and the inner output node are handed to the context before their data sources are
 * read.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.composite.SubFlowDataSource;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.sub.OutputGO;
import com.alvator.ensemble.canvas.sub.SubGO;

import java.util.List;

public class SubFlowBuilder {

    public void build(BuildContext context, InOutGO diagramGO) {
        SubGO subGO = (SubGO)diagramGO;
        String parentKeyType = null;
        DataSchema parentSchema = null;
        List flowList = subGO.getFlowGOs(subGO.getIn("in"));
        // Nothing is registered unless exactly one flow reaches the "in" port, its start node has
        // an id and the flow carries a schema.
        if (flowList.size() == 1) {
            DataFlowGO dataFlowGO = (DataFlowGO)flowList.get(0);
            InOutGO parentGO = (InOutGO)dataFlowGO.getStartGO();
            context.addGO(parentGO);
            parentKeyType = context.getNodeId(parentGO);
            parentSchema = dataFlowGO.getSchema();
        } 
        if (parentKeyType == null || parentSchema == null)
            return;
        String keyType = context.getNodeId(subGO);
        SubFlowDataSource subFlowDataSource = new SubFlowDataSource(); 
        subFlowDataSource.setName(keyType);
        subFlowDataSource.setParent(context.getDataSource(parentKeyType));
        OutputGO out = subGO.getSubDiagram().getOutput();
        // The inner output node is handed to the context before its data source is read as this
        // source's output.
        context.addGO(out);
        subFlowDataSource.setOutput(context.getDataSource(out));
        // Registered under the sub node's own id.
        context.addDataSource(subGO, keyType, subFlowDataSource);
    }  
}
