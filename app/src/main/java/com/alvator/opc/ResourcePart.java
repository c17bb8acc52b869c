/*
 * Serves a part's content from a classpath resource, looked up through the current thread's
 * context class loader each time write is called.
 */
package com.alvator.opc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourcePart extends Part {
    private final String m_ResourceName;
    public ResourcePart(String name, String type, String resourceName) {
        super(name, type);
        m_ResourceName = resourceName;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        InputStream is = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(m_ResourceName);
        // A missing resource makes write fail with an IOException that names it.
        if (is == null) {
            throw new IOException("Resource: " + m_ResourceName + " not found");
        }
        byte buf[] = new byte[4096];
        try {
            for (;;) {
                int len = is.read(buf);
                if (len <= 0) break;
                os.write(buf, 0, len);
            }
        } finally {
            is.close();
        }
        // The target is flushed after copying but left open for the caller.
        os.flush();
    }
}
