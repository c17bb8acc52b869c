/*
 * Keeps several aggregate functions side by side, along with the records that were fed to them.
 * Each update advances the function at the given index and appends the record. A record updated
 * for two indices therefore appears twice in getRecords.
 */
package com.alvator.chart2.data;

import com.alvator.data2.DataRecord;
import com.alvator.data2.function.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an array of data functions.
 *
 */
class FunctionArrayHolder {

    public FunctionArrayHolder(Function[] functions) {
        // The array is kept as passed, not copied, so an out-of-range index in update or getResult
        // throws.
        m_Functions = functions;
    }

    public void update(int index, DataRecord record, Object data) {
        m_Functions[index].update(data);
        m_Records.add(record);
    }

    public Object getResult(int index) {
        return m_Functions[index].getResult();
    }

    public DataRecord[] getRecords() {
        DataRecord[] array = new DataRecord[m_Records.size()];
        m_Records.toArray(array);
        return array;
    }

    private final Function[] m_Functions;
    private final List<DataRecord> m_Records = new ArrayList<>();

}
