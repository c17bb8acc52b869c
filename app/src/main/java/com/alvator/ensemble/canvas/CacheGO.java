/*
 * Pass-through step with one "data" input and one "data" output. Its schema is the upstream node's
 * schema, and its parameters are the upstream flow's parameters plus any found in the
 * Cache_Filename property. The defaults are an expiry of 0 and a mode of "Cache".
 */
package com.alvator.ensemble.canvas;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;

import java.util.List;

public class CacheGO
    extends InOutGO
{
    public CacheGO()
    {
        // Initialize inputs/outputs.
        m_Ins.add(new In("data", 0.5));
        m_Outs.add(new Out("data", 0.5));
        
        // Set text labels.
        m_Text = InitialText.CacheGO();

        // Set properties.
        setUserProperty("Cache_Expiry", String.valueOf(0));
        setUserProperty("Cache_Mode", "Cache");
    }
    
    // Schema operations

    public DataSchema getSchema()
    {
        List<DataFlowGO> flowGOs = getFlowGOs(getIn("data"));
        // With zero incoming flows, or more than one, the cache has no schema and returns null.
        if (flowGOs.size() == 1) {
            InOutGO start = (InOutGO)flowGOs.get(0).getStartGO();
            return start.getSchema();
        }
        return null;
    }
    
    public void buildParameters(ArgumentMap pm)
    {
        List<DataFlowGO> flowGOs = getFlowGOs(getIn("data"));
        if (flowGOs.size() == 1) {
            flowGOs.get(0).buildParameters(pm);
        }
        // This runs even without a single upstream flow, so the filename's parameters are always
        // collected.
        pm.extractParameters(getUserProperty("Cache_Filename"));
    }
}
