/*
 * Static helpers that copy an InputStream to an OutputStream in fixed-size chunks and count the
 * bytes, or read a whole stream into a byte array. Every copy ends up in copyWithBuffer, where
 * @SneakyThrows lets IOException escape without a throws clause. Neither stream is closed.
 */
package util.io;

import util.io.buffer.ByteArrayBuilder;

import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public class Streams {

	// Returns -1 when the number of copied bytes does not fit in an int.
	public static int copyIntCount(InputStream input, OutputStream output) {
		long count = copyLong(input, output);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	public static long copyWithBufferSize(InputStream input,
			OutputStream output, int bufferSize) {

		return copyWithBuffer(input, output, new byte[bufferSize]);
	}

	@SneakyThrows
	public static long copyWithBuffer(InputStream input, OutputStream output,
			byte[] buffer) {

		long count = 0;
		int n = 0;

		// Loops until read returns -1; a short read writes only the n bytes filled.
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static byte[] toByteArray(InputStream stream) {
		try (ByteArrayBuilder arrayBuilder = new ByteArrayBuilder()) {
			// The count is ignored; the result comes from the builder itself.
			copyIntCount(stream, arrayBuilder);
			return arrayBuilder.toByteArray();
		}
	}

	public static long copyLong(InputStream input, OutputStream output) {

		int defaultBufferSize = 4096;

		return copyWithBufferSize(input, output, defaultBufferSize);
	}

}
