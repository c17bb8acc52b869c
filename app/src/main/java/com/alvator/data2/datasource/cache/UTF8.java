/*
 * Adapts a ByteBuffer to an InputStream so that DataInputStream.readUTF can decode a string stored
 * as a two-byte length followed by modified UTF-8, advancing the buffer's position past it.
 */
package com.alvator.data2.datasource.cache;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class UTF8
{

	// PUBLIC METHODS

	public static String read(ByteBuffer bb) throws IOException
	{
		DataInputStream in = new DataInputStream(newInputStream(bb));
		return in.readUTF();
	}

	public static InputStream newInputStream(final ByteBuffer buf)
	{
		return new InputStream(){
			public synchronized int read() throws IOException
			{
				if ( ! buf.hasRemaining())
					return -1;
				// Masking keeps each byte in 0 to 255, so -1 stays reserved for the end of the
				// stream.
				return buf.get() & 0xFF;
			}

			public synchronized int read(byte[] bytes, int off, int len) throws IOException
			{
				// signal end of stream so readers don't spin on an exhausted buffer
				if (len > 0 && ! buf.hasRemaining())
					return -1;
				int thisLen = Math.min(len, buf.remaining());
				buf.get(bytes, off, thisLen);
				return thisLen;
			}
		};
	}

}
