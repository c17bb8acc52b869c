/*
 * Builds a GroupDataSource2 for a sort node over the data source of the one flow on its "data"
 * port. Each sort row adds its group definition in row order, then the node's extract value is
 * set, and the source is registered under the node's id.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.DataSchema;
import com.alvator.data2.grouping.GroupDataSource2;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.SortGO;

import java.util.List;

public class SortBuilder {

    public void build(BuildContext context, InOutGO diagramGO) {
        SortGO sortGO = (SortGO)diagramGO;
        String parentKeyType = null;
        DataSchema parentSchema = null;
        List flowList = sortGO.getFlowGOs(sortGO.getIn("data"));
        // Zero or several incoming flows, or a flow without a schema, leave the node unregistered.
        if (flowList.size() == 1) {
            DataFlowGO dataFlowGO = (DataFlowGO)flowList.get(0);
            InOutGO parentGO = (InOutGO)dataFlowGO.getStartGO();
            context.addGO(parentGO);
            parentKeyType = context.getNodeId(parentGO);
            parentSchema = dataFlowGO.getSchema();
        } 
        if (parentKeyType == null || parentSchema == null)
            return;
        String keyType = context.getNodeId(sortGO);
        GroupDataSource2 groupDataSource = new GroupDataSource2(keyType, context.getDataSource(parentKeyType)); 
        int sortCount = sortGO.getSortCount();
        // Group definitions are applied in sort-row order, so row 0 is grouped first.
        for (int index = 0; index < sortCount; ++index) {         
            groupDataSource.group(sortGO.getSort(index).getGroupDefinition());
        }  
        // Set after all group definitions, from the sort node's extract value.
        groupDataSource.setExtract(sortGO.getExtractValue());
        context.addDataSource(sortGO, keyType, groupDataSource);                
    }
}
