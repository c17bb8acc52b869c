/*
 * Matches a string column's raw value against a regular expression compiled once in the
 * constructor, which throws PatternSyntaxException for a bad pattern; null values are skipped.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.data2.DataRecord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringRegExpValidator implements IValidator
{
    public StringRegExpValidator(int index, String name, String regexp)
    {
        m_Index = index;
        m_Name = name;
        m_RegExp = Pattern.compile(regexp);
    }
    
    @Override
    public void validate(Validator validator, DataRecord record)
    {
        String value = (String)record.getData(m_Index);
        if (value != null)
        {
            Matcher m = m_RegExp.matcher(value);
            // find needs only a match somewhere in the string, not a match of the whole value.
            if (!m.find())
                validator.addError("RegExp("+m_Name+")", record);
        }
    }

    private final int m_Index;
    private final String m_Name;
    private final Pattern m_RegExp;
}
