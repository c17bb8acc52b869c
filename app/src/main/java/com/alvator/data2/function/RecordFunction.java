/*
 * A Function that is also told which column it reads, by name and by index.
 */
package com.alvator.data2.function;

public interface RecordFunction extends Function
{
    void setColumnName(String columnName);

    void setColumnIndex(int columnIndex);
}
