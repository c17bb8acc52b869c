/*
 * Node that takes one "data" input and keeps a cube definition as owned child nodes: a SchemaNode
 * holding a cached schema, a DimensionHolder whose children are DimensionNode entries, and a
 * MeasureHolder whose children are MeasureNode entries. Boolean and title settings are kept in
 * Cube_* user properties. Children are found by exact class through getNode. The holders are
 * created on the first add and dropped whole by the remove methods. The output schema is the
 * cached schema, returned only while a single upstream flow supplies a schema.
 */
package com.alvator.ensemble.canvas;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;

import java.util.List;

public class CubeGO
    extends InOutGO
{
    public CubeGO()
    {
        // Initialize inputs/outputs.
        m_Ins.add(new In("data", 0.5));
        m_Outs.add(new Out("data", 0.5));

        // Set text labels.
        m_Text = InitialText.CubeGO();
    }

    public DataSchema getDataSchema()
    {
        // Returns the upstream node's schema, or null when getInput finds no single flow or that
        // node has no schema.
        InOutGO input = getInput();
        if (input != null) {
            return input.getSchema();
        }
        return null;
    }
    
    public InOutGO getInput()
    {
        List<DataFlowGO> flowGOs = getFlowGOs(getIn("data"));
        // Exactly one incoming flow is required; zero or several give null.
        if (flowGOs.size() == 1) {
            return (InOutGO)flowGOs.get(0).getStartGO();
        }
        return null;
    }
    
    public DataSchema getCachedSchema()
    {
        // The cache is loaded from the owned SchemaNode on first use. When no SchemaNode is owned,
        // the field stays null and each call searches again.
        if (m_CachedSchema == null) {
            extractCachedSchema();
        }
        return m_CachedSchema;
    }

    public DataSchema getSchema()
    {
        // The upstream schema only acts as a gate; the value returned is the cached one. A cube
        // without a single upstream source returns null even when a schema is cached.
        if (getDataSchema() != null) {
            if (m_CachedSchema == null) {
                extractCachedSchema();
            }
            return m_CachedSchema;
        }
        return null;
    }
    
    public void setCachedSchema(DataSchema schema)
    {
        // Any SchemaNode already owned is disconnected before the new one is attached. Passing
        // null just removes it and clears the cache.
        SchemaNode snode = (SchemaNode)getNode(SchemaNode.class);
        if (snode != null) {
            snode.disconnect();
        }
        if (schema != null) {
            snode = new SchemaNode(schema);
            connectTo(snode, RelType.Owns);
        }
        m_CachedSchema = schema;
    }
    
    public void buildParameters(ArgumentMap pm)
    {
        // Parameters come only from the single upstream flow; with zero or several flows nothing
        // is added.
        List<DataFlowGO> flowGOs = getFlowGOs(getIn("data"));
        if (flowGOs.size() == 1) {
            flowGOs.get(0).buildParameters(pm);
        }
    }
    
    // Dimensions

    public void removeAllDimensions()
    {
        // Disconnecting the holder drops all of its dimensions at once; the next addDimension
        // creates a fresh holder.
        DimensionHolder dh = (DimensionHolder)getNode(DimensionHolder.class);
        if (dh != null) {
            dh.disconnect();
        }
    }
    
    public void addDimension(String column, SortNode[] sorts)
    {
        DimensionHolder dh = (DimensionHolder)getNode(DimensionHolder.class);
        // The holder is created on the first dimension and owned by this node.
        if (dh == null) {
            dh = new DimensionHolder();
            connectTo(dh, RelType.Owns);
        }
        DimensionNode dim = new DimensionNode(column, sorts);
        // Each call adds a new DimensionNode, so adding the same column twice gives two
        // dimensions.
        dh.connectTo(dim, RelType.Owns);
    }
    
    public int getDimensionCount()
    {
        DimensionHolder dh = (DimensionHolder)getNode(DimensionHolder.class);
        // No holder means no dimension has been added since creation or the last
        // removeAllDimensions.
        if (dh == null)
            return 0;
        return dh.getOutRelCol(RelType.Owns).getCount();
    }
    
    public DimensionNode getDimension(int index)
    {
        // Callers must check getDimensionCount() first: the holder is assumed to exist, and index
        // must lie within its children.
        DimensionHolder dh = (DimensionHolder)getNode(DimensionHolder.class);
        return (DimensionNode)dh.getChildArray()[index];
    }

    // Measures
    
    public void removeAllMeasures()
    {
        // Disconnecting the holder drops every measure at once; addMeasure recreates it.
        MeasureHolder mh = (MeasureHolder)getNode(MeasureHolder.class);
        if (mh != null) {
            mh.disconnect();
        }
    }
    
    public void addMeasure(String name, String column, String aggrFcn)
    {
        // Like addDimension, the holder is created lazily and each call appends a new MeasureNode.
        MeasureHolder mh = (MeasureHolder)getNode(MeasureHolder.class);
        if (mh == null) {
            mh = new MeasureHolder();
            connectTo(mh, RelType.Owns);
        }
        mh.connectTo(new MeasureNode(name, column, aggrFcn), RelType.Owns);
    }

    public int getMeasureCount()
    {
        MeasureHolder mh = (MeasureHolder)getNode(MeasureHolder.class);
        if (mh == null)
            return 0;
        return mh.getOutRelCol(RelType.Owns).getCount();
    }

    public MeasureNode getMeasure(int index)
    {
        // Callers must check getMeasureCount() first: the holder is assumed to exist, and index
        // must lie within its children.
        MeasureHolder mh = (MeasureHolder)getNode(MeasureHolder.class);
        return (MeasureNode)mh.getChildArray()[index];
    }

    // Properties
    
    public boolean isCollapseRows()
    {
        // Each getter and setter pair below reads and writes one Cube_* user property, so these
        // settings live with the node's other properties.
        return isUserProperty("Cube_CollapseRows");
    }

    public void setCollapseRows(boolean collapse)
    {
        setUserProperty("Cube_CollapseRows", collapse);
    }
    
    public boolean isCollapseColumns()
    {
        return isUserProperty("Cube_CollapseColumns");
    }
    
    public void setCollapseColumns(boolean collapse)
    {
        setUserProperty("Cube_CollapseColumns", collapse);
    }
    
    public boolean isKeepRowTotals()
    {
        return isUserProperty("Cube_KeepRowTotals");
    }
    
    public void setKeepRowTotals(boolean keep)
    {
        setUserProperty("Cube_KeepRowTotals", keep);
    }
    
    public boolean isKeepColumnTotals()
    {
        return isUserProperty("Cube_KeepColumnTotals");
    }
    
    public void setKeepColumnTotals(boolean keep)
    {
        setUserProperty("Cube_KeepColumnTotals", keep);
    }
    
    public boolean isShowColumnTotalsAfterDetails()
    {
        return isUserProperty("Cube_ShowColumnTotalsAfterDetails");
    }
    
    public void setShowColumnTotalsAfterDetails(boolean show)
    {
        setUserProperty("Cube_ShowColumnTotalsAfterDetails", show);
    }
    
    public boolean isShowRowTotalsAfterDetails()
    {
        return isUserProperty("Cube_ShowRowTotalsAfterDetails");
    }
    
    public void setShowRowTotalsAfterDetails(boolean show)
    {
        setUserProperty("Cube_ShowRowTotalsAfterDetails", show);
    }
    
    public void setRowTitle(String title)
    {
        setUserProperty("Cube_RowTitle", title);
    }
    
    public void setColumnTitle(String title)
    {
        setUserProperty("Cube_ColumnTitle", title);
    }
    
    public String getRowTitle()
    {
        return getUserProperty("Cube_RowTitle");
    }
    
    public String getColumnTitle()
    {
        return getUserProperty("Cube_ColumnTitle");
    }
    
    // Implementation

    private void extractCachedSchema()
    {
        // Leaves m_CachedSchema untouched when no SchemaNode is owned.
        SchemaNode snode = (SchemaNode)getNode(SchemaNode.class);
        if (snode != null) {
            m_CachedSchema = snode.getSchema();
        }
    }
    
    private Node getNode(Class<?> type)
    {
        // Matches the exact runtime class, so an owned subclass of the requested type is not
        // found. The first match among the owned children is returned.
        for (Node node : getOutRelCol(RelType.Owns).getTargetElements()) {
            if (node.getClass().equals(type))
                return node;
        }
        return null;
    }

    // Data members
    
    private DataSchema m_CachedSchema;

    // Types
    
    public static class DimensionHolder
        extends Node
    {
    }
    
    /**
     * Grouping node, owned by the cube, whose owned children are MeasureNode entries.
     */
    public static class MeasureHolder
        extends Node
    {
    }
    
    // Statics
    
    static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CubeGO.class);
}
