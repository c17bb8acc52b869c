/*
 * Forwards every write to a wrapped stream while adding up the number of bytes handed to it,
 * readable through getByteCount.
 */
package com.alvator.report2.util;

import java.io.IOException;
import java.io.OutputStream;

// Filter output stream which keeps track of how many bytes were written.
//
public class ByteCounterOutputStream extends OutputStream
{
    //--- Constructors ---------------------------------------------------------
    public ByteCounterOutputStream(final OutputStream output)
    {
        if (output == null) {
            throw new IllegalArgumentException("Null output stream");
        }
        m_Output = output;
        m_Count = 0;
    } /* constructor */

    @Override
    public void close() throws IOException
    {
        // Closing nulls the wrapped stream, so a second close does nothing.
        if (m_Output != null) {
            super.close();
            m_Output.close();
            m_Output = null;
        }
    } /* close */

    @Override
    public void flush() throws IOException
    {
        m_Output.flush();
    } /* flush */

    @Override
    public void write(final byte[] buf) throws IOException
    {
        m_Output.write(buf);
        // The count moves only after the underlying write returns, so a write that throws leaves
        // it unchanged.
        m_Count += buf.length;
    } /* write */

    @Override
    public void write(final byte[] buf, final int offset, final int length) throws IOException
    {
        m_Output.write(buf, offset, length);
        // Counts length, not buf.length: writing 10 bytes from a 100-byte buffer adds 10.
        m_Count += length;
    } /* write */

    @Override
    public void write(final int ch) throws IOException
    {
        m_Output.write(ch);
        m_Count += 1;
    } /* write */

    public long getByteCount()
    {
        return m_Count;
    } /* getByteCount */

    private OutputStream m_Output;

    /**
     * A long, so totals past Integer.MAX_VALUE bytes do not wrap.
     */
    private long m_Count;

} /* ByteCounterOutputStream */
