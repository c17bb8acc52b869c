package com.alvator.report2.engine;

import com.alvator.arch.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This object represents a model of a postscript result. It allows processors to
 * write directly to the stream and provides a mechanism for drainage of the
 * final document. Applications should provide an instance of this class as the
 * result.
 * */
public class PostScriptResult extends StreamedResult {

	/**
	 * Creates a result with the given output stream to which output is
	 * directed
	 */
	public PostScriptResult(OutputStream stream_) {
		super(stream_, MimeTypes.POSTSCRIPT());
	}

	/**
	 * This overrides super classes behaviour by returning a byte array stream instead
	 * of the supplied output stream. At close time, the buffered data is written to
	 * the output stream all at once.
	 **/
	public OutputStream getOutputStream() {
		// Every call returns the same buffer, so all writes for a result go into one buffer.
		return m_ByteOut;
	}

	/** buffers the output until it is closed */
	protected ByteArrayOutputStream m_ByteOut = new ByteArrayOutputStream() {

		// Bytes reach the wrapped stream only when close is called; if it is never closed, nothing
		// is written. The wrapped stream itself is left open.
		public void close() throws IOException {
			super.close();
			//write the data to the main stream
			m_OutputStream.write(toByteArray());
		}
	};
}
