/*
 * Defines the Validation stage's output schema: the source columns plus a LONG failure count and a
 * STRING list of failure messages, which Validator finds by the two names below.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.datasource.processor.ProcessorNode;

public class ValidationNode extends ProcessorNode
{
    @Override
    public String getProcessorType()
    {
        return "Validation";
    }

    @Override
    public DataSchema getSchema(DataSchema sourceSchema)
    {
        SchemaBuilder sb = new SchemaBuilder(sourceSchema);
        // The attributes are empty, so the added columns carry no validation rules of their own.
        sb.add(FAIL_COUNT, DataType.LONG, new DataAttributes());
        sb.add(FAIL_MESSAGES, DataType.STRING, new DataAttributes());
        
        return sb.getSchema();
    }

    public static final String FAIL_COUNT = "elx.validation.FailCount";
    public static final String FAIL_MESSAGES = "elx.validation.FailMessages";
}
