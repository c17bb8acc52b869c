/*
 * A stream-type result that wraps the caller's output stream in a ByteCounterOutputStream, so the
 * bytes written through it can be counted. It also carries a MIME type and an arbitrary result
 * object.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.report2.util.ByteCounterOutputStream;

import java.io.OutputStream;

public class StreamedResult extends AbstractResult
{
    public StreamedResult(OutputStream outputStream, MimeType mimeType)
    {
        if (outputStream == null) {
            throw new IllegalArgumentException("Null output stream");
        }

        // getOutputStream hands out this wrapper, so only bytes written through it show up in
        // getByteCount. Writes made straight to the original stream are not counted.
        m_OutputStream = new ByteCounterOutputStream(outputStream);
        m_MimeType = mimeType;

        // Marks the result in the shared feature map as a stream result, the same marker XMLResult
        // sets.
        m_Features.put("Result.Type", "Result.Stream");
    }

    public MimeType getMimeType()
    {
        return m_MimeType;
    }

    public void setResult(Object result)
    {
        m_Result = result;
    }

    public Object getResult()
    {
        return m_Result;
    }

    public OutputStream getOutputStream()
    {
        return m_OutputStream;
    }

    public long getByteCount()
    {
        // Returns the running total of bytes written through the wrapper so far.
        return m_OutputStream.getByteCount();
    }

    public String toString()
    {
        return "StreamedResult[mimeType=" + m_MimeType.value() + " outputStream="
                + m_OutputStream + "]";
    }

    protected ByteCounterOutputStream m_OutputStream;
    protected MimeType m_MimeType;
    protected Object m_Result;
}
