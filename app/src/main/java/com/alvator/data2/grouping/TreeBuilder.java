/*
 * Builds a tree of GroupNodes over an array of records, applying group definitions one level at a
 * time. Each node covers an inclusive index range of the array. Each process call sorts the
 * records inside every current leaf range in place, then splits each range into contiguous child
 * ranges that become the leaves for the next call. All calls to process must come before getRoot,
 * which ends building.
 */
package com.alvator.data2.grouping;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.GroupNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TreeBuilder
{
    public TreeBuilder(DataRecord[] records)
    {
        m_Records = records;
        if (m_Records.length > 0)
        {
            m_Schema = m_Records[0].getSchema();
        }
        else
        {
            m_Schema = new DataSchema();
        }
        // The root spans every record; with no records its stop is -1 and process does nothing.
        m_Root = new GroupNode(0, m_Records.length - 1);
        m_Current = new ArrayList<GroupNode>();

        m_Current.add(m_Root);
    }

    /**
     * Sorting is confined to each node's range, so records never leave their parent group. A
     * definition that sorts without grouping reorders records but keeps the same leaves.
     */
    public void process(GroupDefinition gd)
    {
        if (m_Current == null)
        {
            throw new IllegalStateException("Cannot process more groups after getRoot() called");
        }
        if (m_Records.length > 0)
        {
            List<GroupNode> newCurrent = new ArrayList<GroupNode>();
            for (GroupNode node : m_Current)
            {
                if (gd.needsSorting())
                {
                    Arrays.sort(m_Records, node.getStart(), node.getStop() + 1, gd);
                }
                if (gd.needsGrouping())
                {
                    group(node, gd, newCurrent);
                }
            }
            if (gd.needsGrouping())
            {
                m_Current = newCurrent;
            }
        }
    }

    public GroupNode getRoot()
    {
        m_Current = null;
        return m_Root;
    }

    protected void group(GroupNode parent, GroupDefinition gd, List<GroupNode> children)
    {
        if (gd.m_Grouper instanceof CountGrouper)
        {
            counterGroup(parent, gd, children);
        }
        else if (gd.m_Grouper != null)
        {
            grouperGroup(parent, gd, children);
        }
    }

    /**
     * Splits the parent into chunks of the CountGrouper's size, numbered from 0, with a shorter
     * last chunk. With size 3 over indices 0..6 the children are "0" [0..2], "1" [3..5] and "2"
     * [6..6]. When the definition names a derived field, each record stores its chunk number
     * there.
     */
    protected void counterGroup(GroupNode parent, GroupDefinition gd, List<GroupNode> children)
    {
        int j = -1;

        String name = gd.getDerivedFieldName();
        if (StringUtil.notEmpty(name))
        {
            j = m_Schema.getColumnIndex(name);
        }

        int size = ((CountGrouper) gd.m_Grouper).getChunkSize();
        int count = 0;
        int groupIdx = 0;

        int startGroup = parent.getStart();
        for (int i = parent.getStart(); i <= parent.getStop(); i++)
        {
            if (count == size)
            {
                children.add(new GroupNode(parent, String.valueOf(groupIdx), startGroup, i - 1));
                groupIdx++;
                count = 1;
                startGroup = i;
            }
            else
            {
                count++;
            }
            if (j >= 0)
            {
                m_Records[i].setData(j, groupIdx);
            }
        }

        if (count != 0)
        {
            children.add(new GroupNode(parent, String.valueOf(groupIdx), startGroup, parent.getStop()));
        }
    }

    /**
     * Each run of adjacent records whose computed groups are equal becomes one child, named from
     * the run's first record. Equal groups that are not adjacent after sorting therefore produce
     * separate children.
     */
    protected void grouperGroup(GroupNode parent, GroupDefinition gd, List<GroupNode> children)
    {
        int j = -1;

        String name = gd.getDerivedFieldName();
        if (StringUtil.notEmpty(name))
        {
            j = m_Schema.getColumnIndex(name);
        }
        int k = gd.getIndex();
        int startIndex = parent.getStart();

        Object value0 = m_Records[startIndex].getData(k);
        Object group0 = gd.getGroup(value0);
        if (j >= 0)
        {
            m_Records[startIndex].setData(j, group0);
        }

        for (int i = parent.getStart() + 1; i <= parent.getStop(); i++)
        {
            Object value1 = m_Records[i].getData(k);
            Object group1 = gd.getGroup(value1);

            if (j >= 0)
            {
                m_Records[i].setData(j, group1);
            }
            if (!isSameGroup(group0, group1))
            {
                children.add(new GroupNode(parent, gd.getGroupName(m_Records[startIndex]), startIndex, i - 1));
                value0 = value1;
                group0 = group1;
                startIndex = i;
            }
            else if (gd.canMerge(value0, value1))
            {
                m_Records[i].setData(k, value0);
            }
        }
        children.add(new GroupNode(parent, gd.getGroupName(m_Records[startIndex]), startIndex, parent.getStop()));
    }

    /**
     * Null-safe equality, where two null groups count as the same group.
     */
    private boolean isSameGroup(Object group0, Object group1)
    {
        if (group0 == null)
        {
            return group1 == null;
        }
        if (group1 == null)
        {
            return false;
        }
        return group0.equals(group1);
    }

    private final DataRecord[] m_Records;
    private final DataSchema m_Schema;
    private final GroupNode m_Root;
    private List<GroupNode> m_Current;
}
