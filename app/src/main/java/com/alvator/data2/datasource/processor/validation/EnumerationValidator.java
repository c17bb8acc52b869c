/*
 * Flags a record when one column's value is not in a fixed set of allowed values. Membership uses
 * the set's equality, so values must match the set's element type, and null fails unless the set
 * holds null.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.data2.DataRecord;

import java.util.Set;

public class EnumerationValidator implements IValidator
{
    public EnumerationValidator(int index,String name, Set<Object> choices)
    {
        m_Index = index;
        m_Name = name;
        m_Values = choices;
    }
    
    @Override
    public void validate(Validator validator, DataRecord record)
    {
        Object value = record.getData(m_Index);
        if (!m_Values.contains(value))
            validator.addError("Enumeration("+m_Name+")", record);
    }

    private final int m_Index;
    private final String m_Name;
    private final Set<Object> m_Values;
}
