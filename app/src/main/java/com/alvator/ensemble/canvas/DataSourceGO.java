/*
 * Source node with one "data" output that stands for the data source named by the DataSource
 * property. Its schema is the loaded schema for that name, minus the names listed in
 * DataSource_Discard. Its parameters come from the values of owned ParameterNode children.
 * getDataSource resolves the name through the DataSourceManager registered with Elixir.
 */
package com.alvator.ensemble.canvas;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.SchemaBuilder;
import com.alvator.ensemble.LoadSchema;

import java.util.Set;

public class DataSourceGO
    extends InOutGO
{
    public DataSourceGO()
    {
        // Initialize inputs/outputs.
        m_Outs.add(new Out("data", 0.5));
        
        // Set text labels.
        m_Text = InitialText.DataSourceGO();
    }
    
    // Schema operations

    public DataSchema getSchema()
    {
        DataSchema orig = getOriginalSchema();
        // With no loadable schema for the name, null is returned and the discard step is skipped.
        if (orig == null)
            return null;

        SchemaBuilder sb = new SchemaBuilder(orig);
        Set<String> set = GOUtil.getDiscardSet(this, "DataSource_Discard");
        sb.discard(set);
        return sb.getSchema();
    }

    public String getDSName()
    {
        return getUserProperty("DataSource");
    }
    
    public DataSchema getOriginalSchema()
    {
        return LoadSchema.getSchemaJ(getDSName());
    }
    
    public IDataSource getDataSource()
    {
        IDataSource ds = null;
        
        // Resolve the data source if a name is given.
        
        String dsName = getDSName();
        if (dsName != null) {
            // No name or no manager yields null; only the missing-manager case is logged.
            DataSourceManager dm = Elixir.get(DataSourceManager.class);
            if (dm != null) {
                ds = dm.getDataSource(dm, dsName);
            } else {
                m_Log.info("No DataSourceManager available to resolve " + dsName);
            }
        }
        return ds;
    }
    
    public void buildParameters(ArgumentMap pm)
    {
        // Each parameter value is passed to extractParameters, in the order of the owned
        // relationships.
        int count = getParameterCount();
        for (int i = 0; i < count; i++) {
            pm.extractParameters(getParameter(i).getValue());
        }
    }
    
    // Data source parameters

    public void removeAllParameters()
    {
        // Removes every owned relationship, not just those to ParameterNode; the count and index
        // methods below also treat every owned node as a parameter.
        removeOutRelationships(RelType.Owns);
    }
    
    public void addParameter(String name, String value)
    {
        ParameterNode pn = new ParameterNode(name, value);
        connectTo(pn, RelType.Owns);
    }
    
    public int getParameterCount()
    {
        return getOutRelCol(RelType.Owns).getCount();
    }
    
    public ParameterNode getParameter(int index)
    {
        // index must be below getParameterCount(), and the owned node found there is cast to
        // ParameterNode.
        return (ParameterNode)getOutRelCol(RelType.Owns).getItem(index).getDestination();
    }

    // Statics

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataSourceGO.class);
}
