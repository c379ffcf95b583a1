/*
 * Wraps an upload stream and counts the bytes that pass through it. It throws
 * PayloadTooLargeException as soon as the total exceeds maxSize, so exactly maxSize bytes still
 * pass.
 */
package org.brabedor.rowstore.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DatasetUtil {

	private DatasetUtil() {}

	/** Thrown when an uploaded body is larger than allowed. */
	public static class PayloadTooLargeException extends IOException {
		public PayloadTooLargeException(long maxSize) {
			super("The request body is larger than the maximum upload size of " + maxSize + " bytes");
		}
	}

	/** Lets at most maxSize bytes through, then throws {@link PayloadTooLargeException}. */
	public static class BoundedInputStream extends FilterInputStream {
		private final long maxSize;
		private long count;

		public BoundedInputStream(InputStream in, long maxSize) {
			super(in);
			this.maxSize = maxSize;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				count(1);
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			// A return of -1 at the end of the stream, or of 0 for an empty read, adds nothing.
			if (n > 0) {
				count(n);
			}
			return n;
		}

		/**
		 * The count is checked after the bytes are copied. With maxSize 10, reads of 6 and then 5
		 * bytes reach 11, and the second read throws.
		 */
		private void count(int n) throws PayloadTooLargeException {
			count += n;
			if (count > maxSize) {
				throw new PayloadTooLargeException(maxSize);
			}
		}
	}
}
