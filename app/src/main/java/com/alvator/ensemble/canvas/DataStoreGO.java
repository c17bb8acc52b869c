/*
 * Sink node with one "save" input that sends upstream data to a store chosen by DataStore_Type.
 * initNode fills in default settings for every store kind. buildParameters collects parameters
 * from the upstream flow and from the settings of the chosen kind only. The schema is the single
 * upstream schema minus the names listed in DataStore_Discard.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.datasource.composite.DataStoreRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataStoreGO
    extends InOutGO
{
    public DataStoreGO()
    {
        // Setup inputs/outputs.
        m_Ins.add(new In("save", 0.5));

        // Set text labels.    
        m_Text = InitialText.DataStoreGO();

        // Set default properties.
        initNode(this);
    }

    /**
     * Takes any Node, so nodes that are not DataStoreGO can get the same defaults. The type starts
     * as "None", and each store kind's settings share a key prefix.
     */
    public static void initNode(Node node)
    {
        node.setUserProperty("DataStore_Type", "None");

        node.setUserProperty("CSV_URL", "");

        node.setUserProperty("Excel_URL", "");
        node.setUserProperty("Excel_FirstRowHeader", "Yes");
        node.setUserProperty("Excel_SheetGroupLevel", "0");

        node.setUserProperty("XML_URL", "");

        node.setUserProperty("CSV_Separator", "Comma");
        node.setUserProperty("CSV_Qualifier", "None");
        node.setUserProperty("CSV_Append", "No");

        node.setUserProperty("XLSX_URL", "");
        node.setUserProperty("XLSX_FirstRowHeader", "Yes");
        node.setUserProperty("XLSX_SheetGroupLevel", "0");
        node.setUserProperty("XLSX_Password", "");

        node.setUserProperty("JDBC_Password", "");
        node.setUserProperty("JDBC_TableName", "");
        node.setUserProperty("JDBC_URL", "");
        node.setUserProperty("JDBC_User", "");
        node.setUserProperty("JDBC_AutoCommit", "No");

        node.setUserProperty("XML_XSLT", "");
    }
    
    // Element tag

    public String getTagName()
    {
        return "datastore";
    }

    // Parameters
    
    public void buildParameters(ArgumentMap pm)
    {
        // Upstream parameters are gathered first, and only when exactly one flow feeds "save".
        List<DataFlowGO> flowGOs = getFlowGOs(getIn("save"));
        if (flowGOs.size() == 1) {
            flowGOs.get(0).buildParameters(pm);
        }
        String type = getType();
        // For a custom Java store, the class name replaces the type when the key prefix is looked
        // up.
        if ("Custom Java DataStore".equals(type)) {
            type = getUserProperty("Java_ClassName");
        }
        String prefix = DataStoreRegistry.getPrefix(type);
        Map<String,String> props = getUserProperties();
        // Only settings whose keys start with the chosen store's prefix are scanned, so defaults
        // for other kinds add no parameters. For example, a prefix of "JDBC_" would pick JDBC_URL
        // and JDBC_User but not CSV_URL.
        for (String key : props.keySet()) {
            if (key.startsWith(prefix) && ! excludeKey(key)) {
                pm.extractParameters(props.get(key));
            }
        }
    }
    
    protected boolean excludeKey(String key)
    {
        // Excel_SheetName is the only key kept out here, whatever the store type; subclasses can
        // override this to skip more keys.
        if ("Excel_SheetName".equals(key)) {
            return true;
        }
        return false;
    }
    
    // Schema operations

    public DataSchema getSchema()
    {
        DataSchema sch = getSaveSchema();
        // Without a single upstream schema the result is null; otherwise the discarded names are
        // dropped through SchemaBuilder.
        if (sch == null) {
            return null;
        }
        SchemaBuilder sb = new SchemaBuilder(sch);
        Set<String> set = GOUtil.getDiscardSet(this, "DataStore_Discard");
        sb.discard(set);
        return sb.getSchema();
    }

    public DataSchema getSaveSchema()
    {
        List<DataFlowGO> flowGOs = getFlowGOs(getIn("save"));
        // Zero flows into "save", or more than one, give null.
        if (flowGOs.size() == 1) {
            InOutGO start = (InOutGO)flowGOs.get(0).getStartGO();
            return start.getSchema();
        }
        return null;
    }
    
    // Properties

    public String getType()
    {
        return getUserProperty("DataStore_Type");
    }
    
    public void setType(String type)
    {
        setUserProperty("DataStore_Type", type);
    }
}
