/*
 * Buffers everything written in memory and copies it to the result's stream only when the buffer
 * is closed.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PCLResult extends StreamedResult {

    public PCLResult(OutputStream out) {
        super(out, MimeTypes.PCL());
    }

    public OutputStream getOutputStream() {
        return m_ByteOut;
    }

    /**
     * toByteArray still works after super.close because closing a ByteArrayOutputStream has no
     * effect.
     */
    protected ByteArrayOutputStream m_ByteOut = new ByteArrayOutputStream() {
        public void close() throws IOException {
            super.close();
            m_OutputStream.write(toByteArray());
        }
    };
}
