/*
 * Accepts records whose date column has a given calendar field value, such as a particular month
 * or day of week. setSchema resolves the column index, and accept reads the field through one
 * Calendar that is reused and reset for each record.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;

import java.util.Calendar;
import java.util.Date;

public class DateFilter
    implements Filter
{

    /**
     * field is a Calendar field constant, and value is compared with Calendar.get for that field,
     * so with Calendar.MONTH January is 0.
     */
    public DateFilter(String name, int field, int value) {
        m_Name = name;
        m_Field = field;
        m_Value = value;
        m_Calendar = Calendar.getInstance();
    }

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getValue() {
        return String.valueOf(m_Value);
    }

    /**
     * The value is a fixed int, so there are no parameters to extract.
     */
    @Override
    public void buildParameters(ArgumentMap parameters) {
    }

    @Override
    public void setSchema(PushContext context, DataSchema schema) {
        m_Index = schema.getColumnIndex(m_Name);
    }

    @Override
    public boolean accept(DataRecord record) {
        Object o = record.getData(m_Index);
        if (o == null) {
            return false;
        }
        m_Calendar.setTime((Date) o);
        final int v = m_Calendar.get(m_Field);
        return v == m_Value;
    }
    
    public static final String TYPE = "Date";

    protected final String m_Name;
    protected final int m_Field;
    protected final int m_Value;
    protected final Calendar m_Calendar;
    protected int m_Index;
}
