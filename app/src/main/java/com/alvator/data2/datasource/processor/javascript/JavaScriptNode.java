/*
 * A processor node that keeps the five stage scripts as user properties, keyed by the constants at
 * the end, and holds its output schema as an owned SchemaNode in the graph. The schema is cached
 * in a field, which setSchema keeps in step with the graph and getSchema fills lazily.
 */
package com.alvator.data2.datasource.processor.javascript;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.ensemble.canvas.SchemaNode;

public class JavaScriptNode extends ProcessorNode
{
    private DataSchema m_CachedSchema;

    public String getStartData() {
        return getUserProperty(START_DATA);
    }

    public void setStartData(String script) {
        setUserProperty(START_DATA, script);
    }

    public String getStartGroup() {
        return getUserProperty(START_GROUP);
    }

    public void setStartGroup(String script) {
        setUserProperty(START_GROUP, script);
    }

    public String getProcessRecord() {
        return getUserProperty(PROCESS_RECORD);
    }

    public void setProcessRecord(String script) {
        setUserProperty(PROCESS_RECORD, script);
    }

    public String getEndGroup() {
        return getUserProperty(END_GROUP);
    }

    public void setEndGroup(String script) {
        setUserProperty(END_GROUP, script);
    }

    public String getEndData() {
        return getUserProperty(END_DATA);
    }

    public void setEndData(String script) {
        setUserProperty(END_DATA, script);
    }

    public String getProcessorType()
    {
        return "JavaScript";
    }

    /**
     * The input schema is ignored, so the output schema is whatever was set and does not follow
     * upstream changes.
     */
    public DataSchema getSchema(DataSchema inputSchema)
    {
        return getSchema();
    }

    public DataSchema getSchema()
    {
        // The cache is filled from the owned SchemaNode on first use; if none exists it stays
        // null, and the graph is searched again on each call.
        if (m_CachedSchema == null) {
            extractCachedSchema();
        }
        return m_CachedSchema;
    }

    public void setSchema(DataSchema schema)
    {
        // Any existing SchemaNode is disconnected first, so at most one is owned at a time through
        // this method; a null schema just removes it.
        SchemaNode node = (SchemaNode)getNode(SchemaNode.class);
        if (node != null) {
            node.disconnect();
        }
        if (schema != null) {
            connectTo(new SchemaNode(schema), RelType.Owns);
        }

        // The cache is set directly, so the next getSchema needs no graph lookup.
        m_CachedSchema = schema;
    }

    private void extractCachedSchema()
    {
        SchemaNode node = (SchemaNode)getNode(SchemaNode.class);
        if (node != null) {
            m_CachedSchema = node.getSchema();
        }
    }

    private Node getNode(Class<?> clazz)
    {
        for (Node node : getOutRelCol(RelType.Owns).getTargetElements()) {
            // Only an exact class match counts, so a subclass of SchemaNode is not found, and the
            // first match wins.
            if (node.getClass().equals(clazz)) {
                return node;
            }
        }
        return null;
    }

    /**
     * These are the user property keys, and the same strings are used as script names when
     * compiling.
     */
    public static final String START_DATA = "startData";
    public static final String START_GROUP = "startGroup";
    public static final String PROCESS_RECORD = "processRecord";
    public static final String END_GROUP = "endGroup";
    public static final String END_DATA = "endData";
}
