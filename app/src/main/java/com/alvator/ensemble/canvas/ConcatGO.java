/*
 * Combines any number of incoming flows on a single input named "all" into one "data" output. The
 * output schema folds the input schemas in flow order: by intersection when Concat_Type is
 * "Intersection", and by union otherwise. Parameters are gathered from every incoming flow.
 * getInFlows and setInFlows expose and rearrange the order of the incoming flows, which is the
 * same order getInputSchemas walks.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.Relationship;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.SchemaBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConcatGO
    extends InOutGO
{
    public ConcatGO()
    {
        // Initialize inputs/outputs.
        In all = new In(IN_NAME, 0.5);
        // The port's width follows the label "data" instead of IN_NAME.
        all.setWidthToMatchLabel("data");
        m_Ins.add(all);
        m_Outs.add(new Out("data", 0.5));
        
        // Set text labels.
        m_Text = InitialText.ConcatGO();

        // Set properties.
        setUserProperty("Concat_Type", "Union");
    }
    
    // All InFlows

    public Object[] getInFlows()
    {
        List<DataFlowGO> flows = getFlowGOs(getIn(IN_NAME));
        Object[] flowNodes = new Object[flows.size()];
        flows.toArray(flowNodes);
        return flowNodes;
    }
    
    public void setInFlows(Object[] flowNodes)
    {
        // Create a map of all input flows.
        
        Map<DataFlowGO,Relationship> flows = new HashMap<>();
        In in = getIn(IN_NAME);
        for (Relationship rel : getOutRelationships()) {
            Node dest = rel.getDestination();
            if (dest instanceof DataFlowGO) {
                DataFlowGO df = (DataFlowGO)dest;
                if (df.getStopIO() == in)
                    flows.put(df, rel);
            }
        }
        
        // Reorder existing flows according to nodes param.
        
        for (int i = 0; i < flowNodes.length; i++) {
            Relationship rel = flows.get((DataFlowGO)flowNodes[i]);
            rel.disconnect();
            try {
                rel.reconnect();
            } catch (Exception e) {
            }
        }
    }

    // Schema operations

    public List<DataSchema> getInputSchemas()
    {
        In in = getIn(IN_NAME);
        List<DataSchema> result = new ArrayList<>();
        for (DataFlowGO flow : getFlowGOs(in)) {
            InOutGO start = (InOutGO)flow.getStartGO();
            DataSchema schema = start.getSchema();
            // Inputs whose source has no schema are left out, so they take no part in the fold.
            if (schema != null) {
                result.add(schema);
            }
        }
        return result;
    }
    
    public void buildParameters(ArgumentMap pm)
    {
        for (DataFlowGO flow : getFlowGOs(getIn(IN_NAME))) {
            flow.buildParameters(pm);
        }
    }
    
    public DataSchema getSchema()
    {
        List<DataSchema> inputSchemas = getInputSchemas();
        if (inputSchemas.size() == 0) {
            return null;
        }
        // Example: inputs A, B, C with Concat_Type "Union" give A union B, and then that result
        // union C. With no schemas at all, getSchema has already returned null.
        Iterator<DataSchema> iter = inputSchemas.iterator();
        SchemaBuilder builder = new SchemaBuilder(iter.next());
        while (iter.hasNext()) {
            DataSchema sch = iter.next();
            if (isIntersect()) {
                builder.intersect(sch);
            } else {
                builder.union(sch);
            }
        }
        return builder.getSchema();
    }
    
    protected boolean isIntersect()
    {
        // Any value other than exactly "Intersection", including the default "Union" or null,
        // selects union.
        return "Intersection".equals(getUserProperty("Concat_Type"));
    }
    
    public static final String IN_NAME = "all";
}
