/*
 * Contract for one group of records: its level, key, display name and the Index of row positions
 * it covers, plus building a tree node from it and running a function over its rows.
 */
package com.alvator.data2.olap;

import com.alvator.data2.DataRecord;
import com.alvator.data2.function.Function;

public interface IDataSet
{
    Level getLevel();

    Object getKey();

    String getName();

    Index getIndex();

    void add(int index);

    TreeNode buildTreeNode(TreeNode parent, Index tree_idx);

    void apply(Function function, DataRecord[] records, int index);
}
