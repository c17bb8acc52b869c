/*
 * Holds a part's content as an in-memory byte array, which write emits unchanged and getByteStream
 * exposes again as a stream.
 */
package com.alvator.opc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  BinaryPart represents a Part with arbitrary (ie. non-XML) content
 */
public class BinaryPart extends Part {
    private final byte[] m_Data;
    public BinaryPart(String name, String type, byte[] data) {
        super(name, type);
        m_Data = data;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        os.write(m_Data);
    }

    public InputStream getByteStream() {
        // Each call returns a new stream that starts at the beginning of the same array.
        return new ByteArrayInputStream(m_Data);
    }
}
