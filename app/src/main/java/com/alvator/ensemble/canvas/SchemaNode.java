/*
 * Stores a DataSchema as a graph. This node holds case sensitivity and the date, time and
 * timestamp formats, and owns one ItemNode per column. Each ItemNode owns one AttributeNode per
 * column attribute. The constructor breaks a schema into this tree and getSchema builds a schema
 * back from it, so the tree can be saved through node properties and turned back into a schema.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.DataAttribute;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.SchemaBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchemaNode extends Node {

    private boolean m_IsCaseSensitive;
    private String m_DateFormat;
    private String m_TimeFormat;
    private String m_TimestampFormat;

    public SchemaNode() {
    }

    /**
     * Each column becomes an owned ItemNode, connected in column order along with its name, type
     * and attributes.
     */
    public SchemaNode(DataSchema schema) {
        m_IsCaseSensitive = schema.isCaseSensitive();
        m_DateFormat = schema.getDateFormat();
        m_TimeFormat = schema.getTimeFormat();
        m_TimestampFormat = schema.getTimestampFormat();
        int count = schema.getColumnCount();
        for (int i=0; i<count; i++) {
            connectTo(new ItemNode(schema.getColumnName(i),
                                     schema.getColumnType(i),
                                     schema.getAttributes(i)), RelType.Owns);
        }
    }

    /**
     * Columns come from the owned ItemNodes in the order the relationship collection lists them.
     * The formats are set after building, because the builder takes only case sensitivity.
     */
    public DataSchema getSchema() {
        SchemaBuilder builder = new SchemaBuilder(m_IsCaseSensitive);
        RelCol relCol = getOutRelCol(RelType.Owns);
        List<Node> nodeList = relCol.getTargetElements();
        for (Node node: nodeList) {
            ItemNode itemNode = (ItemNode) node;
            builder.add(itemNode.getName(),
                        itemNode.getType(),
                        itemNode.getAttributes());
        }
        DataSchema schema = builder.getSchema();
        schema.setDateFormat(m_DateFormat);
        schema.setTimeFormat(m_TimeFormat);
        schema.setTimestampFormat(m_TimestampFormat);
        return schema;
    }

    /**
     * Case sensitivity is stored as "Yes" or "No". The format values stay null unless set by the
     * schema constructor or setProperty.
     */
    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = super.getProperties();

        result.put("CaseSensitive", m_IsCaseSensitive ? "Yes" : "No");
        result.put("DateFormat", m_DateFormat);
        result.put("TimeFormat", m_TimeFormat);
        result.put("TimestampFormat", m_TimestampFormat);

        return result;
    }

    /**
     * Only the exact string "Yes" restores case sensitivity, so "yes", "true" or null all give
     * false.
     */
    @Override
    public void setProperty(String name, String value) {
        if (name.equals("CaseSensitive"))
            m_IsCaseSensitive = "Yes".equals(value);
        else if (name.equals("DateFormat"))
            m_DateFormat = value;
        else if (name.equals("TimeFormat"))
            m_TimeFormat = value;
        else if (name.equals("TimestampFormat"))
            m_TimestampFormat = value;
        else
            super.setProperty(name, value);
    }

    /**
     * One column, holding its name and type, with its attributes kept as owned AttributeNodes
     * rather than fields.
     */
    public static class ItemNode extends Node {

        private String m_Name;
        private DataType m_Type;

        public ItemNode() {
        }

        /**
         * A null attribute set gives a column with no attribute nodes.
         */
        public ItemNode(String name, DataType type, DataAttributes attributes) {
            m_Name = name;
            m_Type = type;
            if (attributes != null) {
                for (DataAttribute attr: attributes.getAttributes())
                    connectTo(new AttributeNode(attr), RelType.Owns);
            }
        }

        /**
         * Same as the constructor above, but for a plain attribute list, and null again means no
         * attributes.
         */
        public ItemNode(String name, DataType type, List<DataAttribute> attributes) {
            m_Name = name;
            m_Type = type;
            if (attributes != null) {
                for (DataAttribute attr: attributes)
                    connectTo(new AttributeNode(attr), RelType.Owns);
            }
        }

        public String getName() {
            return m_Name;
        }

        public DataType getType() {
            return m_Type;
        }

        /**
         * Builds a new DataAttributes from the owned attribute nodes on every call. A column
         * without attributes yields an empty set, not null.
         */
        public DataAttributes getAttributes() {
            RelCol relCol = getOutRelCol(RelType.Owns);
            List<DataAttribute> attrList = new ArrayList<>();
            for (int i=0, n=relCol.getCount(); i<n; i++)
                attrList.add(((AttributeNode)relCol.getItem(i).getDestination()).getDataAttribute());
            return new DataAttributes(attrList);
        }

        /**
         * The type is stored by its type name and read back through DataType.getInstance, so those
         * two must round-trip. m_Type must be set before this is called.
         */
        @Override
        public Map<String, String> getProperties() {
            Map<String, String> result = super.getProperties();

            result.put("Name", m_Name);
            result.put("Type", m_Type.getTypeName());

            return result;
        }

        @Override
        public void setProperty(String name, String value) {
            if (name.equals("Name"))
                m_Name = value;
            else if (name.equals("Type"))
                m_Type = DataType.getInstance(value);
            else
                super.setProperty(name, value);
        }

    }

}
