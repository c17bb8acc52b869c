/*
 * Checks a column of any type against a regular expression by first formatting the value as text
 * through the record's schema for the given type; null values are skipped.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericRegExpValidator implements IValidator
{
    public GenericRegExpValidator(int index, String name, String regexp, DataType type)
    {
        m_Index = index;
        m_Name = name;
        m_RegExp = Pattern.compile(regexp);
        m_DataType = type;
    }
    
    @Override
    public void validate(Validator validator, DataRecord record)
    {
        Object value = record.getData(m_Index);
        if (value != null)
        {
            String str = record.getSchema().format(m_DataType, value);
            Matcher m = m_RegExp.matcher(str);
            // find accepts a match anywhere in the text, so a pattern like \d passes "a1b" unless
            // it is anchored with ^ and $.
            if (!m.find())
                validator.addError("RegExp("+m_Name+")", record);
        }
    }

    private final int m_Index;
    private final String m_Name;
    private final Pattern m_RegExp;
    private final DataType m_DataType;
}
