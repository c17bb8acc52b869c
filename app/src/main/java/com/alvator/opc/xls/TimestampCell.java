/*
 * A cell carrying a Date; the constructor only stores it and adds nothing to the cell's XML.
 */
package com.alvator.opc.xls;

import java.util.Date;

public class TimestampCell extends Cell {

    public TimestampCell(Location l, Date value) {
        super(l);
        m_Value = value;
    }

    public Date getDate() {
        return m_Value;
    }

    private final Date m_Value;
}
