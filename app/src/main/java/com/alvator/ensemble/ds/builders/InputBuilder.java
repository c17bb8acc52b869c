/*
 * Creates the data source for the input node of a sub-composite diagram, reading from whatever
 * feeds the enclosing sub node's input. Each outgoing flow from the input node adds a test keyed
 * by the id of the flow's target node, taken from the flow's "Input_Test" property. The result is
 * registered under the input node's id.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.datasource.composite.InputDataSource;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.sub.InputGO;
import com.alvator.ensemble.canvas.sub.SubCompositeDiagram;

public class InputBuilder {

    public void build(BuildContext context, InOutGO diagramGO) {
        InputGO in = (InputGO)diagramGO;
        SubCompositeDiagram scDiagram = (SubCompositeDiagram)in.getDiagram();
        String nodeId = context.getNodeId(in);
        InOutGO parentGO = scDiagram.getSubGO().getIn();
        // When the enclosing sub node has no input, nothing is registered for this input node.
        if (parentGO != null) {
            context.addGO(parentGO);
            InputDataSource inputDataSource = new InputDataSource(nodeId, context.getDataSource(parentGO));
            DataFlowGO[] out = in.getOutFlows();
            for (int i = 0; i < out.length; ++i) { 
                // tests
                inputDataSource.addTest(context.getNodeId((InOutGO)out[i].getStopGO()), out[i].getUserProperty("Input_Test"));
            }
            context.addDataSource(in, nodeId, inputDataSource);
        }     
    }
}
