/*
 * A pass-through shape with a data input, a data output and a params port on top. Several flows
 * may enter the data input, but a schema is passed on only when exactly one of them yields a
 * non-null schema. Parameter building walks every data flow, then clears the names of the params
 * source's columns before building from the single params flow.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Relationship;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParametersGO extends InOutGO {

    public ParametersGO() {
        m_Ins.add(new In("data", 0.5));
        m_Outs.add(new Out("data", 0.5));
        m_Ins.add(new Top("params", 0.5));
        m_Text = InitialText.ParametersGO();
    }

    /**
     * Returns the flows into the data input as a plain array, the same form setInFlows takes back.
     */
    public Object[] getInFlows() {
        List<DataFlowGO> flows = getFlowGOs(getIn("data"));
        Object[] result = new Object[flows.size()];
        flows.toArray(result);
        return result;
    }

    /**
     * Disconnects and reconnects the relationship of each given flow in array order. Every element
     * must be a flow already attached to the data input, because any other flow has no entry in
     * flowMap and gives a null relationship. Exceptions from reconnect are swallowed.
     */
    public void setInFlows(Object[] flows) {
        Map<DataFlowGO, Relationship> flowMap = new HashMap<>();
        In in = getIn("data");
        for (Relationship rel: getOutRelationships()) {
            Object dest = rel.getDestination();
            if ((dest instanceof DataFlowGO) && (((DataFlowGO)dest).getStopIO() == in))
                flowMap.put((DataFlowGO) dest, rel);
        }
        for (int i=0; i<flows.length; i++) {
            Relationship rel = flowMap.get((DataFlowGO)flows[i]);
            rel.disconnect();
            try {
                rel.reconnect();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public List<DataSchema> getInputSchemas() {
        In in = getIn("data");
        List<DataSchema> schema = new ArrayList<>();
        List<DataFlowGO> flows = getFlowGOs(in);
        // Sources whose schema is null are skipped, so the list can be shorter than the number of
        // flows.
        for (DataFlowGO flow: flows) {
            DataSchema startSchema = ((InOutGO) flow.getStartGO()).getSchema();
            if (startSchema != null)
                schema.add(startSchema);
        }
        return schema;
    }

    @Override
    public void buildParameters(ArgumentMap paramMap) {
        List<DataFlowGO> flows = getFlowGOs(getIn("data"));
        for (DataFlowGO flow: flows)
            flow.buildParameters(paramMap);
        
        List<DataFlowGO> paramFlows = getFlowGOs(getIn("params"));
        // When exactly one params flow is attached, the columns of its source schema are removed
        // from what the data flows collected, and only then is the params flow asked for its
        // parameters.
        if (paramFlows.size() == 1) {
            DataFlowGO flow = paramFlows.get(0);
            DataSchema schema = ((InOutGO)flow.getStartGO()).getSchema();
            if (schema != null) {
                int count = schema.getColumnCount();
                for (int index=0; index<count; index++)
                    paramMap.removeParameter(schema.getColumnName(index));
            }
            flow.buildParameters(paramMap);
        }
    }

    @Override
    public DataSchema getSchema() {
        List<DataSchema> inputs = getInputSchemas();

        if (inputs.size() == 1)
            return inputs.get(0);
        else
            return null;
    }

}
