/*
 * Builds the data source for the output node of a sub-composite diagram. It starts from the
 * diagram's input node, whose data source must be an InputDataSource, and adds as parents the data
 * sources of all nodes flowing into the output's "out" port. The result is registered under the
 * output node's id.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.datasource.composite.InputDataSource;
import com.alvator.data2.datasource.composite.OutputDataSource;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.sub.InputGO;
import com.alvator.ensemble.canvas.sub.OutputGO;
import com.alvator.ensemble.canvas.sub.SubCompositeDiagram;

import java.util.List;

public class OutputBuilder {

    public void build(BuildContext context, InOutGO diagramGO) {
        OutputGO out = (OutputGO)diagramGO;
        SubCompositeDiagram scDiagram = (SubCompositeDiagram)out.getDiagram();        
        InputGO in = scDiagram.getInput();
        // The input node is handed to the context first so its data source can be fetched; the
        // cast below throws ClassCastException if that source is another type.
        context.addGO(in);
        String nodeId = context.getNodeId(out);

        IDataSource parentDataSource = context.getDataSource(in);
        InputDataSource inputDataSource = (InputDataSource)parentDataSource;
        OutputDataSource outputDataSource = new OutputDataSource(nodeId, inputDataSource);
        SchemaBuilder sb = new SchemaBuilder(true);
        List in_flows = out.getFlowGOs(out.getIn("out"));
        // Parents are added in flow order; a flow whose start node has no data source is skipped
        // and the loop goes on.
        for (int i = 0; i < in_flows.size(); ++i) {
            DataFlowGO flowGo = (DataFlowGO)in_flows.get(i);
            InOutGO parentGO = (InOutGO)flowGo.getStartGO();
            context.addGO(parentGO);
            DataSchema flowSchema = flowGo.getSchema();            
            if (flowSchema != null) {
                sb.union(flowSchema);
            }
            parentDataSource = context.getDataSource(parentGO);
            if (parentDataSource != null) {
                outputDataSource.addParent(parentDataSource);
            } 
        }
        context.addDataSource(out, nodeId, outputDataSource);      
    }
}
