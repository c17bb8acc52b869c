/*
 * Turns a derivative node of the diagram into a data source that adds computed columns to the one
 * data source feeding its "base" port, optionally wrapped in a discard layer. Both build methods
 * take the same path: resolve the base flow, create a DerivedDataSource over the base data source,
 * give it one JavaScriptDerivative holding every derived column and the node's preprocessing
 * script, then wrap it in a DiscardDataSource when the node lists columns to discard. The
 * outermost source is registered with the context under the node's own id. The second method also
 * writes the definition of each data source it creates into the given element.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.data2.datasource.derivative.DerivedDataSource;
import com.alvator.data2.datasource.derivative.JavaScriptDerivative;
import com.alvator.data2.datasource.discard.DiscardDataSource;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.DerivativeGO;
import com.alvator.ensemble.canvas.DerivedNode;
import com.alvator.ensemble.canvas.GOUtil;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.jdom.Element;

import java.util.List;
import java.util.Set;

public class DerivativeBuilder {
    /**
     * Returns without registering anything unless the base port has exactly one incoming flow
     * whose schema is non-null and whose start node yields an id; the base node is handed to the
     * context before its id is taken.
     */
    public void build(BuildContext context, InOutGO diagramGO) {
        DerivativeGO derivativeGO = (DerivativeGO)diagramGO;
        String baseKey = null;
        DataSchema baseSchema = null;
        List flowList = derivativeGO.getFlowGOs(derivativeGO.getIn("base"));
        if (flowList.size() == 1) { // ignore otherwise
            DataFlowGO dataFlowGO = (DataFlowGO)flowList.get(0);
            InOutGO baseGO = (InOutGO)dataFlowGO.getStartGO();
            context.addGO(baseGO);
            baseKey = context.getNodeId(baseGO);
            baseSchema = dataFlowGO.getSchema();
        }
        if (baseKey == null || baseSchema == null)
            return;
        Set discardSet = GOUtil.getDiscardSet(derivativeGO, "Derivative_Discard");
        String keyType = context.getNodeId(derivativeGO);
        // With discards the inner derived source gets the id plus "_discard" and the plain id goes
        // to the wrapping discard source, so for node id D1 the chain is D1_discard inside D1;
        // without discards the derived source itself is D1.
        if (discardSet.size() > 0)
            keyType = keyType + "_discard";
        DerivedDataSource dataSource = new DerivedDataSource(keyType, context.getDataSource(baseKey));
        int derivativeCount = derivativeGO.getDerivativeCount();
        
        // always create a JavaScriptDerivative
    
        JavaScriptDerivative javaDerivative = new JavaScriptDerivative();
        // Each DerivedNode becomes one column, in index order, from its name, type and value
        // expression.
        for (int index = 0; index < derivativeCount; ++index) {
            DerivedNode derivedNode = derivativeGO.getDerivative(index);
            javaDerivative.addColumn(derivedNode.getName(), derivedNode.getType(), derivedNode.getValue());
        }        
        // The "Derivative_JavaScript" user property is set as preprocessing on the same
        // derivative, even when the node has no columns.
        javaDerivative.setPreProcessing(derivativeGO.getUserProperty("Derivative_JavaScript"));
        dataSource.addDerivative(javaDerivative);

        
        AbstractDataSource finalDataSource = dataSource;
       
        // Back to the plain node id, which is the key both the discard wrapper and the
        // registration use.
        keyType = context.getNodeId(derivativeGO);
        if (discardSet.size() > 0) {
            DiscardDataSource discardDataSource = new DiscardDataSource(keyType, finalDataSource);
            discardDataSource.setDiscardSet(discardSet);
            finalDataSource = discardDataSource;
        }
        // The outermost source is registered, so anything reading this node's data source sees the
        // discard layer when there is one.
        context.addDataSource(derivativeGO, keyType, finalDataSource);
    }

    /**
     * Same build as the method above, but it also appends saved definitions to definitions: the
     * derived source first, then the discard wrapper if one was made.
     */
    public void build(Element definitions, BuildContext context, InOutGO diagramGO) {
        DerivativeGO derivativeGO = (DerivativeGO)diagramGO;
        String baseKey = null;
        DataSchema baseSchema = null;
        List flowList = derivativeGO.getFlowGOs(derivativeGO.getIn("base"));
        if (flowList.size() == 1) { // ignore otherwise
            DataFlowGO dataFlowGO = (DataFlowGO)flowList.get(0);
            InOutGO baseGO = (InOutGO)dataFlowGO.getStartGO();
            context.addGO(baseGO);
            baseKey = context.getNodeId(baseGO);
            baseSchema = dataFlowGO.getSchema();
        }
        if (baseKey == null || baseSchema == null)
            return;
        Set discardSet = GOUtil.getDiscardSet(derivativeGO, "Derivative_Discard");
        String keyType = context.getNodeId(derivativeGO);
        if (discardSet.size() > 0)
            keyType = keyType + "_discard";
        DerivedDataSource dataSource = new DerivedDataSource(keyType, context.getDataSource(baseKey));
        int derivativeCount = derivativeGO.getDerivativeCount();
        
        // always create a JavaScriptDerivative
    
        JavaScriptDerivative javaDerivative = new JavaScriptDerivative();
        for (int index = 0; index < derivativeCount; ++index) {
            DerivedNode derivedNode = derivativeGO.getDerivative(index);
            javaDerivative.addColumn(derivedNode.getName(), derivedNode.getType(), derivedNode.getValue());
        }        
        javaDerivative.setPreProcessing(derivativeGO.getUserProperty("Derivative_JavaScript"));
        dataSource.addDerivative(javaDerivative);
        // Saved before wrapping, so the derived source's definition comes before any discard
        // definition in the element.
        definitions.addContent(DataSourceDefinition.save(dataSource));   
        
        AbstractDataSource finalDataSource = dataSource;
       
        keyType = context.getNodeId(derivativeGO);
        if (discardSet.size() > 0) {
            DiscardDataSource discardDataSource = new DiscardDataSource(keyType, finalDataSource);
            discardDataSource.setDiscardSet(discardSet);
            finalDataSource = discardDataSource;
        }
        context.addDataSource(derivativeGO, keyType, finalDataSource);
        // Without a discard set finalDataSource is dataSource, which has already been saved.
        if (finalDataSource != dataSource)
            definitions.addContent(DataSourceDefinition.save(finalDataSource));
    }
}
