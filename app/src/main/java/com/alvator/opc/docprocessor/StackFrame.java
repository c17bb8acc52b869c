/*
 * Holds one TablePos and exposes its table name and a labelled, newline-terminated debug string.
 */
package com.alvator.opc.docprocessor;

public class StackFrame {

    final public TablePos tablePos;

    public StackFrame(TablePos table) {
        tablePos = table;
    }

    public String getTableName() {
        return tablePos.name;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Table: " + tablePos + "\n");

        return buf.toString();
    }
}
