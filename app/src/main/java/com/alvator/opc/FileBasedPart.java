/*
 * Accumulates UTF-8 text in a temporary file through append; write then copies that file into the
 * target stream and deletes it.
 */
package com.alvator.opc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  FileBasedPart writes data to an internal temporary file
 */
public class FileBasedPart extends Part {
    private File m_File;
    private OutputStream m_Os;

    public FileBasedPart(String name, String type) throws IOException {
        super(name, type);
        m_File = File.createTempFile("part-", ".dat");
        m_Os = new BufferedOutputStream(new FileOutputStream(m_File));
    }

    public void append(String s) throws IOException {
        m_Os.write(s.getBytes("UTF-8"));
    }

    @Override
    public void write(OutputStream os) throws IOException {
        // Closing flushes buffered bytes to disk before the file is read back. After this, append
        // fails because m_Os is null, and a second write throws on the null stream, so write can
        // run only once.
        m_Os.close();
        m_Os = null;
        InputStream is = new BufferedInputStream(new FileInputStream(m_File));
        try {
            byte[] buf = new byte[100 * 1024];
            for (;;) {
                int len = is.read(buf);
                if (len <= 0) break;
                os.write(buf, 0, len);
            }
        } finally {
            is.close();
            // The temp file is deleted even if copying fails.
            m_File.delete();
        }
    }
}
