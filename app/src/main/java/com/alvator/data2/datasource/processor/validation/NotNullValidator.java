/*
 * Reports NotNull with the column name when the column holds null; any non-null value, including
 * an empty string, passes.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.data2.DataRecord;

public class NotNullValidator implements IValidator
{
    public NotNullValidator(int index, String name)
    {
        m_Index = index;
        m_Name = name;
    }
    
    @Override
    public void validate(Validator validator, DataRecord record)
    {
        Object value = record.getData(m_Index);
        if (value == null)
            validator.addError("NotNull("+m_Name+")", record);
    }

    private final int m_Index;
    private final String m_Name;
}
