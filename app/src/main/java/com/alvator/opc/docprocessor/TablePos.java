/*
 * Tracks a cursor over one DataTable's records and its group tree, keeping a RecordScope filled
 * with the current record's data. The index changes only through setIndex, so every move also
 * reloads the scope. Groups are walked with pushGroup to descend into the first child, nextGroup
 * to step to the following sibling and jump the index to its start, and popGroup to climb back,
 * with depth counting the levels descended.
 */
package com.alvator.opc.docprocessor;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;
import com.alvator.data2.RecordScope;

import java.util.List;

class TablePos {

    public final String name;
    public final DataTable table;

    public GroupNode group;

    public int depth;

    private int m_Index;

    private RecordScope m_Scope;

    public TablePos(String name, DataTable table) {
        this.name = name;
        this.table = table;
        this.group = table.getGroups();
        m_Scope = new RecordScope(table.getSchema());
        // The scope is loaded only when a first record exists; for an empty table the index stays
        // 0 and the scope is not given data here.
        if (table.getRecordCount() > 0) {
            setIndex(0);
        }
    }

    public RecordScope getScope() {
        return m_Scope;
    }

    public boolean isGrouped() {
        return group.hasChildren();
    }

    public DataSchema getSchema() {
        return table.getSchema();
    }

    public DataRecord getRecord() {
        return table.getRecord(m_Index);
    }

    /**
     * Bounded by the current group's stop, whereas hasMoreRecords compares against the table's
     * last index.
     */
    public boolean hasNextRecord() {
        return m_Index < group.getStop();
    }

    public boolean hasMoreRecords() {
        return m_Index < table.getRecordCount() - 1;
    }

    public void nextRecord() {
        setIndex(m_Index + 1);
    }

    public boolean hasChildGroup() {
        return group.hasChildren();
    }

    public boolean hasNextGroup() {
        GroupNode parent = group.getParent();
        if (parent == null) {
            return false;
        }
        List<GroupNode> groups = parent.getChildList();
        // True while the current group is not the last in its parent's child list; always false at
        // the root group, which has no parent.
        return groups.indexOf(group) + 1 < groups.size();
    }

    public void nextGroup() {
        List<GroupNode> groups = group.getParent().getChildList();
        group = groups.get(groups.indexOf(group) + 1);
        setIndex(group.getStart());
    }

    public void pushGroup() {
        ++depth;
        group = group.getChildIterator().next();
    }

    public void popGroup() {
        --depth;
        group = group.getParent();
    }

    @Override
    public String toString() {
        return "TablePos name: " + name + " idx: " + m_Index;
    }

    private void setIndex(int index) {
        m_Index = index;
        m_Scope.setData(table.getRecord(m_Index).getData());
    }
}
