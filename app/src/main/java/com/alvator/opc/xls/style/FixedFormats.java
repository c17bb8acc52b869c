/*
 * Looks up number format codes in a fixed table of built-in format ids, and returns -1 for any
 * code not in the table.
 */
package com.alvator.opc.xls.style;

import java.util.HashMap;
import java.util.Map;

public class FixedFormats
{
    public static int getId(String string)
    {
        // Matching is by exact string, so a code that differs only in spacing or case, such as
        // "0.00 " with a trailing space, misses and yields -1.
        Integer i = m_FixedFormats.get(string);
        return i == null ? -1 : i;
    }

    /**
     * Filled once by the static block below and only read afterwards; the ids are not contiguous,
     * so an id missing from the table has no code here.
     */
    private static Map<String, Integer> m_FixedFormats = new HashMap<>();

    static
    {
        m_FixedFormats.put("0", 1);
        m_FixedFormats.put("0.00", 2);
        m_FixedFormats.put("#,##0", 3);
        m_FixedFormats.put("#,##0.00", 4);
        m_FixedFormats.put("0%", 9);
        m_FixedFormats.put("0.00%", 10);
        m_FixedFormats.put("0.00E+00", 11);
        m_FixedFormats.put("mm-dd-yy", 14);
        m_FixedFormats.put("d-mmm-yy", 15);
        m_FixedFormats.put("d-mmm", 16);
        m_FixedFormats.put("mmm-yy", 17);
        m_FixedFormats.put("h:mm AM/PM", 18);
        m_FixedFormats.put("h:mm:ss AM/PM", 19);
        m_FixedFormats.put("h:mm", 20);
        m_FixedFormats.put("h:mm:ss", 21);
        m_FixedFormats.put("m/d/yy h:mm", 22);

        m_FixedFormats.put("#,##0 ;(#,##0)", 37);
        m_FixedFormats.put("#,##0.00;(#,##0.00)", 39);

        m_FixedFormats.put("mm:ss", 45);
        m_FixedFormats.put("##0.0E+0", 48);
    }
}
