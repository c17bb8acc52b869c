/*
 * Checks that a comparable column value lies within inclusive bounds, where a null bound leaves
 * that side open.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.data2.DataRecord;

public class RangeValidator implements IValidator
{    
    public RangeValidator(int index, String name, Comparable start, Comparable stop)
    {
        m_Index = index;
        m_Name = name;
        m_Start = start;
        m_Stop = stop;
    }

    @Override
    public void validate(Validator validator, DataRecord record)
    {
        @SuppressWarnings("unchecked")
        Comparable value = (Comparable)record.getData(m_Index);
        // Null values are not range-checked.
        if (value == null)
            return;
        // With start 1 and stop 10, 0 fails here, 10 passes and 11 fails below; each record gets
        // at most one Range error.
        if (m_Start != null && value.compareTo(m_Start) < 0)
        {
            validator.addError("Range("+m_Name+")", record);
            return;
        }
        if (m_Stop != null && value.compareTo(m_Stop) > 0)
        {
            validator.addError("Range("+m_Name+")", record);
            return;
        }
    }
    
    private final int m_Index;
    private final String m_Name;
    private final Comparable m_Start;
    private final Comparable m_Stop;
}
