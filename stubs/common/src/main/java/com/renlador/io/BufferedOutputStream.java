// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that collects bytes in a buffer and hands them on a buffer at a time
 * through {@link #flushBuffer()}.
 * <p>
 * {@link #pos} counts the bytes accepted so far, buffered ones included, so the buffer holds
 * the bytes of stream offsets <code>pos - bufCount</code> to <code>pos</code>. A write that
 * finds the buffer full calls {@link #flushBuffer()} first; {@link #flush()} calls it always.
 * </p>
 */
public abstract class BufferedOutputStream extends OutputStream {

	/** The buffer; its length is the size passed to the constructor. */
	protected byte[] buf;
	/** The number of bytes in {@link #buf} not yet handed on. */
	protected int bufCount;
	/** The stream offset after the last byte accepted. */
	protected long pos;
	/** Set by every write that accepts bytes; only subclasses clear it. */
	protected boolean isDirty;

	/**
	 * @param bufSize The buffer size (the most {@link #flushBuffer()} gets at a time).
	 */
	protected BufferedOutputStream(int bufSize) {
		if (0 >= bufSize) {
			throw new IllegalArgumentException("bufSize must be positive.");
		}
		buf = new byte[bufSize];
	}

	/**
	 * Hands on <code>buf[0..bufCount)</code>, the bytes of stream offset
	 * <code>pos - bufCount</code> on, and sets {@link #bufCount} to 0. It is also called with
	 * an empty buffer.
	 *
	 * @throws IOException If the bytes cannot be handed on; they then stay buffered.
	 */
	protected abstract void flushBuffer() throws IOException;

	@Override
	public void write(int b) throws IOException {
		if (bufCount >= buf.length) {
			flushBuffer();
		}
		buf[bufCount++] = (byte) b;
		pos++;
		isDirty = true;
	}

	@Override
	public void write(byte[] b) throws IOException {
		writeBuffered(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (0 > off || 0 > len || off + len > b.length) {
			throw new IndexOutOfBoundsException("off/len lie outside b.");
		}
		writeBuffered(b, off, len);
	}

	/**
	 * Hands the buffered bytes on through {@link #flushBuffer()}.
	 */
	@Override
	public void flush() throws IOException {
		flushBuffer();
	}

	/**
	 * Does not flush: subclasses flush before they close (and may refuse to flush once closed).
	 */
	@Override
	public void close() throws IOException {
	}

	/**
	 * Copies the bytes into the buffer, a buffer-full at a time. This does not go through the
	 * public write methods, which subclasses override.
	 */
	private void writeBuffered(byte[] b, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			if (bufCount >= buf.length) {
				flushBuffer();
			}
			int n = Math.min(len - done, buf.length - bufCount);
			System.arraycopy(b, off + done, buf, bufCount, n);
			bufCount += n;
			pos += n;
			done += n;
			isDirty = true;
		}
	}
}
