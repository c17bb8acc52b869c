/*
 * Exposes one record of a DataTable at a time through the Data interface. setRecordIndex moves the
 * current index, and every lookup by column name reads the record at that index. The adapters set
 * the index for each record before evaluating scripts through a scope built on this object.
 */
package com.alvator.chart2.data;

import com.alvator.data2.Data;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;

public class ChartData implements Data
{
    public ChartData(DataTable table)
    {
        m_Table = table;
    }

    public void setRecordIndex(int index)
    {
        m_Index = index;
    }

    public String getDataSourceName()
    {
        return m_Table.getName();
    }

    /**
     * An unknown column name gives null; the record is fetched first either way.
     */
    public Object getObject(String name)
    {
        int idx;

        idx = m_Table.getColumnIndex(name);

        DataRecord r = m_Table.getRecord(m_Index);

        if (idx >= 0) {
            return r.getData(idx);
        }

        return null;
    }

    /**
     * Returns "" both for an unknown column and for a null value, so the two cases look the same
     * to callers.
     */
    public String getString(String name)
    {
        int idx;

        idx = m_Table.getColumnIndex(name);

        DataRecord r = m_Table.getRecord(m_Index);

        if (idx >= 0) {
            Object obj = r.getData(idx);

            if (obj != null) {
                return obj.toString();
            }
        }

        return "";
    }

    public DataRecord getDataRecord()
    {
        return m_Table.getRecord(m_Index);
    }

    public DataTable getDataTable()
    {
        return m_Table;
    }

    public GroupNode getGroup()
    {
        return m_Table.getGroups();
    }

    public int getRecordIndex()
    {
        return m_Index;
    }

    public int getRecordCount()
    {
        return m_Table.getRecordCount();
    }

    private DataTable m_Table;
    /**
     * The index is 0 until setRecordIndex is first called.
     */
    private int m_Index;
}
