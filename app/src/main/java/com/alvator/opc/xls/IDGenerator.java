/*
 * Hands out independent counters as strings for numbering workbook parts; each counter is
 * pre-incremented, so the first call returns "1", except unique ids, which start at "1401".
 */
package com.alvator.opc.xls;

public class IDGenerator {
    public String getSheetNo() {
        return String.valueOf(++m_SheetNo);
    }

    public String getUniqueId() {
        return String.valueOf(++m_UniqueId);
    }

    public String getDrawingNo() {
        return String.valueOf(++m_DrawingNo);
    }

    public String getImageNo() {
        return String.valueOf(++m_ImageNo);
    }

    public String getGraphicsNo() {
        return String.valueOf(++m_GraphicsNo);
    }

    //--------------------------------------------------------------------------

    private int m_SheetNo = 0;

    private int m_UniqueId = 1400;

    private int m_DrawingNo = 0;

    private int m_GraphicsNo = 0;

    private int m_ImageNo = 0;
}
