// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream of known size that reads its source a buffer at a time through
 * {@link #fillBuffer()}.
 * <p>
 * The buffer holds the bytes from stream offset <code>pos - bufPos</code> on; reads take
 * bytes from <code>buf[bufPos..bufCount)</code> and advance both <code>bufPos</code> and
 * <code>pos</code>. Reading stops at <code>size</code>, even when the buffer holds more.
 * </p>
 */
public abstract class BufferedInputStream extends InputStream {

	/** The buffer; its length is the size passed to the constructor. */
	protected byte[] buf;
	/** The number of valid bytes in {@link #buf}. */
	protected int bufCount;
	/** The index in {@link #buf} of the next byte to read. */
	protected int bufPos;
	/** The stream offset of the next byte to read. */
	protected long pos;
	/** The stream size; reads at or past it give end of stream. */
	protected long size;
	/**
	 * Set when {@link #pos} has been moved away from the end of the data read so far, so that
	 * {@link #fillBuffer()} must move the source to <code>pos</code> first (and then clear it).
	 * Sequential reading never sets it.
	 */
	protected boolean needsSeek;

	/**
	 * @param size    The stream size.
	 * @param bufSize The buffer size (the most {@link #fillBuffer()} is asked for at a time).
	 */
	protected BufferedInputStream(long size, int bufSize) {
		if (0 >= bufSize) {
			throw new IllegalArgumentException("bufSize must be positive.");
		}
		this.size = size;
		buf = new byte[bufSize];
	}

	/**
	 * Refills the empty buffer with the source's bytes from stream offset {@link #pos} on: the
	 * subclass moves the source to <code>pos</code> if {@link #needsSeek} is set, reads up to
	 * <code>buf.length</code> bytes into <code>buf</code> from index 0, and sets
	 * {@link #bufCount} to their number and {@link #bufPos} to 0. A count of 0 ends the stream.
	 *
	 * @throws IOException If the source cannot be read.
	 */
	protected abstract void fillBuffer() throws IOException;

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		pos++;
		return buf[bufPos++] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return readBuffered(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (0 > off || 0 > len || off + len > b.length) {
			throw new IndexOutOfBoundsException("off/len lie outside b.");
		}
		return readBuffered(b, off, len);
	}

	/**
	 * The bytes left before the end of the stream.
	 */
	@Override
	public int available() {
		return (int) Math.max(0, Math.min(size - pos, Integer.MAX_VALUE));
	}

	/**
	 * Drops the buffered bytes. The source is the subclass's to release.
	 */
	@Override
	public void close() throws IOException {
		bufPos = 0;
		bufCount = 0;
	}

	/**
	 * Reads up to <code>len</code> bytes, refilling the buffer as often as needed. This does not
	 * go through the public read methods, which subclasses override.
	 */
	private int readBuffered(byte[] b, int off, int len) throws IOException {
		if (0 == len) {
			return (pos >= size) ? -1 : 0;
		}
		int total = 0;
		while (total < len && fill()) {
			int n = (int) Math.min(Math.min(bufCount - bufPos, len - total), size - pos);
			System.arraycopy(buf, bufPos, b, off + total, n);
			bufPos += n;
			pos += n;
			total += n;
		}
		return (0 == total) ? -1 : total;
	}

	/**
	 * Makes sure the buffer holds a byte to read.
	 *
	 * @return false at the end of the stream.
	 */
	private boolean fill() throws IOException {
		if (pos >= size) {
			return false;
		}
		if (bufPos >= bufCount) {
			fillBuffer();
			if (bufPos >= bufCount) {
				// The source gave nothing, so it ends before size.
				bufPos = 0;
				bufCount = 0;
				return false;
			}
		}
		return true;
	}
}
