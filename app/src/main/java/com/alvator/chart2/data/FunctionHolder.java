/*
 * Pairs one aggregate function with the records that fed it. Each update passes the value to the
 * function and appends the record. getRecords returns those records in update order as a new
 * array, which lets a chart value be traced back to its source rows.
 */
package com.alvator.chart2.data;

import com.alvator.data2.DataRecord;
import com.alvator.data2.function.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Function object holder, includes the records it has been updated with.
 */
class FunctionHolder {

    public FunctionHolder(Function function) {
        m_Function = function;
    }

    public void update(DataRecord record, Object data) {
        m_Function.update(data);
        m_Records.add(record);
    }

    public Object getResult() {
        return m_Function.getResult();
    }

    public DataRecord[] getRecords() {
        DataRecord[] array = new DataRecord[m_Records.size()];
        m_Records.toArray(array);
        return array;
    }

    private Function m_Function;
    private List<DataRecord> m_Records = new ArrayList<DataRecord>();

}
