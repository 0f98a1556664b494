package util.io.buffer;

import java.io.Writer;

/**
 * Writer that appends to a growing text buffer. toString returns the text written so far; flush
 * and close do nothing, and writing after close still works.
 */
public class TextBufferWriter extends Writer {

	private final StringBuilder buffer;

	public TextBufferWriter(int initialSize) {
		buffer = new StringBuilder(initialSize);
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		buffer.append(cbuf, off, len);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return buffer.toString();
	}
}
