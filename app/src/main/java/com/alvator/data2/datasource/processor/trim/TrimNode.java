/*
 * Describes the Trim stage; its output schema is the source schema itself, because trimming keeps
 * every column and type.
 */
package com.alvator.data2.datasource.processor.trim;

import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.processor.ProcessorNode;

public class TrimNode extends ProcessorNode
{
    @Override
    public String getProcessorType()
    {
        return "Trim";
    }

    @Override
    public DataSchema getSchema(DataSchema sourceSchema)
    {
        return sourceSchema;
    }
}
