/*
 * Resolves the substitution references named in its own header comment, for the ArgumentMap
 * callback. getValue first follows an optional @alias through the Config tree, then strips an
 * optional %format| prefix. It then tries, in order, a script (=…), a table:column reference, a
 * count/average/sum aggregate or a column of the current record, and finally the local parameters
 * map. The DocRenderContext supplies the table position, script evaluation and logging, while the
 * Processor builds any other table that is referenced. Failures are logged and give null, "" or an
 * "Error: …" string depending on the branch.
 */
package com.alvator.opc.docprocessor;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.js.ScriptException;

import java.util.Map;

/**
 * This class implements substitutions in attribute values and text
 * replacement inside paragraphs. Attribute values use {&hellip;};
 * examples are&hellip;
 *
 * <pre>
 * {@<i>alias</i>}
 * {%<i>format</i>|<i>column</i>}
 * {<i>column</i>}
 * {<i>table</i>:<i>column</i>}
 * {sum(<i>column</i>)}
 * {=<i>script</i>}
 * {%<i>format</i>|=<i>script</i>}
 * </pre>
 *
 * Substitution values in attribute values
 * have a ${&hellip;} form; examples are&hellip;
 *
 * <pre>
 *
 * ${<i>column</i>}
 * nnn${<i>column</i>}nnn
 * ${=<i>script</i>}
 * ${%<i>format</i>|=<i>script</i>}
 * </pre>
 *
 */

public class Callback implements ArgumentMap.ICallback
{
    public Callback(Processor processor, DocRenderContext context, Config config, Map<String,String> localParams)
    {
        m_Processor   = processor;
        m_Context     = context;
        m_Config      = config;
        m_LocalParams = localParams;
    }

    /**
     * Order matters: the alias is resolved first, so alias text may itself carry a format or a
     * script. For example "%.2f|=a*b" gives format "%.2f" and evaluates "a*b".
     */
    public String getValue(String ref, String args)
    {
        String resolvedRef = ref;

        // If there's an alias, dereference it:
        //
        if (resolvedRef.startsWith("@")) {
            // "@total" becomes the config path /Elx/@/total, and that node's child text replaces
            // the reference for all later steps.
            String deref = "/Elx/@/" + resolvedRef.substring(1);
            Node od = m_Config.getNode(deref);
            if (od == null) {
                m_Context.error("Error in alias, can't find " + deref);
                return "";
            } else {
                resolvedRef = od.getChildText();
            }
        }

        //
        //  Look for an optional format descriptor
        //
        String format = "%s";
        
        if (resolvedRef.startsWith("%")) {
            // A format is taken only when a "|" follows it: "%d|qty" gives format "%d" and
            // reference "qty". Without "|", the whole "%…" text stays the reference and the format
            // stays "%s".
            int pos = resolvedRef.indexOf("|");
            if (pos > 0) {
                format = resolvedRef.substring(0, pos);
                resolvedRef = resolvedRef.substring(pos + 1);
            }
        }

        if (resolvedRef.startsWith("=")) {

            //
            //  The resolved reference starts with =, which we take to be a
            //  Javascript expression.
            //
            try {
                String purpose = "script substitution";

                Object value =
                    m_Context.evaluate(purpose,
                                   resolvedRef.substring(1));
                return String.format(format, value);
            } catch (ScriptException e) {
                m_Context.error("Error in script substitution \""
                                + resolvedRef + "\": " + e);
                // A failed script gives null, unlike the "" returned for a missing alias.
                return null;
            }
        }

        // The script check runs first, so a ':' inside a script is never split. "orders:total"
        // gives table "orders" and column "total".
        int crossTableNameEnd = resolvedRef.indexOf(":");
        if (crossTableNameEnd >= 0) {
            String crossTableName =
                resolvedRef.substring(0, crossTableNameEnd);
            String crossTableColumn =
                resolvedRef.substring(crossTableNameEnd + 1);

            //
            //  A reference to a table other than the current one: build
            //  it, register it with the context and look up the value
            //
            if (!crossTableName.equals(m_Context.getCurrentTableName())) {
                try {
                    DataTable crossTable =
                        m_Processor.buildTable(this, crossTableName);
                    m_Context.addTable(crossTableName, crossTable);
                    return m_Context.getValue(format, crossTableName, crossTableColumn);
                } catch (DataException ex) {
                    // A build failure is returned as visible text rather than null.
                    return "Error: " + ex;
                }
            }
            // The named table is the current one, so only the column is looked up against the
            // current record.
            resolvedRef = crossTableColumn;
        }

        if (m_Context.hasTable()) {
            // Only the function name is matched case-insensitively; the original reference is
            // passed on so column names keep their case. Aggregate names win over a column with
            // the same spelling.
            String m = resolvedRef.toLowerCase();
            if (m.startsWith("count("))
                return count(format,resolvedRef);
            else if (m.startsWith("average("))
                return average(format,resolvedRef);
            else if (m.startsWith("sum("))
                return sum(format,resolvedRef);
        
            TablePos tablePos = m_Context.getTablePos();
            DataSchema schema = tablePos.getSchema();
            
            int col = schema.getColumnIndex(resolvedRef);
            if (col >= 0) {
                DataType type   = schema.getColumnType(col);
                Object   object = tablePos.getRecord().getData(col);
                // With the default format, the schema's type-aware formatting is used instead of
                // String.format.
                if ("%s".equals(format))
                    return schema.format(type,object);
                return String.format(format,object);
            }
        }
        // Reached when no table is in scope or the current schema has no such column.
        if (m_LocalParams.containsKey(resolvedRef)) {
            if ("%s".equals(format))
                return m_LocalParams.get(resolvedRef);
            return String.format(format, m_LocalParams.get(resolvedRef));
        }
        m_Context.warn("Can't substitute \""+resolvedRef+"\"");
        return null;
    }
    
    /**
     * substring(6) skips "count(", and a trailing ")" is dropped: "count(qty)" becomes "qty".
     */
    private String count(String format, String resolvedRef) {
        String column = resolvedRef.substring(6).trim();
        if (column.endsWith(")"))
            column = column.substring(0,column.length()-1);
        
        TablePos tablePos = m_Context.getTablePos();
        DataSchema schema = tablePos.getSchema();
        
        int col = schema.getColumnIndex(column);
        if (col >= 0) {
            DataTable t = tablePos.table;
            // Counts over the current position's group; this result is never passed through schema
            // formatting.
            Long result = t.count(tablePos.group, col);
            if ("%s".equals(format))
                return String.valueOf(result);
            return String.format(format,result);
        }
        m_Context.error("Unable to count \""+column+"\"");
        return null;
    }
    
    private String average(String format, String resolvedRef) {
        // 8 is the length of "average(". The default format formats the result with the column's
        // own type.
        String column = resolvedRef.substring(8).trim();
        if (column.endsWith(")"))
            column = column.substring(0,column.length()-1);
        
        TablePos tablePos = m_Context.getTablePos();
        DataSchema schema = tablePos.getSchema();
        
        int col = schema.getColumnIndex(column);
        if (col >= 0) {
            DataTable t = tablePos.table;
            Number result = t.average(tablePos.group, col);
            if ("%s".equals(format))
                return schema.format(schema.getColumnType(col), result);
            return String.format(format,result);
        }
        m_Context.error("Unable to average \""+column+"\"");
        return null;
    }
    
    private String sum(String format, String resolvedRef) {
        // 4 is the length of "sum(". Parsing and formatting follow average.
        String column = resolvedRef.substring(4).trim();
        if (column.endsWith(")"))
            column = column.substring(0,column.length()-1);
        
        TablePos tablePos = m_Context.getTablePos();
        DataSchema schema = tablePos.getSchema();
        
        int col = schema.getColumnIndex(column);
        if (col >= 0) {
            DataTable t = tablePos.table;
            Number result = t.sum(tablePos.group, col);
            if ("%s".equals(format))
                return schema.format(schema.getColumnType(col), result);
            return String.format(format,result);
        }
        m_Context.error("Unable to sum \""+column+"\"");
        return null;
    }

    private final Processor m_Processor;
    private final DocRenderContext m_Context;
    private final Config m_Config;
    /**
     * Consulted last, only after table lookups fail.
     */
    private final Map<String,String> m_LocalParams;
}
