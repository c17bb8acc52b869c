/*
 * Record filter contract: buildParameters gathers parameters, setSchema binds a filter to a schema
 * and context before a push, and accept then tests each record.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

public interface Filter {
    String getName();
    String getType();
    String getValue();
    void buildParameters(final ArgumentMap parameters);
    void setSchema(PushContext context, DataSchema schema);
    boolean accept(DataRecord record);
}
