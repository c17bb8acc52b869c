/*
 * A checked exception that keeps an optional cause in its own field instead of passing it to the
 * Throwable constructor. getCause is overridden to return that field. toString gives the message
 * followed by the first few stack trace lines of the cause.
 */
package com.alvator.data2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

//----------------------------------------------------------- CLASS DataException --

public class DataException
        extends Exception
{

    //#########################################################################
    //  P U B L I C 
    //#########################################################################

    public DataException(String message)
    {
        this(message, null);
    }

    public DataException(String message, Throwable t)
    {
        // Only the message goes to the superclass, so the overridden getCause is what exposes t.
        super(message);
        m_Throwable = t;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getMessage());
        buf.append('\n');
        if (m_Throwable != null) {
            StringWriter w = new StringWriter();
            m_Throwable.printStackTrace(new PrintWriter(w));
            BufferedReader r = new BufferedReader(new StringReader(w.toString()));
            try {
                // Keeps at most four lines: the cause's own description plus its first three stack
                // frames, or fewer when the trace is shorter.
                for (int i = 0; i < 4; i++) {
                    String l = r.readLine();
                    if (l == null) {
                        break;
                    }
                    buf.append(l);
                    buf.append('\n');
                }
            } catch (IOException e) {
                buf.append("Exception building stack trace: ");
                buf.append(e);
                buf.append('\n');
            }
        }
        return buf.toString();
    }

    @Override
    public Throwable getCause()
    {
        return m_Throwable;
    }

    //#########################################################################
    //  P R I V A T E 
    //#########################################################################

    private final Throwable m_Throwable;
}
