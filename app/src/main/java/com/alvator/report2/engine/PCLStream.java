/*
 * Writes strings and byte arrays to an output stream, turning IOException into an unchecked
 * RuntimeException.
 */
package com.alvator.report2.engine;

import java.io.IOException;
import java.io.OutputStream;

public class PCLStream {
    public PCLStream(OutputStream output) {
        m_Output = output;
    }

    /**
     * Each char is cast to a byte, keeping only its low 8 bits: 'A' (65) becomes 65. An empty
     * string writes nothing.
     */
    public void add(String s) {
        int length = s.length();
        if (length > 0) {
            byte[] b = new byte[length];
            for (int i = 0; i < length; i++) {
                b[i] = (byte)s.charAt(i);
            }
            add(b);
        }
    }

    public void add(byte[] b) {
        try {
            m_Output.write(b);
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e, e);
        }
    }

    public void flush() {
        try {
            m_Output.flush();
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e, e);
        }
    }

    private OutputStream m_Output = null;
}
