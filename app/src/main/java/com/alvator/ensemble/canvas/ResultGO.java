/*
 * A terminal shape with one result input and no outputs. Its schema is the schema of its single
 * source minus the columns in its discard set. It cannot be deleted and passes parameter building
 * to its one incoming flow.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.SchemaBuilder;

import java.util.List;
import java.util.Set;

public class ResultGO extends InOutGO {

    public static final String DISCARD = "Result_Discard";
    public static final String RESULT = "result";

    public ResultGO() {
        In in = new In(RESULT, 0.5);
        in.setWidthToMatchLabel("secondary");
        m_Ins.add(in);
        m_Text = InitialText.ResultGO();
    }

    /**
     * Adds nothing, so a Result shape is never put in a delete set.
     */
    @Override
    public void buildDeleteSet(Set<Node> deleteSet) {
        // cannot zap a Result GO
    }

    @Override
    public DataSchema getSchema() {
        DataSchema schema = getResultSchema();
        if (schema == null)
            return null;
        SchemaBuilder builder = new SchemaBuilder(schema);

        Set<String> discardList = GOUtil.getDiscardSet(this, DISCARD);
        builder.discard(discardList);

        return builder.getSchema();
    }

    /**
     * Returns null unless exactly one flow is attached, and returns the source schema before any
     * discard is applied.
     */
    public DataSchema getResultSchema() {
        List<DataFlowGO> flows = getFlowGOs(getIn(RESULT));
        if (flows.size() == 1)
            return ((InOutGO)flows.get(0).getStartGO()).getSchema();
        return null;
    }

    @Override
    public void buildParameters(ArgumentMap paramMap) {
        List<DataFlowGO> flows = getFlowGOs(getIn(RESULT));
        if (flows.size() == 1)
            flows.get(0).buildParameters(paramMap);
    }

}
