/*
 * Builds a TOC tree from nested markStart and markEnd calls and writes it to a stream. A cursor
 * starts at an untitled root; markStart creates a node under the cursor and moves down to it, and
 * markEnd moves back to its parent, so calls must nest like brackets. The output is a four-byte
 * marker, a four-byte version and then the root tree.
 */
package com.alvator.glint;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Builder class for table of contents tick marks.
 **/
public class TickBuilder {
	public TickBuilder() { m_CurrentTick = m_RootTick; }
	
	public void markStart(String text, int page, int left, int top) {
		m_CurrentTick = new TOC(m_CurrentTick, text, page, left, top);
	}
	
	public void markEnd() { m_CurrentTick = m_CurrentTick.getParent(); }
	
	public void write(OutputStream out) throws IOException { write(m_RootTick, out); }
	
	/**
	 * Static so an existing tree can be written without a builder.
	 */
	public static void write(TOC rootTick, OutputStream out) throws IOException {
		DataOutputStream dout = null;
		if (out instanceof DataOutputStream)
			dout = (DataOutputStream)out;
		else
			dout = new DataOutputStream(out);
			
		dout.write(MARKER);
		dout.write(VERSION);
		
		rootTick.write(dout);
		
		// Flushes so buffered bytes reach the caller's stream; the stream is not closed.
		dout.flush();
	}
	public TOC getTick() { return m_RootTick; }
	
	static final byte[] MARKER = new byte[] { 'T', 'I', 'C', 'K' };
	
	static final byte[] VERSION = new byte[] { 0, 1, 0, 0 };
	
	private final TOC	m_RootTick = new TOC();
	private TOC			m_CurrentTick;
}
