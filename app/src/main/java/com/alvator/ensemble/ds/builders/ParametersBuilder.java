/*
 * Builds a ParameterSupplier for a parameters node from the node on its "data" port and,
 * optionally, the node on its "params" port. Both ports are resolved through getIn, which hands
 * each parent to the context. The supplier is named after, and registered under, the node's own
 * id.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.parameters.ParameterSupplier;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.ParametersGO;

import java.util.List;

public class ParametersBuilder {

    public void build(BuildContext context, InOutGO diagramGO) {
        ParametersGO parametersGO = (ParametersGO)diagramGO;
        InOutGO parentGO = null;
        DataSchema parentSchema = null;
        InOutGO paramsGO = null;                     
        parentGO = getIn(context, parametersGO, "data");
        paramsGO = getIn(context, parametersGO, "params");  
        // Here the schema comes from the parent node, not from the flow; without a data parent or
        // its schema nothing is registered.
        if (parentGO != null)
            parentSchema = parentGO.getSchema();
        if (parentGO == null || parentSchema == null)
            return;
        ParameterSupplier parameterSupplier = new ParameterSupplier();
        String keyType = context.getNodeId(parametersGO);
        parameterSupplier.setName(keyType);
        parameterSupplier.setParentDataSource(context.getDataSource(parentGO));
        // The params input is optional; with none connected no parameters source is set.
        if (paramsGO != null) {
        	parameterSupplier.setParametersDataSource(context.getDataSource(paramsGO));
        }
        // Iteration is on only for the exact text "Yes"; any other value, or null, turns it off.
        parameterSupplier.setIterate("Yes".equals(parametersGO.getUserProperty("Parameter_Iterate")));
        context.addDataSource(parametersGO, keyType, parameterSupplier);              
    } 
    
    /**
     * Returns the start node of the only flow on the named port, after handing it to the context,
     * or null when the port has zero or several flows.
     */
    protected InOutGO getIn(BuildContext context, ParametersGO parametersGO, String name) {
        InOutGO dataGO = null;
        List flowList = parametersGO.getFlowGOs(parametersGO.getIn(name));
        if (flowList.size() == 1) {
            DataFlowGO dataFlowGO = (DataFlowGO)flowList.get(0);
            dataGO = (InOutGO)dataFlowGO.getStartGO();
            context.addGO(dataGO);
        } 
        return dataGO;
    }
}
