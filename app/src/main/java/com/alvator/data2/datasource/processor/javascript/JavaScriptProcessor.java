/*
 * A processor that runs JavaScript over pushed data. It loads and saves its stage scripts and
 * output schema under a javascript child element, collects parameters referenced in the scripts,
 * and on push wraps the target in a JSDataListener before asking its parent to push. The schema
 * field and the node's schema are set together in loadFrom and setProcessorNode.
 */
package com.alvator.data2.datasource.processor.javascript;

import com.alvator.arch.IAdaptable;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.data2.datasource.processor.BasicProcessor;
import com.alvator.data2.datasource.processor.ProcessorNode;
import com.alvator.jdom.Element;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class JavaScriptProcessor extends BasicProcessor
{
    private JavaScriptNode m_Node;
    private DataSchema m_Schema;

    @Override
    public ProcessorNode getProcessorNode()
    {
        return m_Node;
    }

    @Override
    public void loadFrom(Element element) throws IOException
    {
        String type = element.getAttributeValue("type");
        // The type attribute must match getType, so an element saved by a different processor kind
        // is rejected before any parsing.
        if (!getType().equals(type)) {
            throw new IOException("Type "+getType()+" expected. Got "+type);
        }

        Element scriptsElement = element.getChild("javascript", Data2Constants.NS_DATASOURCE);
        // A new node replaces any earlier one, so loading discards unsaved edits made to the
        // previous node.
        m_Node = new JavaScriptNode();
        m_Node.setStartData(getScript(scriptsElement, "start-data"));
        m_Node.setStartGroup(getScript(scriptsElement, "start-group"));
        m_Node.setProcessRecord(getScript(scriptsElement, "process-record"));
        m_Node.setEndGroup(getScript(scriptsElement, "end-group"));
        m_Node.setEndData(getScript(scriptsElement, "end-data"));
        // The schema is null when there is no schema child, which leaves the node without a
        // SchemaNode.
        m_Schema = readSchema(scriptsElement);
        m_Node.setSchema(m_Schema);
    }

    @Override
    public void saveTo(Element element)
    {
        element.setAttribute("type", getType());

        // The javascript element is always written, and it stays empty when there is no node and
        // no schema.
        Element scriptsElement = new Element("javascript", Data2Constants.NS_DATASOURCE);
        if (m_Node != null) {
            setScript(scriptsElement, "start-data", m_Node.getStartData());
            setScript(scriptsElement, "start-group", m_Node.getStartGroup());
            setScript(scriptsElement, "process-record", m_Node.getProcessRecord());
            setScript(scriptsElement, "end-group", m_Node.getEndGroup());
            setScript(scriptsElement, "end-data", m_Node.getEndData());
        }
        if (m_Schema != null) {
            writeSchema(scriptsElement, m_Schema);
        }

        element.addContent(scriptsElement);
    }

    @Override
    public void setProcessorNode(ProcessorNode node) {
        m_Node = (JavaScriptNode)node;
        // Taking the schema from the node keeps getSchema and newRecordInstance in step with it.
        m_Schema = m_Node.getSchema();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getName() {
        return "JavaScriptProcessor";
    }

    @Override
    public List<Parameter> getParameters()
    {
        if (m_Node != null) {
            // All five scripts feed one ArgumentMap, so getParameters reports the parameters found
            // across every stage.
            ArgumentMap map = new ArgumentMap();
            map.extractParameters(m_Node.getStartData());
            map.extractParameters(m_Node.getStartGroup());
            map.extractParameters(m_Node.getProcessRecord());
            map.extractParameters(m_Node.getEndGroup());
            map.extractParameters(m_Node.getEndData());
            return map.getParameters();
        }
        return Collections.emptyList();
    }

    @Override
    public DataSchema getSchema() {
        return m_Schema;
    }

    @Override
    public String getType() {
        return "JavaScript";
    }

    @Override
    public void pushTo(PushContext context, DataListener target)
    {
        // A new listener, and so a freshly compiled set of scripts, is made for each push, using
        // this push's context.
        JSDataListener dataListener = new JSDataListener(this, context, target);
        // The parent pushes into the script listener, and the scripts decide what reaches target.
        m_Parent.pushTo(context, dataListener);
    }

    public DataRecord newRecordInstance()
    {
        // The array is sized to the output schema with every slot null, so this needs a schema to
        // have been set.
        Object[] data = new Object[m_Schema.getColumnCount()];
        return new DataRecord(m_Schema, data);
    }

    @Override
    public <T> T getAdapter(Class<T> adapter)
    {
        if (adapter == IAdaptable.class) {
            return adapter.cast(this);
        }
        else if (adapter == IDataSource.class) {
            // Adapting to IDataSource returns the owner, not this processor.
            return adapter.cast(m_Owner);
        }
        return null;
    }

    private DataSchema readSchema(Element element)
    {
        DataSchema schema = null;
        Element schemaElement = element.getChild("schema", Data2Constants.NS_DATASOURCE);
        if (schemaElement != null) {
            schema = DataSourceDefinition.loadSchema(schemaElement);
        }
        return schema;
    }

    private void writeSchema(Element element, DataSchema schema)
    {
        DataSourceDefinition.saveSchema(schema, element);
    }

    private String getScript(Element element, String name)
    {
        String script = null;
        Element scriptElement = element.getChild(name, Data2Constants.NS_DATASOURCE);
        if (scriptElement != null) {
            // Raw text keeps whitespace, including newlines, so line comments and string
            // whitespace in a script survive a load.
            script = scriptElement.getText();
        }
        return script;
    }

    /**
     * Empty scripts are left out, so on reload getScript returns null for them and that stage
     * compiles to no script.
     */
    private void setScript(Element element, String name, String script)
    {
        if (StringUtil.notEmpty(script)) {
            Element scriptElement = new Element(name, Data2Constants.NS_DATASOURCE);
            scriptElement.setText(script);
            element.addContent(scriptElement);
        }
    }
}
