/*
 * Models a join step on the canvas with two inputs, primary and secondary, and one data output.
 * Each input counts only when exactly one flow is attached to it. The output schema is the primary
 * source's columns followed by the secondary source's columns. Each side is filtered by its own
 * discard set and may get its own prefix. Join options are user properties that get defaults at
 * construction, and join nodes are held as owned relationships.
 */
package com.alvator.ensemble.canvas;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.SchemaItem;

import java.util.List;
import java.util.Set;

public class JoinGO extends InOutGO {

    public static final String PRIMARY = "primary";
    public static final String SECONDARY = "secondary";
    public static final String DATA = "data";

    public static final String JOIN_TYPE = "Join_Crossed";
    public static final String JOIN_ZERO_SECONDARY = "Join_ZeroSecondary";
    public static final String JOIN_MULTIPLE_SECONDARY = "Join_MultipleSecondary";
    public static final String PRIMARY_PREFIX = "Join_PrimaryPrefix";
    public static final String SECONDARY_PREFIX = "Join_SecondaryPrefix";

    /**
     * The primary port sits at position 0.2 and the secondary at 0.8, and the primary port is
     * widened to match the longer label "secondary". The defaults are: not crossed, "Keep" for
     * zero secondary matches, "Repeat" for multiple matches, and empty prefixes.
     */
    public JoinGO() {
        In in = new In(PRIMARY, 0.2);
        in.setWidthToMatchLabel(SECONDARY);
        m_Ins.add(in);
        m_Ins.add(new In(SECONDARY, 0.8));
        m_Outs.add(new Out(DATA, 0.5));

        m_Text = InitialText.JoinGO();

        setUserProperty(JOIN_TYPE, false);
        setUserProperty(JOIN_ZERO_SECONDARY, "Keep");
        setUserProperty(JOIN_MULTIPLE_SECONDARY, "Repeat");
        setUserProperty(PRIMARY_PREFIX, "");
        setUserProperty(SECONDARY_PREFIX, "");
    }

    /**
     * Returns the schema of the shape at the start of the single flow into the primary port, or
     * null when no flow or more than one flow is attached. The start shape must be an InOutGO or
     * the cast fails.
     */
    public DataSchema getPrimarySchema() {
        List<DataFlowGO> flows = getFlowGOs(getIn(PRIMARY));
        if (flows.size() == 1)
            return ((InOutGO)flows.get(0).getStartGO()).getSchema();
        return null;
    }

    public DataSchema getSecondarySchema() {
        List<DataFlowGO> flows = getFlowGOs(getIn(SECONDARY));
        if (flows.size() == 1)
            return ((InOutGO)flows.get(0).getStartGO()).getSchema();
        return null;
    }

    /**
     * Builds parameters from the primary flow and then the secondary flow, each only when exactly
     * one flow is attached, which is the same single-source rule the schema getters use.
     */
    @Override
    public void buildParameters(ArgumentMap paramMap) {
        List<DataFlowGO> flows = getFlowGOs(getIn(PRIMARY));
        if (flows.size() == 1)
            flows.get(0).buildParameters(paramMap);
        flows = getFlowGOs(getIn(SECONDARY));
        if (flows.size() == 1)
            flows.get(0).buildParameters(paramMap);
    }

    public int getJoinCount() {
        return getOutRelCol(RelType.Owns).getCount();
    }

    /**
     * Join nodes are the destinations of this shape's Owns relationships, so index runs from 0 to
     * getJoinCount() - 1.
     */
    public JoinNode getJoin(int index) {
        RelCol relCol = getOutRelCol(RelType.Owns);
        return (JoinNode)relCol.getItem(index).getDestination();
    }

    public boolean isCrossedJoin() {
        return isUserProperty(JOIN_TYPE);
    }

    @Override
    public DataSchema getSchema() {
        SchemaBuilder builder;
        String prefix;
        int count, index;
        String name;
        DataType type;

        DataSchema primarySchema = getPrimarySchema();
        DataSchema secondarySchema = getSecondarySchema();
        // Both sides must resolve to a schema, otherwise the join has no output schema. Case
        // sensitivity comes from the primary schema only.
        if ((primarySchema == null) || (secondarySchema == null))
            return null;

        prefix = getUserProperty(PRIMARY_PREFIX);
        String secondPrefix = getUserProperty(SECONDARY_PREFIX);
        Set<String> primaryDiscard = GOUtil.getDiscardSet(this, "Join_PrimaryDiscard");
        Set<String> secondaryDiscard = GOUtil.getDiscardSet(this, "Join_SecondaryDiscard");

        builder = new SchemaBuilder(primarySchema.isCaseSensitive());
        count = primarySchema.getColumnCount();
        for (index=0; index<count; index++) {
            name = primarySchema.getColumnName(index);
            type = primarySchema.getColumnType(index);
            // Discard names are matched against the raw column name, before any prefix is added.
            if (primaryDiscard.contains(name))
                continue;
            // The prefix is trimmed before use, so prefix " p_" on column "id" gives "p_id".
            if (StringUtil.notEmpty(prefix))
                name = prefix.trim() + name;
            builder.add(new SchemaItem(name, type));
        }
        count = secondarySchema.getColumnCount();
        for (index=0; index<count; index++) {
            name = secondarySchema.getColumnName(index);
            type = secondarySchema.getColumnType(index);
            if (secondaryDiscard.contains(name))
                continue;
            if (StringUtil.notEmpty(secondPrefix))
                name = secondPrefix.trim() + name;
            builder.add(new SchemaItem(name, type));
        }

        return builder.getSchema();
    }
}
