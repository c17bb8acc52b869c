/*
 * Wraps a number format code string and renders it as a numFmt element under an id chosen by the
 * caller; equality and hashing use only the code.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

public class Format
{
    public Format(String code)
    {
        this.code = code;
    }

    /**
     * The id is not stored here; FormatManager assigns it and passes it in.
     */
    public Element getElement(int formatId)
    {
        Element e = new Element("numFmt", Build.NS_S);
        e.setAttribute("numFmtId", String.valueOf(formatId));
        e.setAttribute("formatCode", code);
        return e;
    }

    @Override public boolean equals(Object object)
    {
        if (object instanceof Format) {
            Format Format = (Format)object;
            return code.equals(Format.code);
        }
        return false;
    }

    @Override public int hashCode()
    {
        return code.hashCode();
    }

    @Override public String toString()
    {
        return code;
    }

    public final String code;
}
