/*
 * Collects the chunks for one page and writes them in insertion order, each followed by a line
 * break. Dispose disposes every chunk and then empties the list, so the page holds nothing
 * afterwards.
 */
package com.alvator.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The chunks drawn on one page, written in the order they were added.
 */
public class RTFPage extends RTFChunk {

    public void addChunk(RTFChunk chunk) {
        m_Chunks.add(chunk);
    }

    /**
     * Returns the live list, so changes made through it alter what write outputs.
     */
    public List<RTFChunk> getChunks() {
        return m_Chunks;
    }

    @Override
    public void write(RTFWriter out) throws IOException {
        for (RTFChunk chunk : m_Chunks) {
            chunk.write(out);
            out.newline();
        }
    }

    @Override
    public void dispose() {
        for (RTFChunk chunk : m_Chunks) {
            chunk.dispose();
        }
        m_Chunks.clear();
    }

    private final List<RTFChunk> m_Chunks = new ArrayList<RTFChunk>();
}
