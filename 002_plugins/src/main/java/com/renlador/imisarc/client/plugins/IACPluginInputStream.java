package com.renlador.imisarc.client.plugins;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream implementation to be used in IMIS-arc Client plug-in packages.
 * Class is thread-safe.
 *
 */
public class IACPluginInputStream extends InputStream {

	/**
	 * A negative pos marks the stream closed. Every method except getPosition checks it.
	 */
	protected InputStream in;
	protected long pos;
	protected long mark;
	protected int markLimit;

	/**
	 * Constructs the input stream.
	 *
	 * @param in An InputStream object.
	 * 
	 * @exception NullPointerException If the in argument is a null reference.
	 * 
	 */
	public IACPluginInputStream(InputStream in) {

		if (null == in) {
			throw new NullPointerException("in is a null reference.");
		}

		this.in = in;
		pos = 0;
		// mark stays -1 until a mark call succeeds, and reset fails while it is negative.
		mark = -1;
		markLimit = 0;

		return;
	}

	/**
	 * Returns the position of the stream pointer. That is, the offset (in bytes), from
	 * the beginning of the stream, at which the next read occurs.
	 *
	 * @return The distance, measured in bytes, from the beginning of this stream to the
	 *         current stream pointer.
	 */
	public synchronized long getPosition() {
		// Returns -1 after close.
		return pos;
	}

	/**
	 * Returns an estimate of the number of remaining bytes that can be read (or
	 * skipped over) from this input stream without blocking by the next caller of a
	 * method for this input stream. The next caller might be the same thread or
	 * another thread.
	 *
	 * @exception IOException If stream is closed or if an I/O error occurs.
	 *
	 */
	@Override
	public synchronized int available()
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		return in.available();
	}

	/**
	 * Marks the current position in this input stream. A subsequent call to the reset
	 * method repositions this stream at the last marked position so that subsequent
	 * reads re-read the same bytes.
	 *
	 * @param readLimit Specifies the maximum limit of bytes that can be read before
	 *                  the mark position becomes invalid.
	 *
	 * @exception IllegalStateException If stream is closed.
	 *
	 */
	@Override
	public synchronized void mark(int readLimit) {

		if (0 > pos) {
			throw new IllegalStateException("Stream is closed.");
		}

		// When the wrapped stream has no mark support, this call does nothing and a later reset
		// reports the lack.
		if (in.markSupported()) {
			mark = pos;
			markLimit = readLimit;
			in.mark(readLimit);
		}

		return;
	}

	/**
	 * Tests if this input stream supports the mark and reset methods.
	 *
	 * @exception IllegalStateException If stream is closed.
	 *
	 * @return true if this stream type supports the mark and reset method; false
	 *         otherwise.
	 */
	@Override
	public synchronized boolean markSupported() {

		if (0 > pos) {
			throw new IllegalStateException("Stream is closed.");
		}

		return in.markSupported();
	}

	/**
	 * Repositions this stream to the position at the time the mark method was last
	 * called on this input stream.
	 *
	 * @exception IOException If stream is closed or if the underlying stream doesn't
	 *                        support mark/reset or if the stream is not marked or
	 *                        the readlimit has been exceeded.
	 *
	 */
	@Override
	public synchronized void reset()
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		if (!in.markSupported()) {
			throw new IOException("mark/reset not supported.");
		}

		if (0 > mark)  {
			throw new IOException("Stream not marked or readLimit exceeded.");
		}

		// Restoring pos keeps getPosition in step with the wrapped stream. mark is kept, so reset
		// can be repeated.
		pos = mark;
		markLimit = 0;
		in.reset();

		return;
	}

	/**
	 * Returns as integer the next byte of data from this stream.
	 *
	 * @exception IOException If stream is closed or if an I/O error occurs.
	 *
	 * @return The next byte of data, or -1 if the end of the stream is reached.
	 */
	@Override
	public synchronized int read()
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		int b = in.read();

		// pos grows only by bytes actually read, and the -1 at end of stream leaves it unchanged.
		if (-1 != b) {
			pos++;
		}

		return b;
	}

	@Override
	public synchronized int read(byte[] b)
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		int count = in.read(b);

		if (-1 != count) {
			pos += count;
		}

		return count;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len)
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		int count = in.read(b, off, len);

		if (-1 != count) {
			pos += count;
		}

		return count;
	}

	@Override
	public synchronized long skip(long n)
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		long skipped = in.skip(n);

		// Only the bytes the wrapped stream reports as skipped are counted.
		pos += skipped;

		return skipped;
	}

	@Override
	public synchronized void close()
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		// pos is set before the wrapped close, so this stream counts as closed even if that close
		// throws. A second close throws.
		pos = -1;
		in.close();

		return;
	}
}
