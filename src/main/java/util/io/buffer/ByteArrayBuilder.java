/*
 * An in-memory output stream that keeps written bytes in a list of blocks, so growth adds a block
 * instead of copying what is already stored. count is the total written and bytesBeforeCurrent the
 * size of all blocks before currentBuffer, so count minus bytesBeforeCurrent is the write position
 * inside currentBuffer. toByteArray joins the blocks, and writes and toByteArray synchronize on
 * the instance.
 */
package util.io.buffer;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ByteArrayBuilder extends OutputStream {

	private static final byte[] EMPTY_BYTES = {};

	private final List<byte[]> buffers = new ArrayList<>();

	private int currentIndex;

	private int bytesBeforeCurrent;

	private byte[] currentBuffer;

	private int count;

	public ByteArrayBuilder() {
		this(1024);
	}

	public ByteArrayBuilder(int initialSize) {

		if (initialSize < 0) {
			throw new IllegalArgumentException("Negative initial size: " + initialSize);
		}

		synchronized (this) {
			allocateBlock(initialSize);
		}
	}

	// Moves to the next buffer, reusing an existing one or allocating a new one.
	private void allocateBlock(int needed) {

		if (currentIndex < buffers.size() - 1) {

			bytesBeforeCurrent += currentBuffer.length;
			++currentIndex;

			currentBuffer = buffers.get(currentIndex);

		} else {

			int newSize;
			int newBytesBeforeCurrent;

			if (currentBuffer == null) {

				newSize = needed;
				newBytesBeforeCurrent = 0;

			} else {

				// Each new block at least doubles the last one: with a full 1024-byte block and a
				// 3000-byte write, needed is 4024, so the new block holds max(2048, 4024) = 4024
				// bytes.
				newSize = Math.max(currentBuffer.length << 1, needed - bytesBeforeCurrent);
				newBytesBeforeCurrent = bytesBeforeCurrent + currentBuffer.length;
			}

			bytesBeforeCurrent = newBytesBeforeCurrent;

			++currentIndex;
			currentBuffer = new byte[newSize];

			buffers.add(currentBuffer);
		}
	}

	public synchronized byte[] toByteArray() {

		int remaining = count;
		if (remaining == 0) {
			return EMPTY_BYTES;
		}

		byte[] newBuffer = new byte[remaining];
		int pos = 0;

		for (byte[] b : buffers) {

			// Every block before the current one is full, so copying whole blocks and then part of
			// the last keeps the order: 1500 bytes in blocks of 1024 and 2048 copy 1024, then 476.
			int sizeToCopy = Math.min(b.length, remaining);

			System.arraycopy(b, 0, newBuffer, pos, sizeToCopy);

			pos += sizeToCopy;
			remaining -= sizeToCopy;

			if (remaining == 0) {
				break;
			}
		}

		return newBuffer;
	}

	/**
	 * Does nothing, so the bytes stay readable after a try-with-resources block ends.
	 */
	@Override
	public void close() {
	}

	@Override
	@Deprecated
	public String toString() {
		return new String(toByteArray(), Charset.defaultCharset());
	}

	@Override
	public synchronized void write(int b) {

		int inBufferPos = count - bytesBeforeCurrent;

		// The current block is full; the byte goes to position zero of the next block.
		if (inBufferPos == currentBuffer.length) {
			allocateBlock(count + 1);
			inBufferPos = 0;
		}

		currentBuffer[inBufferPos] = (byte) b;
		++count;
	}

	@Override
	public void write(byte[] b, int off, int len) {

		// The (off + len) < 0 test catches int overflow of off + len.
		if ((off < 0) || (off > b.length) || (len < 0)
				|| ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}
		synchronized (this) {

			int newCount = count + len;
			int inBufferPos = count - bytesBeforeCurrent;

			int bytesToWrite = len;
			while (bytesToWrite > 0) {

				int toCopy = Math.min(bytesToWrite, currentBuffer.length - inBufferPos);

				// off + len - bytesToWrite skips the source bytes already copied.
				System.arraycopy(b, off + len - bytesToWrite, currentBuffer,
						inBufferPos, toCopy);

				bytesToWrite -= toCopy;

				if (bytesToWrite > 0) {
					allocateBlock(newCount);
					inBufferPos = 0;
				}
			}

			// count changes only after all bytes are stored; allocateBlock is given the final
			// total.
			count = newCount;
		}
	}
}
