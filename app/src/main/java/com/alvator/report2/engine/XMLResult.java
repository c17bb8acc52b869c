/*
 * Stream result for XML output that writes straight to the caller's stream without byte counting.
 * The MIME type defaults to XML, and no separate result object is accepted.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;

import java.io.OutputStream;

public class XMLResult extends AbstractResult
{

    public XMLResult(OutputStream outputStream)
    {
        // Defaults the MIME type to plain XML.
        this(outputStream, MimeTypes.XML());
    }

    public XMLResult(OutputStream outputStream, MimeType mimeType)
    {
        if (outputStream == null) {
            throw new IllegalArgumentException("Null output stream");
        }

        // Stored unwrapped, so no byte count is kept, unlike StreamedResult.
        m_OutputStream = outputStream;
        m_Features.put("Result.Type", "Result.Stream");

        m_MimeType = mimeType;
    }

    public MimeType getMimeType()
    {
        return m_MimeType;
    }

    public OutputStream getOutputStream()
    {
        return m_OutputStream;
    }

    public void setResult(Object result)
    {
        // This result carries only streamed bytes; setting an object always throws.
        throw new UnsupportedOperationException();
    }

    protected OutputStream m_OutputStream;
    protected MimeType m_MimeType;
}
